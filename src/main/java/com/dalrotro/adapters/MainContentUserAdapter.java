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
import com.dalrotro.listeners.OnAvatarClickListener;
import com.dalrotro.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for a list of users showing avatar and nickname; rows are recycled through a ViewHolder
 * stored as the view tag.
 */
public class MainContentUserAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<UserContext> datas;
	private ImageLoader mImageLoader;
	private OnAvatarClickListener mAvatarClickListener = null;
	private int m_rowHeight = 100;

	/**
	 * h is the avatar height applied to every row; the field default of 100 is replaced here.
	 */
	public MainContentUserAdapter(Context context,int h) {
		this.mContext = context;
		m_rowHeight = h;
		mInflater = LayoutInflater.from(this.mContext);
		datas = new ArrayList<UserContext>();
		mImageLoader = new ImageLoader();
		mImageLoader.setDefaultImage(R.drawable.noavatar);
	}
	
	public void setAvatarClickListener(OnAvatarClickListener oacl){
		mAvatarClickListener = oacl;
	}

	public void addData(UserContext userContext) {
		if(userContext!=null)
			datas.add(userContext);
	}
	
	public void clearData() {
		datas.clear();
	}
	
	public int getCount() {
		return datas.size();
	}

	/**
	 * Returns null for any position outside 0..size-1 instead of throwing.
	 */
	public Object getItem(int position) {
		return (position >= 0 && position <= (datas.size() - 1)) ? datas
				.get(position) : null;
	}

	/**
	 * Every row reports id 0, so item ids cannot tell rows apart.
	 */
	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.mainuserview, null); 
			holder.imageView = (ImageView) convertView.findViewById(R.id.userview_avatar);
			holder.textView = (TextView) convertView.findViewById(R.id.userview_username);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}		
		// Set on every bind because a recycled row keeps whatever layout params it had before.
		holder.imageView.getLayoutParams().height = m_rowHeight;
		
		// getView assumes the position is in range; a null from getItem would fail on the next
		// line.
		final UserContext userContext = (UserContext) getItem(position);
		
		String avatar = userContext.GetAvatar();
		mImageLoader.loadImage(avatar, holder.imageView, String.valueOf(2));
		holder.textView.setText(userContext.nickname);
		
		// A new listener is attached on each bind so a recycled avatar reports the user it now
		// shows.
		holder.imageView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(mAvatarClickListener!=null){
					mAvatarClickListener.OnAvatarClick(userContext);
				}
			}
		});
		return convertView;
	}

	class ViewHolder {
		public ImageView imageView;
		public TextView textView;
	}
	
}
