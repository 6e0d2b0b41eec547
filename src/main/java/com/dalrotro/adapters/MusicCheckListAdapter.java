package com.dalrotro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotro.contexts.MusicContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.OnListViewClick;

import java.util.ArrayList;
import java.util.List;

/**
 * Checklist of music items where checks holds one flag per entry in datas at the same index.
 */
public class MusicCheckListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<MusicContext> datas;
	private List<Boolean> checks;
	/**
	 * Default selection limit and least size of the array returned by getSelectedItem.
	 */
	private static final int MAX_CHECKED = 16;
	private int m_maxSelect = 16;
	private OnListViewClick onListViewClick = null;
	private int m_iconActionResID = -1;

	public MusicCheckListAdapter(Context context) {
		this.mContext = context;
		mInflater = LayoutInflater.from(this.mContext);
		datas = new ArrayList<MusicContext>();
		checks = new ArrayList<Boolean>();
		m_maxSelect = MAX_CHECKED;
	}
	
	public void setActionIconResID(int actionIconResID){
		m_iconActionResID = actionIconResID;
	}
	
	public void setMaxSelect(int max){
		m_maxSelect = max;
	}
	
	public void setOnListViewClick(OnListViewClick olvc){
		onListViewClick = olvc;
	}
	
	/**
	 * Counts every checked flag; valid while the count does not exceed m_maxSelect.
	 */
	private boolean checkValid(){
		int r = 0;
		for(int i = 0; i < checks.size(); i++) {
			if( checks.get(i) )
				r++;
		}
		if(r>m_maxSelect)
			return false;
		return true;
	}
	
	/**
	 * Returns an array of MAX_CHECKED slots, or one per entry when there are more, with selected
	 * items first and the rest null.
	 */
	public MusicContext[] getSelectedItem(){
		MusicContext mc[] = new MusicContext[Math.max(MAX_CHECKED, checks.size())];
		int index = 0;
		for(int i = 0; i < checks.size(); i++) {
			if( checks.get(i) )
				mc[index++] = datas.get(i);
		}
		return mc;
	}

	/**
	 * A null item is skipped so datas and checks stay the same length.
	 */
	public void addData(MusicContext musicContext) {
		if(musicContext!=null){
			datas.add(musicContext);
			checks.add(false);
		}
	}
	
	public void clearData() {
		datas.clear();
		checks.clear();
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
			convertView = mInflater.inflate(R.layout.musicchecklistitem, null);
			holder.checkBox = (CheckBox)convertView.findViewById(R.id.addablum_list_checkbox);
			holder.textMainView = (TextView) convertView.findViewById(R.id.maintitle);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final int index = position;
		final MusicContext mc = (MusicContext)getItem(position);
		holder.textMainView.setText(mc.title);
		// Restores the stored flag because a recycled checkbox keeps the state of its previous
		// row.
		holder.checkBox.setChecked(checks.get(index));
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox cb = (CheckBox)v;
				// The new state is stored first so checkValid counts it, then undone below if over
				// the limit.
				checks.set(index, cb.isChecked());
				boolean valid = checkValid();
				if(!valid){
					// too many selected: undo this check
					cb.setChecked(false);
					checks.set(index, cb.isChecked());
					Toast.makeText(mContext, "最多可选"+m_maxSelect+"首", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		return convertView;
	}

	class ViewHolder {
		public CheckBox checkBox;
		public TextView textMainView;
	}
	
}
