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

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for message groups; the title depends on the sender id and the icon on the message type.
 */
public class MessageGroupListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<MessageContext> datas;

	private OnListViewClick onListViewClick = null;
	
	/**
	 * Action codes passed to OnListViewItemClick.
	 */
	public static final int ON_REMOVE = 0;
	public static final int ON_LOOK = 1;

	public MessageGroupListAdapter(Context context) {
		this.mContext = context;
		mInflater = LayoutInflater.from(this.mContext);
		datas = new ArrayList<MessageContext>();
	}
	
	private String getMessageTypeString(int msgtype){
		String s = "";
		// Types with no case give an empty string.
		switch(msgtype){
			case IGlobalDef.MSG_TYPE_SYSTEM:
				s = "系统消息";
				break;
			case IGlobalDef.MSG_TYPE_SYSTEM_FOLLOW:
				s = "系统消息";
				break;
			case IGlobalDef.MSG_TYPE_SYSTEM_FLOWER:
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
		}
		return s;
	}
	
	private String getMessageString(int senderid,String sender,String message){
		// A sender id of 0 returns the message alone without the sender prefix.
		if(senderid!=0){
			sender = "["+sender+"]说：";
			sender += message;
			return sender;
		}
		
		return message;
	}
	
	public void setOnListViewClick(OnListViewClick olvc){
		onListViewClick = olvc;
	}

	public void addData(MessageContext messageContext) {
		if(messageContext!=null)
			datas.add(messageContext);
	}
	
	/**
	 * Removes by list index and refreshes the list right away.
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
			convertView = mInflater.inflate(R.layout.messagegrouplistitem, null);
			holder.imageView = (ImageView) convertView.findViewById(R.id.doaction);
			holder.textMainView = (TextView) convertView.findViewById(R.id.maintitle);
			holder.messageIcon = (ImageView)convertView.findViewById(R.id.message_icon);
			holder.rlView = (RelativeLayout)convertView.findViewById(R.id.messagecontent);
			holder.newmessage = (TextView)convertView.findViewById(R.id.newmessage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final int location = position;
		final MessageContext mc = (MessageContext)getItem(position);
		// Sender id -1 and 0 replace the default title taken from the sender name.
		String titleString = "来自 "+mc.sender+" 的消息";
		if(mc.senderID==-1){
			titleString = "城市公告";
		}
		else if(mc.senderID==0){
			titleString = "系统消息";
		}
		holder.textMainView.setText(titleString);
		
		// system and city-wide message types get the system icon
		if(mc.msgType==IGlobalDef.MSG_TYPE_SYSTEM_FOLLOW || 
		   mc.msgType==IGlobalDef.MSG_TYPE_SYSTEM_FLOWER ||
		   mc.msgType==IGlobalDef.MSG_TYPE_SYSTEM ||
		   mc.msgType==IGlobalDef.MSG_TYPE_NOTICE_NORMAL ||
		   mc.msgType==IGlobalDef.MSG_TYPE_NOTICE_USER ||
		   mc.msgType==IGlobalDef.MSG_TYPE_NOTICE_ACTIVE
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
		
		// Removal fires on ACTION_DOWN, and returning false lets the touch go on to other
		// handling.
		holder.imageView.setOnTouchListener(new View.OnTouchListener() {				
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					// location is the index captured at bind time; removeData uses it directly.
					onRemove(mc,location);
				}
				return false;
			}
		});
		
		holder.rlView.setClickable(true);
		// Clicking marks the message read and refreshes so the new-message badge is hidden.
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
	 * The listener is notified before the row is removed; with no listener nothing is removed.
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
		public TextView newmessage;
		public ImageView messageIcon;
		public RelativeLayout rlView;
	}
	
}
