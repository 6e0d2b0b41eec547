/*
 * Backs a list of music entries where each row shows a title and one action button whose label
 * depends on the action type, ADD or DEL. Entries come in through addData, which drops nulls.
 * Tapping a row's button passes that entry and the current action type to the registered
 * OnListViewClick. If the listener returns true, the row at that position is removed. addData and
 * clearData do not refresh the view, whereas removeData does.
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

public class MusicSelectListAdapter extends BaseAdapter {
	public static final int ADD = 0;
	public static final int DEL = 1;
	private static final int MAX_CHECKED = 16; 
	private Context mContext;
	private LayoutInflater mInflater;
	private List<MusicContext> datas;
	private OnListViewClick onListViewClick = null;
	
	private int m_iconActionResID = -1; 
	/**
	 * Sent to the listener with each tap and used to pick the button label; it starts as ADD.
	 */
	private int m_ActionType = ADD;
	
	public MusicSelectListAdapter(Context context){
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
		datas = new ArrayList<MusicContext>();
	}
	
	public void setActionIconResID(int actionIconResID){
		m_iconActionResID = actionIconResID;
	}
	
	public void setActoinType(int type)
	{
		m_ActionType = type;
	}
	public void setOnListViewClick(OnListViewClick olvc){
		onListViewClick = olvc;
	}
	
	public void addData(MusicContext musicContext){
		if(musicContext != null){
			datas.add(musicContext);
		}
	}
	
	/**
	 * Scans every entry comparing its id with dwMusicID, so the cost grows with the list; an empty
	 * list returns false.
	 */
	public boolean checkExist(int dwMusicID)
	{
		for(int i=0;i<datas.size();i++)
		{
			if(datas.get(i).id == dwMusicID)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Removes by position and refreshes the view; a position outside 0..size-1 makes the list
	 * throw IndexOutOfBoundsException.
	 */
	public void removeData(int postion){
		datas.remove(postion);
		notifyDataSetChanged();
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
		// Any position outside 0..size-1, for example -1 or size, yields null instead of throwing.
		return (position>=0&& position <= datas.size()-1)?datas.get(position):null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Captured so the click listener below removes the position this row was bound at.
		final int index = position;
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.musicselectlistitem, null);
			viewHolder.btnAction = (Button) convertView.findViewById(R.id.ablum_action);
			viewHolder.textMainView = (TextView) convertView.findViewById(R.id.maintitle);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final MusicContext musicContext = (MusicContext) getItem(position);
		
		viewHolder.textMainView.setText(musicContext.title);
		
		// The label is chosen at bind time; a type other than ADD or DEL leaves whatever text the
		// recycled view already had.
		if(m_ActionType == ADD)
			viewHolder.btnAction.setText("收录");
		else if(m_ActionType == DEL)
			viewHolder.btnAction.setText("移出");
		
		// A new listener is attached on every bind, replacing the recycled view's old one, so the
		// captured entry and index always match this row.
		viewHolder.btnAction.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(onListViewClick != null){
					// The listener's boolean decides removal; false keeps the row and list
					// unchanged.
					boolean ret = onListViewClick.OnListViewItemClick(musicContext,m_ActionType);
					if(ret)
					removeData(index);
				}
			}
		});
		
		return convertView;
	}
	
	/**
	 * Stored as the row's tag so recycled rows reuse their views without calling findViewById
	 * again.
	 */
	class ViewHolder{
		public Button btnAction;
		public TextView textMainView;
	}
}
