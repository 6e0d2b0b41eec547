/*
 * Shows a user's recorded songs. Each row has a play icon, title and author, an edit button, and
 * an action button whose meaning is set with setActionType. Touching the icon or tapping the row
 * sends ACTION_PLAY, and the edit button sends ACTION_EDIT. The action button sends m_ActionType
 * on touch-down, then removes the row for ACTION_DELETE and otherwise hides the button. setFilter
 * supplies music ids whose action button is hidden, and ACTION_NO hides both buttons.
 */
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

public class UserAblumListAdapter extends BaseAdapter {
	public static final int ACTION_PLAY = 0;
	public static final int ACTION_EDIT = 1;
	public static final int ACTION_DELETE = 2;
    public static final int ACTION_NO = -100;
	
	private Context mContext;
	private LayoutInflater mInflater;
	private List<MusicContext> datas;
	private OnListViewClick onListViewClick = null;
	/**
	 * Ids whose action button is hidden; null hides none. setFilter replaces the whole list and
	 * refreshes the view.
	 */
	private List<Integer> filter;
	/**
	 * Defaults to 0, which equals ACTION_PLAY, until setActionType is called.
	 */
	private int m_ActionType;
	
	/**
	 * -1 means no resource was set, and the layout's own image is kept.
	 */
	private int m_iconResID = -1; 
	private int m_iconActionResID = -1; 	
	private ImageLoader mImageLoader;
	public UserAblumListAdapter(Context context){
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
		datas = new ArrayList<MusicContext>();
		mImageLoader = new ImageLoader();
	}
	
	public void setActionType(int type)
	{
		m_ActionType = type;
	}
	
	public void removeData(int position){
		datas.remove(position);
		notifyDataSetChanged();
	}
	
	public void setFilter(List<Integer> filter){
		this.filter = filter;
		notifyDataSetChanged();
	}
	
	public void setIconResID(int iconResID){
		m_iconResID = iconResID;
	}
	
	public void setActionIconResID(int actionIconResID){
		m_iconActionResID = actionIconResID;
	}
	
	public void setOnListViewClick(OnListViewClick olvc){
		onListViewClick = olvc;
	}
	
	/**
	 * Linear scan by id; an empty list returns false.
	 */
	public boolean contains(int musicid){
		for(int i=0;i<datas.size(); i++){
			if(datas.get(i).id==musicid){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Nulls are dropped, and the view is not refreshed, so callers refresh after adding.
	 */
	public void addData(MusicContext musicContext){
		if(musicContext != null){
			datas.add(musicContext);
		}
	}
	
	public void clearData(){
		datas.clear();
	}
	
	@Override
	public int getCount() {
		return datas.size();
	}
	@Override
	public Object getItem(int position) {
		return (position>=0&& position <= datas.size()-1)?datas.get(position):null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Captured for the touch listener, which removes this position on delete.
		final int current = position;
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.userselfrecordlistitem, null);
			viewHolder.icon_imageView = (ImageView) convertView.findViewById(R.id.userself_icon_wave);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.doaction);
			viewHolder.textMainView = (TextView) convertView.findViewById(R.id.maintitle);
			viewHolder.textSubView = (TextView) convertView.findViewById(R.id.subtitle);
			viewHolder.editView = (ImageView) convertView.findViewById(R.id.doedit);
			viewHolder.btnItem = convertView.findViewById(R.id.usermusiclistitem_bg);
			viewHolder.editView.setVisibility(View.VISIBLE);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final MusicContext musicContext = (MusicContext) getItem(position);
		
		viewHolder.textMainView.setText(musicContext.title);
		viewHolder.textSubView.setText(musicContext.author);

		// Both icon ids are adapter-wide, so every row gets the same images once they are set.
		if(m_iconResID!=-1)
			viewHolder.icon_imageView.setImageResource(m_iconResID);
		if(m_iconActionResID!=-1)
			viewHolder.imageView.setImageResource(m_iconActionResID);
		
		viewHolder.editView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onListViewClick != null){
					onListViewClick.OnListViewItemClick(musicContext, UserAblumListAdapter.ACTION_EDIT);
				}
			}
		});
		// Reacts on ACTION_DOWN, before the finger lifts; returning false leaves the touch
		// unconsumed so other handlers still see it.
		viewHolder.imageView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					if(onListViewClick != null){
						onListViewClick.OnListViewItemClick(musicContext,m_ActionType);
						// Removal does not depend on the listener: its return value is ignored,
						// and the row is removed whenever the type is ACTION_DELETE.
						if(m_ActionType == UserAblumListAdapter.ACTION_DELETE)
						{
							removeData(current);
						}
						else
						{
							// Other action types hide the button after one use, until the row is
							// bound again.
							v.setVisibility(View.INVISIBLE);
						}
					}
				}
				return false;
			}
		});
		
		// Both buttons show again on every bind; the filter and ACTION_NO below may hide them.
		viewHolder.imageView.setVisibility(View.VISIBLE);
		viewHolder.editView.setVisibility(View.VISIBLE);
		if(filter!=null){
			// The int id is boxed so filter.contains compares Integer values.
			Integer ig = (Integer) musicContext.id;
			if(filter.contains(ig)){
				viewHolder.imageView.setVisibility(View.INVISIBLE);
			}
		}

		// The play icon reacts on touch-down, unlike the row below, which waits for a full click;
		// both send ACTION_PLAY.
		viewHolder.icon_imageView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					if(onListViewClick != null){
						onListViewClick.OnListViewItemClick(musicContext, ACTION_PLAY);
					}
				}
				return false;
			}
		});
		
		viewHolder.btnItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				if(onListViewClick != null){
					onListViewClick.OnListViewItemClick(musicContext, ACTION_PLAY);
				}
			}
		});
		
		// ACTION_NO hides both buttons.
		if(m_ActionType == ACTION_NO)
		{
			viewHolder.imageView.setVisibility(View.INVISIBLE);
			viewHolder.editView.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}
	
	class ViewHolder{
		public ImageView icon_imageView;
		public ImageView imageView;
		public TextView textMainView;
		public TextView textSubView;
		public ImageView editView;
		public View btnItem;
	}
}
