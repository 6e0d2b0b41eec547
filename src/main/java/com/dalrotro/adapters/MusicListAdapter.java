package com.dalrotro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrotro.contexts.MusicContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.OnListViewClick;
import com.dalrotro.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Music list with an action icon per row and an optional remove button.
 */
public class MusicListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	protected Context mContext;
	private List<MusicContext> datas;
	private OnListViewClick onListViewClick = null;
	private int m_iconActionResID = -1;
	private boolean m_removeMode = false;

	public MusicListAdapter(Context context) {
		this.mContext = context;
		mInflater = LayoutInflater.from(this.mContext);
		datas = new ArrayList<MusicContext>();
		// This loader is never kept in a field.
		new ImageLoader();
	}
	
	public void setIconResID(int iconResID){
	}
	
	public void setActionIconResID(int actionIconResID){
		m_iconActionResID = actionIconResID;
	}
	
	public void setOnListViewClick(OnListViewClick olvc){
		onListViewClick = olvc;
	}
	
	/**
	 * Flips remove mode on each call whatever value is passed.
	 */
	public void setShowRemoveButton(boolean show){
		m_removeMode = !m_removeMode;
		notifyDataSetChanged();
	}

	public void addData(MusicContext musicContext) {
		if(musicContext!=null)
			datas.add(musicContext);
	}
	
	/**
	 * Takes a music id, not a position; only the first match is removed, and the list refreshes
	 * even if none matched.
	 */
	public void removeData(int musicID) {
		for(int i=0;i<datas.size();i++){
			MusicContext mc = datas.get(i);
			if(mc.id==musicID){
				datas.remove(i);
				break;
			}
		}
		notifyDataSetChanged();
	}
	
	public void clearData() {
		datas.clear();
	}
	
	public int getCount() {
		return datas.size();
	}

	public Object getItem(int position) {
		return (position >= 0 && position <= (datas.size() - 1)) ? datas
				.get(position) : null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.musiclistitem, null);
			holder.imageView = (ImageView) convertView.findViewById(R.id.doaction);
			holder.textMainView = (TextView) convertView.findViewById(R.id.maintitle);
			holder.textSubView = (TextView) convertView.findViewById(R.id.subtitle);
			holder.btnRemoveView = (ImageView) convertView.findViewById(R.id.doremove);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final MusicContext musicContext = (MusicContext)getItem(position);
		holder.textMainView.setText(musicContext.title);
		holder.textSubView.setText(musicContext.author);
		
		// Default icon is reset on each bind so a recycled row drops a custom icon when none is
		// set.
		holder.imageView.setImageResource(R.drawable.button_music_download);
		if(m_iconActionResID!=-1)
			holder.imageView.setImageResource(m_iconActionResID);
		
		holder.imageView.setOnTouchListener(new View.OnTouchListener() {				
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					if(onListViewClick!=null)
						onListViewClick .OnListViewItemClick(musicContext,0);
				}
				return false;
			}
		});
		
		if(m_removeMode){
			holder.btnRemoveView.setVisibility(View.VISIBLE);
		}
		else{
			holder.btnRemoveView.setVisibility(View.INVISIBLE);
		}
		
		// Remove reports code 1 on ACTION_DOWN, also when the button is invisible; the adapter
		// does not delete the row itself.
		holder.btnRemoveView.setOnTouchListener(new View.OnTouchListener() {				
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					if(onListViewClick!=null)
						onListViewClick .OnListViewItemClick(musicContext,1);
				}
				return false;
			}
		});		
		return convertView;
	}

	class ViewHolder {
		public ImageView imageView;
		public TextView textMainView;
		public TextView textSubView;
		public ImageView btnRemoveView;
	}
}
