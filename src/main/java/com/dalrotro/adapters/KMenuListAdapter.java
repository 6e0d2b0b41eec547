/*
 * Shows KMenuContext entries as rows with the menu name and a fixed notice icon in an Android list
 * view. Tapping a row's message area passes its entry with ON_LOOK to the listener from
 * setOnListViewClick and then refreshes the list. removeData refreshes the view itself, while
 * addData, which skips null, and clearData leave that to the caller.
 */
package com.dalrotro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrotro.contexts.KMenuContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.OnListViewClick;

import java.util.ArrayList;
import java.util.List;

public class KMenuListAdapter extends BaseAdapter {
	/**
	 * Action codes for OnListViewItemClick; ON_LOOK is the only one sent by this adapter's rows.
	 */
	public static final int ON_REMOVE = 0;
	public static final int ON_LOOK = 1;
	private Context mContext;
	private LayoutInflater mInflater;
	private List<KMenuContext> datas;
	
	private OnListViewClick onListViewClick = null;
	public KMenuListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		datas = new ArrayList<KMenuContext>();
	}	
	/*
	 * 
	 * 为列表项的点击事件所提供的接口
	 */
	public void setOnListViewClick(OnListViewClick olvc)
	{
		onListViewClick = olvc;
	}
	public void addData(KMenuContext menuContext ) 
	{
		if(menuContext!=null)
		{
			datas.add(menuContext);
		}
	}
	public void removeData(int postion)
	{
		// Index must be in 0..size-1 or ArrayList throws IndexOutOfBoundsException.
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
			convertView=mInflater.inflate(R.layout.appinfolistitem, null);
			holder.imageView=(ImageView)convertView.findViewById(R.id.doaction);
			holder.textMainView=(TextView)convertView.findViewById(R.id.maintitle);
			holder.messageIcon=(ImageView)convertView.findViewById(R.id.message_icon);
			holder.rlView = (RelativeLayout)convertView.findViewById(R.id.messagecontent);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		final KMenuContext mc=(KMenuContext)getItem(position);
		holder.textMainView.setText(mc.menuname);
		holder.messageIcon.setImageResource(R.drawable.icon_notice_user);

		// The touch listener returns false for every event, so it never consumes touches and the
		// image's normal handling still runs.
		holder.imageView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				}
				return false;
			}
		});
		// Only the message area gets the click listener, so taps elsewhere in the row do not reach
		// the callback from here.
		holder.rlView.setClickable(true);
		holder.rlView.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				if(onListViewClick!=null)
				{
					onListViewClick.OnListViewItemClick(mc,KMenuListAdapter.ON_LOOK);
				}
				// The refresh runs even when no listener is set, and comes after the listener call
				// so data it changed is redrawn.
				notifyDataSetChanged();
			}
		});
		
		return convertView;
	}
	class ViewHolder{
		public ImageView imageView;
		public TextView textMainView;
		public ImageView messageIcon;
		public RelativeLayout rlView;
	}
}
