/*
 * Shows CommentContext entries in an Android list view, one row per comment with user name,
 * message and time text. addData skips null and, like clearData, does not refresh the view;
 * sortData reorders the whole list by dbuildtime with SortByTime and then notifies the view. The
 * buildtime values printed before and after the sort go to standard output only.
 */
package com.dalrotro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrotro.contexts.CommentContext;
import com.dalrotro.kmcclientrelease.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CommentListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<CommentContext> datas;

	public CommentListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		datas = new ArrayList<CommentContext>();
	}	
	public void addData(CommentContext commentContext ) 
	{
		if(commentContext!=null)
		{
			datas.add(commentContext);
		}
	}
	public void sortData()
	{
		for(CommentContext cc:datas)
		{
			System.out.println("cc:::"+cc.buildtime);
		}
		// Collections.sort is stable, so comments with equal dbuildtime keep their insertion
		// order.
		Collections.sort(datas,new SortByTime());
		notifyDataSetChanged();		
		for(CommentContext cc:datas)
		{
			System.out.println("cc:::"+cc.buildtime);
		}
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
			convertView=mInflater.inflate(R.layout.musiccommentlistitem, null);
			holder.textUserView=(TextView)convertView.findViewById(R.id.musiccomment_username);
			holder.textCotentView=(TextView)convertView.findViewById(R.id.musiccomment_content);
			holder.textTimeView=(TextView)convertView.findViewById(R.id.musiccomment_buildtime);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		CommentContext comment = (CommentContext) getItem(position);
		holder.textUserView.setText(comment.GetUserName());
		holder.textCotentView.setText(comment.GetMessage());
		holder.textTimeView.setText(comment.GetTime());
		return convertView;
	}
	
	class SortByTime implements Comparator<CommentContext>
	{
		/**
		 * Orders by descending dbuildtime, so the larger value comes first: for values 5, 9 and 7
		 * the sorted list is 9, 7, 5.
		 */
		public int compare(CommentContext lhs, CommentContext rhs) {
			if(lhs.dbuildtime < rhs.dbuildtime)
				return 1;
			if(lhs.dbuildtime > rhs.dbuildtime)
				return -1;
			return 0;
		}
	}
	/**
	 * Caches the three text views found once at inflation, so reused rows skip findViewById.
	 */
	class ViewHolder{
		public TextView textUserView;
		public TextView textCotentView;
		public TextView textTimeView;
	}
}
