/*
 * Lists CityContext entries by name for an Android list view and reports a tap on a name to the
 * OnCityChange listener set with setOnCityChange. addData skips null and, like clearData, leaves
 * refreshing the view to the caller through notifyDataSetChanged. Rows reuse views through a
 * ViewHolder stored in the view tag.
 */
package com.dalrotro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrotro.contexts.CityContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.OnCityChange;

import java.util.ArrayList;
import java.util.List;

public class CityListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<CityContext> datas;
	private OnCityChange m_occ = null;
	public CityListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		datas = new ArrayList<CityContext>();
	}	
	public void setOnCityChange(OnCityChange occ)
	{
		m_occ = occ;
	}
	public void addData(CityContext cityContext ) 
	{
		if(cityContext!=null)
		{
			datas.add(cityContext);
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
		
		// Every row reports id 0, so rows are told apart by position only.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		if (convertView==null){
			holder=new ViewHolder();
			convertView=mInflater.inflate(R.layout.city_listitem, null);
			holder.textName=(TextView)convertView.findViewById(R.id.city_listitem_name);
			
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		final CityContext cc=(CityContext)getItem(position);
		holder.textName.setText(cc.GetName());

		// The name text itself is made clickable and given the listener, so the callback fires for
		// taps on the text; with no listener set the tap does nothing.
		holder.textName.setClickable(true);
		holder.textName.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(m_occ!=null)
				{
					m_occ.CityChange(cc);
				}
			}
		});


		return convertView;
	}
	class ViewHolder{
		public TextView textName;
	}
}
