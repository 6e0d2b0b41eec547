/*
 * Adapts a list of ChatContext entries to rows showing "user: message", with the newest at
 * position 0. addData refreshes the list itself; clearData does not call notifyDataSetChanged, so
 * the view keeps showing old rows until something else notifies.
 */
package com.dalrotro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrotro.contexts.ChatContext;
import com.dalrotro.kmcclientrelease.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Backs the KTV chat list; the newest line is kept on top.
 */
public class ChatListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<ChatContext> datas;

	public ChatListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		datas = new ArrayList<ChatContext>();
	}

	/**
	 * Inserts at the head and refreshes the list.
	 */
	public void addData(ChatContext cc) {
		datas.add(0, cc);
		notifyDataSetChanged();
	}

	public void clearData() {
		datas.clear();
	}

	public int getCount() {
		return datas.size();
	}

	public Object getItem(int position) {
		return datas.get(position);
	}

	public long getItemId(int position) {
		// Ids are positions, so every addData shifts the id of each existing row by one.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		if (convertView == null) {
			// The TextView is cached in the tag so recycled rows skip findViewById.
			convertView = mInflater.inflate(R.layout.ktvchatlistitem, null);
			textView = (TextView) convertView.findViewById(R.id.subtitle);
			convertView.setTag(textView);
		} else {
			textView = (TextView) convertView.getTag();
		}
		ChatContext cc = datas.get(position);
		textView.setText(cc.GetUserName() + ": " + cc.GetMessage());
		return convertView;
	}
}
