/*
 * Keeps up to MAX_USER_COUNT users in a grid for a KTV room, plus one placeholder entry with
 * userid -1 at the end while there is free room. addData and removeData keep that shape by
 * dropping all placeholders, changing the list, appending a fresh placeholder when size is below 4
 * and then refreshing the view. setMicPosition and setForbid flip per-user flags that getView
 * turns into mic and forbid icons. A tap on the placeholder reports ACTION_INVITE and a tap on a
 * user reports ACTION_OP to the OnGridViewItemClick listener.
 */
package com.dalrotro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrotro.contexts.UserContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.OnGridViewItemClick;
import com.dalrotro.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class KTVUserListAdapter extends BaseAdapter {
	public static final int MAX_USER_COUNT = 4;
	public static final int ACTION_INVITE = 0;
	public static final int ACTION_OP = 1;
	
	private Context m_Context;
	private LayoutInflater m_Inflater;
	private List<UserContext> datas;
	
	private ImageLoader m_ImageLoader;
	
	private OnGridViewItemClick m_gvic = null;
	public KTVUserListAdapter(Context context) {
		m_Context = context;
		m_Inflater = LayoutInflater.from(m_Context);
		datas = new ArrayList<UserContext>();
		
		m_ImageLoader = new ImageLoader();
		m_ImageLoader.setDefaultImage(R.drawable.noavatar);
	}	
	public void setOnGridViewItemClick(OnGridViewItemClick gvic)
	{
		m_gvic = gvic;
	}
	public void addData(UserContext userContext )
	{
		// A user is accepted while fewer than MAX_USER_COUNT users are in, that is while the list
		// is short or still ends in the placeholder. Existing placeholders are removed first, the
		// user is appended, and a new placeholder goes last only while size is below 4. For
		// example, 3 users plus a placeholder become 4 users with no placeholder.
		if(userContext!=null&&(datas.size()<MAX_USER_COUNT||datas.get(datas.size()-1).userid==-1))
		{
			//清空邀请按钮
			ArrayList<UserContext> needDelete = new ArrayList<UserContext>();
			for(UserContext uc:datas)
			{
				if(uc.userid==-1)
				{
					needDelete.add(uc);
				}
			}
			// Removal is a second pass because removing from datas inside the for-each over it
			// would throw ConcurrentModificationException.
			for(UserContext uc:needDelete)
			{
				datas.remove(uc);
			}
			needDelete.clear();
			datas.add(userContext);
			if(datas.size()<MAX_USER_COUNT)
			{
				UserContext invContext = new UserContext();
				invContext.userid = -1;
				datas.add(invContext);
			}
			notifyDataSetChanged();
		}
	}
	/**
	 * Returns the nickname of the first entry with the id, or an empty string when none matches.
	 */
	public String GetUserName(int dwUserID)
	{
		for(int i=0;i<datas.size();i++)
		{
			if(datas.get(i).userid == dwUserID)
				return datas.get(i).nickname;
		}
		return "";
	}
	/**
	 * Removes every entry with the id together with all placeholders, then adds one placeholder
	 * back if fewer than 4 entries remain. For example, 4 users minus one become 3 users and a
	 * placeholder; an unknown id leaves the users as they were but still refreshes the view.
	 */
	public void removeData(int dwUserID)
	{
		int c =0;
		for(int i=0;i<datas.size();i++)
		{
			if(datas.get(i).userid!=-1)
				c++;
		}
		
		ArrayList<UserContext> needDelete = new ArrayList<UserContext>();
		for(UserContext uc:datas)
		{
			if(uc.userid==dwUserID||uc.userid==-1)
			{
				needDelete.add(uc);
			}
		}
		for(UserContext uc:needDelete)
		{
			datas.remove(uc);
		}
		needDelete.clear();
		if(datas.size()<MAX_USER_COUNT)
		{
			UserContext invContext = new UserContext();
			invContext.userid = -1;
			datas.add(invContext);
		}
		notifyDataSetChanged();
	}
	public void setMicPosition(int userid)
	{
		// Marks every entry with this userid as holding the mic and clears the mark on all others,
		// so only one user id shows the mic icon; an id not in the list clears them all.
		for(int i=0;i<datas.size();i++)
		{
			UserContext uc = datas.get(i);
			if(uc.userid == userid)
			{
				uc.showmic = true;
			}
			else
			{
				uc.showmic = false;
			}
		}
		
		notifyDataSetChanged();
	}
	public void setForbid(int userid,boolean bForbid)
	{
		for(int i=0;i<datas.size();i++)
		{
			UserContext uc = datas.get(i);
			if(uc.userid == userid)
			{
				uc.showforbid = bForbid;
				// Forbidding also drops the mic mark, but lifting the ban does not restore it;
				// other users' flags are left as they are.
				if(bForbid)
				{
					uc.showmic = false;
				}
			}
		}
		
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
			convertView=m_Inflater.inflate(R.layout.ktvuseritem, null);
			holder.imageView=(ImageView)convertView.findViewById(R.id.ktv_userlist_avatar);
			holder.textView=(TextView)convertView.findViewById(R.id.ktv_userlist_username);
			holder.imageGetMicView=(ImageView)convertView.findViewById(R.id.ktv_userlist_getmic);
			holder.imageForbidView = (ImageView)convertView.findViewById(R.id.ktv_userlist_forbid);
			
			holder.imageForbidView.setVisibility(View.INVISIBLE);
			holder.imageGetMicView.setVisibility(View.INVISIBLE);
			
			
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		final UserContext userContext=(UserContext)getItem(position);
		String avatar = userContext.GetAvatar();
		
		// A new listener is bound on each draw so the tap reports the entry now shown by this
		// possibly reused view.
		convertView.setClickable(true);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(m_gvic!=null)
				{
					if(userContext.userid==-1)
					{
						m_gvic.OnGridItemClick(userContext, KTVUserListAdapter.ACTION_INVITE);
					}
					else
					{
						m_gvic.OnGridItemClick(userContext, KTVUserListAdapter.ACTION_OP);
					}
				}
			}
		});
		if(userContext.showmic)
		{
			holder.imageGetMicView.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.imageGetMicView.setVisibility(View.INVISIBLE);
		}
		if(userContext.showforbid)
		{
			holder.imageForbidView.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.imageForbidView.setVisibility(View.INVISIBLE);
		}
		// The placeholder shows the invite label and add-user icon and hides both status icons
		// whatever its flags say.
		if(userContext.userid==-1)
		{
			holder.textView.setText("邀请");
			holder.imageView.setImageResource(R.drawable.icon_ktv_adduser);
			holder.imageForbidView.setVisibility(View.INVISIBLE);
			holder.imageGetMicView.setVisibility(View.INVISIBLE);
		}
		else
		{
			// Unlike FindUserListAdapter, the avatar is requested on every draw, with no tag
			// check.
			m_ImageLoader.loadImage(avatar,holder.imageView,String.valueOf(2));
			holder.textView.setText(userContext.nickname);
		}
		return convertView;
	}

	
	/**
	 * Caches the avatar, mic, forbid and name views found at inflation so reused cells skip
	 * findViewById.
	 */
	class ViewHolder{
		public ImageView imageView;
		public ImageView imageGetMicView;
		public ImageView imageForbidView;
		public TextView textView;
	}
}
