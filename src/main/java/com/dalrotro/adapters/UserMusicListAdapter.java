/*
 * Backs a list view of MusicContext rows, each showing title and author, an action icon, a play
 * icon and a delete button. Callers fill the list with addData, addDataSort and clearData, which
 * do not refresh the view, so they must call sortData or notifyDataSetChanged afterwards;
 * removeData, setFilter, sortData and the show-button setters refresh the view themselves. getView
 * forwards touches and clicks to the registered OnListViewClick with the item and an ACTION_*
 * code, and some handlers also remove the item. Action type, icon IDs, filter and online flag are
 * adapter-wide state read on every getView.
 */
package com.dalrotro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrotro.contexts.MusicContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.OnListViewClick;
import com.dalrotro.util.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserMusicListAdapter extends BaseAdapter {
	private int m_online;
	private int m_ActionType;
	/**
	 * -1 means no icon was set, and getView then leaves the row's image as it already is.
	 */
	private int m_iconResID = -1;
	private int m_iconActionResID = -1;
	private boolean m_removeMode = false;
	/**
	 * The ACTION_* codes are passed to OnListViewItemClick; ACTION_NO hides the action icon on
	 * every row.
	 */
	public static final int ACTION_PLAY = 0;
	public static final int ACTION_UPLOAD = 1;
	public static final int ACTION_ONLINE_DELETE = 2;
	public static final int ACTION_LOCAL_DELETE = 3;
	
	public static final int ACTION_NO = -100;
	/**
	 * Ids of items whose action icon is hidden; null means no filtering.
	 */
	private List<Integer> filter;
	/**
	 * Newest upload first: a larger uploadtime sorts earlier, so 200 comes before 100, and equal
	 * times return 0 so Collections.sort keeps their order.
	 */
	class SortByTime implements Comparator<MusicContext>{  
		@Override
			public int compare(MusicContext lhs, MusicContext rhs) {  
				return lhs.uploadtime < rhs.uploadtime ? 1 : (lhs.uploadtime > rhs.uploadtime ? -1 : 0);  
			}  
	}  
	
	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		public TextView textMainView;
		public TextView textSubView;
		public ImageView btnDeleteView;
		public ImageView imageView;
		public ImageView icon_imageView;
		public View btnItem;
	}

	private List<MusicContext> datas;
	private OnListViewClick onListViewClick = null;
	private Context mContext;
	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;

	public UserMusicListAdapter(Context c) {
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
		datas = new ArrayList<MusicContext>();
		mImageLoader = new ImageLoader();
		m_online=0;
	}

	public void setActionType(int iType) {
		m_ActionType = iType;
	}
	public void setOnline(int bOnline)
	{
		m_online=bOnline;
	}
	/**
	 * position must be within 0..size-1 or List.remove throws IndexOutOfBoundsException.
	 */
	public void removeData(int position) {
		datas.remove(position);
		super.notifyDataSetChanged();
	}
	public void setFilter(List<Integer> filter) {
		this.filter = filter;
		super.notifyDataSetChanged();
	}

	public void setIconResID(int resID) {
		m_iconResID = resID;
	}
	
	public void setActionIconResID(int resID) {
		m_iconActionResID = resID;
	}

	public void setOnListViewClick(OnListViewClick olvc) {
		onListViewClick = olvc;
	}

	public void setShowRemoveButton(boolean bShow) {
		m_removeMode = !m_removeMode;
		super.notifyDataSetChanged();
	}
	
	/**
	 * Only the first item with a matching id is updated; with no match the view is still
	 * refreshed.
	 */
	public void setShowUploadButton(MusicContext mc, boolean bShow) {
		for (MusicContext musicContext: datas) {
			if (mc.id == musicContext.id) {
				musicContext.canupload = bShow;
				break;
			}
		}
		super.notifyDataSetChanged();
	}
	public boolean contains(int musicid)
	{
		 for(int i=0;i<datas.size();i++){
			 if (datas.get(i).id==musicid)
			 {
				 return true;
			 }
		 }
		 return false;
	}
	/**
	 * Null is ignored and the view is not refreshed.
	 */
	public void addData(MusicContext musicContext) {
		if (musicContext != null) {
			datas.add(musicContext);
		}
	}
	public void sortData()
	{
		Collections.sort(datas, new SortByTime());
		super.notifyDataSetChanged();
	}
	/**
	 * Inserts at pos and shifts later items; pos must lie in 0..size.
	 */
	public void addDataSort(MusicContext musicContext,int pos)
	{
		if (musicContext != null) {
			datas.add(pos,musicContext);
		}
	}
	
	public void clearData() {
		datas.clear();
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions return null instead of throwing: with 3 items, position 3 gives
		// null.
		MusicContext selectedItem = null;
		if (position >= 0 && position <= datas.size() - 1)
			selectedItem = datas.get(position);
		return selectedItem;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		// The listeners below remove by the position captured at bind time.
		final int current=position;
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.userselfrecordlistitem,
					null);
			holder.icon_imageView = (ImageView) convertView
					.findViewById(R.id.userself_icon_wave);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.doaction);
			holder.textMainView = (TextView) convertView
					.findViewById(R.id.maintitle);
			holder.textSubView = (TextView) convertView
					.findViewById(R.id.subtitle);
			holder.btnDeleteView = (ImageView) convertView
					.findViewById(R.id.doedit);
			holder.btnItem = convertView
					.findViewById(R.id.usermusiclistitem_bg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Assumes position is in range, since a null item would fail on the next line.
		final MusicContext musicContext = (MusicContext) getItem(position);
		holder.textMainView.setText(musicContext.title);
		holder.textSubView.setText(musicContext.author);
		
		if (m_iconResID != -1) {
			holder.icon_imageView.setImageResource(m_iconResID);
		}
		if (m_iconActionResID != -1) {
			holder.imageView.setImageResource(m_iconActionResID);
		}
		holder.btnDeleteView.setImageResource(R.drawable.icon_del);
		// The row background view is hidden on every bind.
		holder.btnItem.setVisibility(View.GONE);
		
		// Listeners are set again on each bind so they refer to this row's item; they fire on
		// ACTION_DOWN and return false, so the touch is not consumed.
		holder.imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN
						&& onListViewClick != null) {
					onListViewClick.OnListViewItemClick(musicContext,
							m_ActionType);
					// With ACTION_ONLINE_DELETE the item is removed after the listener has seen
					// it; otherwise the item is marked not uploadable and the icon hidden.
					if (m_ActionType == ACTION_ONLINE_DELETE) {
						removeData(current);
					}
					else
					{
						musicContext.canupload=false;
						if (musicContext.canupload) {
							v.setVisibility(View.VISIBLE);
						} else {
							v.setVisibility(View.INVISIBLE);
						}
					}
				}
				return false;
			}
		});
		// Visibility is decided in order: canupload, then the filter, then ACTION_NO, and the
		// later two can only hide the icon.
		holder.imageView.setVisibility(musicContext.canupload ? View.VISIBLE : View.INVISIBLE);
		if (filter != null) {
			// Boxed so that List.contains matches Integer elements by equals.
			Integer ig = (Integer) musicContext.id;
			if (filter.contains(ig)) {
				holder.imageView.setVisibility(View.INVISIBLE);
			}
		}

		holder.icon_imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN
						&& onListViewClick != null) {
					// Stamps the adapter's online flag onto the item before it is handed over for
					// play.
					musicContext.online=m_online;
					onListViewClick.OnListViewItemClick(musicContext,
							ACTION_PLAY);
				}
				return false;
			}
		});
		if (m_ActionType == ACTION_NO) {
			holder.imageView.setVisibility(View.INVISIBLE);
		}
		
		if (m_removeMode) {
			holder.btnDeleteView.setVisibility(View.VISIBLE);
		} else {
			holder.btnDeleteView.setVisibility(View.INVISIBLE);
		}

		// The delete button reacts to a full click, then removes the bound item and hides itself.
		holder.btnDeleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onListViewClick != null) {
					onListViewClick.OnListViewItemClick(musicContext,
							ACTION_LOCAL_DELETE);
					removeData(current);
					v.setVisibility(View.INVISIBLE);
				}
			}
		});
		return convertView;
	}
}
