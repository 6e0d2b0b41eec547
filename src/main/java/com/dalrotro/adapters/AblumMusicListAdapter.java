/*
 * Holds a list of MusicContext entries for an Android list view and draws each as a row with the
 * entry's title and a button labelled for playing. Callers fill it with addData and clearData,
 * which do not notify the view, so they must call notifyDataSetChanged afterwards; removeData
 * notifies by itself. A tap on a row's button hands that row's entry, with code 0, to the listener
 * set through setOnListViewClick.
 */
package com.dalrotro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dalrotro.contexts.MusicContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.OnListViewClick;

import java.util.ArrayList;
import java.util.List;

public class AblumMusicListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<MusicContext> datas;
	
	private OnListViewClick onListViewClick = null;
	private int m_iconActionResID = -1;
	public AblumMusicListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		datas = new ArrayList<MusicContext>();
	}	
	public void setActionIconResID(int resID)
	{
		m_iconActionResID = resID;
	}
	/*
	 * 
	 * 为列表项的点击事件所提供的接口
	 */
	public void setOnListViewClick(OnListViewClick olvc)
	{
		onListViewClick = olvc;
	}	
	public void addData(MusicContext musicContext ) 
	{
		if(musicContext!=null)
		{
			datas.add(musicContext);
		}
	}
	/**
	 * Linear scan by id that returns true on the first match; addData does not call it, so
	 * duplicates are kept unless the caller checks first.
	 */
	public boolean checkExist(int dwMusicID)
	{
		for(int i=0;i<datas.size();i++)
		{
			if(datas.get(i).id == dwMusicID)
			{
				return true;
			}
		}
		return false;
	}
	public void removeData(int postion)
	{
		// Removes by index, so a position outside 0..size-1 throws IndexOutOfBoundsException.
		datas.remove(postion);
		notifyDataSetChanged();
	}
	public void clearData()
	{
		datas.clear();
	}

	public int getCount() {
		return datas.size();
	}

	public Object getItem(int position) {
		// For 3 entries, positions 0 to 2 return an entry and anything else returns null.
		if(position>=0&&position<=datas.size()-1)
			return datas.get(position);
		return null;
	}

	public long getItemId(int position) {
		
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		if (convertView==null){
			holder=new ViewHolder();
			convertView=mInflater.inflate(R.layout.musicselectlistitem, null);
			holder.btnAction=(Button)convertView.findViewById(R.id.ablum_action);
			holder.textMainView=(TextView)convertView.findViewById(R.id.maintitle);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		final MusicContext musicContext=(MusicContext)getItem(position);
		holder.textMainView.setText(musicContext.title);
		holder.btnAction.setText("播放");
		
		holder.btnAction.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(onListViewClick!=null)
				{
					onListViewClick.OnListViewItemClick(musicContext,0);
				}
			}
		});

		return convertView;
	}
	class ViewHolder{
		public Button btnAction;
		public TextView textMainView;
	}
}
