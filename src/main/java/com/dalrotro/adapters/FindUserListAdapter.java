/*
 * Backs an Android list of UserContext results, drawing each row with avatar, nickname, online
 * marker, an optional distance and one action button. Two flags set by setKTV and setInvite choose
 * the button's label and which click code the listener set with setOnListViewClick receives, while
 * avatar and row taps report IMAGE_CLICK. sortData orders the list by ascending distance, switches
 * distance display on and refreshes the view, whereas addData and clearData leave refreshing to
 * the caller. Avatars are fetched through an ImageLoader set up with a default picture and the app
 * resources.
 */
package com.dalrotro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrotro.contexts.UserContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.OnListViewClick;
import com.dalrotro.util.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FindUserListAdapter extends BaseAdapter {
	/**
	 * Codes passed as the second argument to OnListViewItemClick; IMAGE_CLICK is also sent for
	 * action-button taps when neither invite nor KTV mode is on.
	 */
	public static final int BUTTON_CLICK = 0;
	public static final int IMAGE_CLICK = 1;
	
	private Context m_Context;
	private LayoutInflater m_Inflater;
	private List<UserContext> datas;
	
	private ImageLoader m_ImageLoader;
	
	private boolean m_isKTV = false;
	private boolean m_isInvite = false;
	
	private OnListViewClick m_olc = null;
	
	private boolean m_bShowDistance = false;
	
	/**
	 * Keeps two decimals, so a distance of 1.234 is shown as 1.23km.
	 */
	DecimalFormat df = new DecimalFormat("0.00");
	public FindUserListAdapter(Context context) {
		m_Context = context;
		m_Inflater = LayoutInflater.from(m_Context);
		datas = new ArrayList<UserContext>();
		
		m_ImageLoader = new ImageLoader();
		m_ImageLoader.setDefaultImage(R.drawable.noavatar);
		m_ImageLoader.setResources(m_Context.getResources());
	}	
	public void setOnListViewClick(OnListViewClick olc)
	{
		m_olc = olc;
	}
	public void setKTV(boolean isKTV)
	{
		m_isKTV = isKTV;
	}
	public void setInvite(boolean isInvite)
	{
		m_isInvite = isInvite;
	}
	public void addData(UserContext userContext ) 
	{
		if(userContext!=null)
		{
			datas.add(userContext);
		}
	}
	public void sortData()
	{
		// The sort happens before the distance flag is set and the view notified, so the next draw
		// shows the sorted rows with their distances.
		Collections.sort(datas,new SortByDistance());
		showDistance(true);
		notifyDataSetChanged();
	}
	public void showDistance(boolean show)
	{
		m_bShowDistance = show;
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
			convertView=m_Inflater.inflate(R.layout.finduserlistitem, null);
			holder.imageView=(ImageView)convertView.findViewById(R.id.finduserlist_avatar);
			holder.textMainView=(TextView)convertView.findViewById(R.id.maintitle);
			holder.textSubView=(TextView)convertView.findViewById(R.id.subtitle);
			holder.btnAction=(Button)convertView.findViewById(R.id.finduserlist_btn_action);
			holder.btnItem = convertView.findViewById(R.id.finduserlistitem_bg);
			holder.textDistanceView = (TextView)convertView.findViewById(R.id.finduserlist_distance);
			holder.iconOnline = convertView.findViewById(R.id.finduserlist_online);
			
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		final UserContext userContext=(UserContext)getItem(position);
		String avatar = userContext.GetAvatar();
		
		if(userContext.online)
		{
			holder.iconOnline.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.iconOnline.setVisibility(View.GONE);
		}
		
		// When distance display is off, the distance view's visibility is left untouched here.
		if(m_bShowDistance)
		{
			holder.textDistanceView.setVisibility(View.VISIBLE);
			holder.textDistanceView.setText(df.format(userContext.distance)+"km");
		}

		// Rows whose userid is -1 get a button label but no avatar load, nickname or click
		// listeners in this call.
		if(userContext.userid!=-1)
		{
			// The avatar is requested only while the image view carries no tag.
			if(holder.imageView.getTag()==null)
			{
				m_ImageLoader.loadImage(avatar,holder.imageView,String.valueOf(2));
			}
			holder.textMainView.setText(userContext.nickname);
			holder.btnAction.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(m_olc!=null)
					{
						// In invite mode the button reports BUTTON_CLICK and, outside KTV mode,
						// hides itself until the row is drawn again; otherwise KTV mode reports
						// BUTTON_CLICK and plain mode IMAGE_CLICK, the same code as an avatar tap.
						if(m_isInvite)
						{
							m_olc.OnListViewItemClick(userContext,FindUserListAdapter.BUTTON_CLICK);
							if(!m_isKTV)
							{
								v.setVisibility(View.INVISIBLE);
							}
						}
						else
						{
							if(m_isKTV)
							{
								m_olc.OnListViewItemClick(userContext,FindUserListAdapter.BUTTON_CLICK);
							}
							else
							{
								m_olc.OnListViewItemClick(userContext,FindUserListAdapter.IMAGE_CLICK);
							}
						}
					}
				}
			});
			holder.imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(m_olc!=null)
					{
						m_olc.OnListViewItemClick(userContext,FindUserListAdapter.IMAGE_CLICK);
					}
				}
			});
			holder.btnItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(m_olc!=null)
					{
						m_olc.OnListViewItemClick(userContext,FindUserListAdapter.IMAGE_CLICK);
					}
				}
			});
		}
		// The label depends only on the flags, so it is set even for rows with userid -1. A view
		// reused from a row whose invite button was used shows the button again.
		holder.btnAction.setVisibility(View.VISIBLE);
		// KTV mode wins over invite mode when both flags are set.
		if(m_isKTV)
		{
			holder.btnAction.setText("进入KTV");
		}
		else
		{
			if(m_isInvite)
				holder.btnAction.setText("邀请");
			else
				holder.btnAction.setText("主页");
		}
		return convertView;
	}

	
	class SortByDistance implements Comparator<UserContext>
	{
		/**
		 * Ascending distance: for 2.5, 0.8 and 1.2 the sorted order is 0.8, 1.2, 2.5.
		 */
		public int compare(UserContext lhs, UserContext rhs) {
			if(lhs.distance > rhs.distance)
				return 1;
			if(lhs.distance < rhs.distance)
				return -1;
			return 0;
		}
	}
	class ViewHolder{
		public ImageView imageView;
		public TextView textMainView;
		public TextView textSubView;
		public TextView textDistanceView;
		
		public Button btnAction;
		public View btnItem;
		
		public View iconOnline;
	}
}
