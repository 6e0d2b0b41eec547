/*
 * Lists singers grouped by a letter index and shows a section header on the first row of each
 * group. The constructor builds m_selector, which maps each entry of index to the position of the
 * first singer whose index equals that entry in lowercase, for jumping to a section. A header
 * appears wherever a row's index differs from the previous row's, so headers mark groups only when
 * the list is ordered by index. A tap on a title forwards that singer to OnListViewClick with
 * action 0.
 */
package com.dalrotro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrotro.contexts.SingerContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.OnListViewClick;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingerListAdapter extends BaseAdapter {

	private Context m_context;
	private List<SingerContext> m_datas;
	/**
	 * One holder field shared by all calls; after each getView it refers to the holder of the row
	 * just bound.
	 */
	private ViewHolder m_holder;
	private String[] m_index;
	private Map<String, Integer> m_selector;
	
	private OnListViewClick onListViewClick = null;
	
	public  SingerListAdapter(Context context, List<SingerContext> datas, String[] index) {
		m_context = context;
		m_datas = datas;
		m_index = index;
		m_selector = new HashMap<String, Integer>();
		
		
		// For example, index {"A","B"} with singer indexes [a,a,b] gives A→0 and B→2. The break
		// keeps the first match, a letter with no singer gets no key, and keys keep index's
		// original case. The map is built only here, so setIndex does not rebuild it.
		for (int j = 0; j < index.length; j++)
		   {
		    for (int i = 0; i < m_datas.size(); i++)
		    {
		     if (m_datas.get(i).index.equals(index[j].toLowerCase()))
		     {
		    	 m_selector.put(index[j], i);
		    	 
		    	 break;
		     }
		    }
		   } 
						
	}

	public void setOnListViewClick(OnListViewClick olvc){
		onListViewClick = olvc;
	}
	
	@Override
	public int getCount() {
		return m_datas.size();
	}

	@Override
	public Object getItem(int position) {
		// No bounds check, so a position outside the list throws from m_datas.get.
		return m_datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// On OutOfMemoryError this requests garbage collection and returns convertView as it
		// stands, possibly null or only partly bound.
		try {		
			if (convertView == null) {
				m_holder = new ViewHolder();
				convertView = LayoutInflater.from(m_context).inflate(
						R.layout.singer_listitem, null);
				m_holder.tvTitle = (TextView) convertView.findViewById(R.id.singer_list_tv_title);
				m_holder.index = (TextView) convertView.findViewById(R.id.singer_list_tv_index);
				
				convertView.setTag(m_holder);
			} else {
				m_holder = (ViewHolder) convertView.getTag();
			}

			final SingerContext item = m_datas.get(position);
			m_holder.tvTitle.setText(item.getSingerName());
			m_holder.tvTitle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(onListViewClick != null){
						onListViewClick.OnListViewItemClick(item, 0);
					}
				}
			});
			
			
			String currentStr = item.index;
			// Row 0 compares against a single space, so it gets a header unless its own index is a
			// space. With indexes a,a,b, rows 0 and 2 show "A" and "B".
			String previousStr = (position - 1) >= 0 ? m_datas.get(position - 1).index : " ";
			
			if (!previousStr.equals(currentStr))
			{
				m_holder.index.setVisibility(View.VISIBLE);
				m_holder.index.setText(currentStr.toUpperCase());
			}
			else
			{
				// GONE rather than INVISIBLE removes the header's space, so rows within a group
				// stay compact.
				m_holder.index.setVisibility(View.GONE);
			}

		} catch (OutOfMemoryError e) {
			// 重新获取空间
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	public Map<String, Integer> getSelector() {
		return m_selector;
	}

	public void setSelector(Map<String, Integer> selector) {
		this.m_selector = selector;
	}

	public String[] getIndex() {
		return m_index;
	}

	public void setIndex(String[] index) {
		this.m_index = index;
	}

	class ViewHolder {
		TextView tvTitle;
		TextView index;
	}
}
