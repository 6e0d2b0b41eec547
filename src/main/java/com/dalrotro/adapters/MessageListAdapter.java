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

import com.dalrotro.contexts.MessageContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.OnListViewClick;
import com.dalrotro.util.IGlobalDef;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Adapter for single messages showing type title, shortened text, send time and read state.
 */
public class MessageListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<MessageContext> datas;

	private OnListViewClick onListViewClick = null;
	
	public static final int ON_REMOVE = 0;
	public static final int ON_LOOK = 1;
	
	/**
	 * Shared by all rows; SimpleDateFormat is not thread-safe, so format only from the UI thread.
	 */
	SimpleDateFormat   sdf   =   new   SimpleDateFormat("yyyy/MM/dd HH:mm");   

	public MessageListAdapter(Context context) {
		this.mContext = context;
		mInflater = LayoutInflater.from(this.mContext);
		datas = new ArrayList<MessageContext>();
	}
	
	private String getMessageTypeString(int msgtype){
		String s = "";
		// Unlisted types give an empty title.
		switch(msgtype){
			case IGlobalDef.MSG_TYPE_SYSTEM_FOLLOW:
				s = "系统消息";
				break;
			case IGlobalDef.MSG_TYPE_SYSTEM_FLOWER:
				s = "系统消息";
				break;
			case IGlobalDef.MSG_TYPE_SYSTEM:
				s = "系统消息";
				break;
			case IGlobalDef.MSG_TYPE_USER:
				s = "用户通知";
				break;
			case IGlobalDef.MSG_TYPE_USER_HELLO:
				s = "用户通知";
				break;
			case IGlobalDef.MSG_TYPE_USER_INVITE:
				s = "用户邀请";
				break;
			case IGlobalDef.MSG_TYPE_NOTICE_NORMAL:
				s = "城市公告";
				break;
			case IGlobalDef.MSG_TYPE_NOTICE_USER:
				s = "定点通知";
				break;
			case IGlobalDef.MSG_TYPE_NOTICE_ACTIVE:
				s = "官方活动"; 
				break;
		}
		return s;
	}
	
	/**
	 * Cuts text longer than 20 chars to the first 20 plus "...", e.g. 25 chars become 20 + "...";
	 * a null message throws.
	 */
	private String getMessageString(int senderid,String sender,String message){
		int len = message.length();
		if(len>20){
			return message.substring(0, 20) + "...";
		}
		else{
			return message;
		}
	}
	
	public void setOnListViewClick(OnListViewClick olvc){
		onListViewClick = olvc;
	}

	public void addData(MessageContext messageContext) {
		if(messageContext!=null)
			datas.add(messageContext);
	}
	
	/**
	 * Removes by index, so the index must still match the current list.
	 */
	public void removeData(int position) {
		datas.remove(position);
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
			convertView = mInflater.inflate(R.layout.messagelistitem, null);
			holder.imageView = (ImageView) convertView.findViewById(R.id.doaction);
			holder.textMainView = (TextView) convertView.findViewById(R.id.maintitle);
			holder.textSubView = (TextView) convertView.findViewById(R.id.subtitle);
			holder.messageIcon = (ImageView)convertView.findViewById(R.id.message_icon);
			holder.rlView = (RelativeLayout)convertView.findViewById(R.id.messagecontent);
			holder.newmessage = (TextView)convertView.findViewById(R.id.newmessage);
			holder.textBuildTimeView = (TextView) convertView.findViewById(R.id.messagebuildtime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final int location = position;
		final MessageContext mc = (MessageContext)getItem(position);
		holder.textMainView.setText(getMessageTypeString(mc.msgType));
		holder.textSubView.setText(getMessageString(mc.senderID,mc.sender,mc.message));
		
		// buildtime is in seconds
		Date dt  =  new  Date(( long )(mc.buildtime*1000.0));
		String sDateTime = sdf.format(dt);
		holder.textBuildTimeView.setText(sDateTime);
		
		// Only types 100 to 102 get the system icon here; types 0 to 2 use the user icon.
		if(mc.msgType==IGlobalDef.MSG_TYPE_SYSTEM_FOLLOW || 
		   mc.msgType==IGlobalDef.MSG_TYPE_SYSTEM_FLOWER ||
		   mc.msgType==IGlobalDef.MSG_TYPE_SYSTEM
		){
			holder.messageIcon.setImageResource(R.drawable.icon_notice_system);
		}
		else {
			holder.messageIcon.setImageResource(R.drawable.icon_notice_user);
		}
		
		if(mc.isread == 1)
			holder.newmessage.setVisibility(View.INVISIBLE);
		else
			holder.newmessage.setVisibility(View.VISIBLE);
		
		// Removal fires on ACTION_DOWN without consuming the touch.
		holder.imageView.setOnTouchListener(new View.OnTouchListener() {				
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					onRemove(mc,location);
				}
				return false;
			}
		});
		
		holder.rlView.setClickable(true);
		// Marks read and redraws so the badge disappears.
		holder.rlView.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View v) {
				onLookUserInfo(mc);
				mc.isread = 1;
				notifyDataSetChanged();
			}
		});	
		
		return convertView;
	}
	
	/**
	 * Listener is told first, then the row at the bound index is removed; with no listener nothing
	 * happens.
	 */
	private void onRemove(MessageContext mc,int location){
		if(onListViewClick!=null){
			onListViewClick .OnListViewItemClick(mc,ON_REMOVE);
			removeData(location);
		}
	}
	
	private void onLookUserInfo(MessageContext mc){
		if(onListViewClick!=null){
			onListViewClick .OnListViewItemClick(mc,ON_LOOK);
		}
	}

	class ViewHolder {
		public ImageView imageView;
		public TextView textMainView;
		public TextView textSubView;
		public TextView newmessage;
		public ImageView messageIcon;
		public TextView textBuildTimeView;
		public RelativeLayout rlView;
	}
	
}
