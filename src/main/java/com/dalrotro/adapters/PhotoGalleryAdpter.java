/*
 * Shows the user's gallery photos in a grid, each cell decoding a scaled bitmap from local storage
 * and carrying a delete button that is visible only in remove mode. A long press on any photo
 * flips remove mode for all cells, and a plain tap forwards the photo to the OnGridViewItemClick
 * sink. Deleting a photo starts a background thread that removes the local file and posts userid
 * and filename to a server script. The entry then leaves the list at once, without waiting for
 * that thread.
 */
package com.dalrotro.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalrotro.config.Preferences;
import com.dalrotro.contexts.GalleryContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.OnGridViewItemClick;
import com.dalrotro.util.Image;
import com.dalrotro.util.ImageLoader;
import com.dalrotro.util.NetUtil;
import com.dalrotro.util.StorageUitl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoGalleryAdpter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater mInflater;
	private List<GalleryContext> datas;
	private OnGridViewItemClick onGridViewClickSink = null;
	private ImageLoader mImageLoader;
	
	/**
	 * When true, every cell shows its delete button; setShowRemoveButton flips it and getView
	 * reads it on each bind.
	 */
	private boolean m_removeMode = false;
	
	public PhotoGalleryAdpter(Context context){
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
		datas = new ArrayList<GalleryContext>();
		mImageLoader = new ImageLoader();
	}
	
	// Toggles the remove mode; the argument is not used.
	public void setShowRemoveButton(boolean show){
		m_removeMode = !m_removeMode;
		notifyDataSetChanged();
	}
	
	public void setGridviewItemClick(OnGridViewItemClick gridViewItemClick){
		onGridViewClickSink = gridViewItemClick;
	}

	/**
	 * A null entry is skipped, but the view is refreshed in either case.
	 */
	public void addData(GalleryContext galleryContext){
		if(galleryContext != null){
			datas.add(galleryContext);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * delFile has to run before datas.remove, because it reads the entry at this position to build
	 * the path and file name.
	 */
	public void removeData(int position){
		
		delFile(position);
		
		datas.remove(position);
		notifyDataSetChanged();
	}
	
	private void delFile(int position)
	{
		// Path, name and user id are read here on the calling thread, so the background thread
		// never reads datas, which will have lost this entry by the time it runs.
		final String path =  StorageUitl.getMyGalleryPath()+"/"+datas.get(position).GetFileName(); 
		final String fileName = datas.get(position).GetFileName();
		final String userid = Preferences.Get(mContext, "userid");
		
		Thread thread_del = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String ret = "";
				// Parameters are passed as parallel arrays, keys[i] paired with vals[i].
				String[] keys = new String[2];
				String[] vals = new String[2];
				keys[0] = "userid";
				keys[1] = "filename";
				vals[0] = userid;
				vals[1] = fileName;
				String url = "http://203.0.113.1/kcity/web/set_upload_gallery_del.php";

				File delFile = new File(path);
													
				// A missing local file is skipped quietly; the server request is sent either way.
				if(delFile.exists())
					delFile.delete();
				
				ret = NetUtil.getJSONStringByParams(url, keys, vals);
				
				// The reply is only checked for being empty, and the thread ends in both cases.
				if(ret.equals(""))
				{
					return ;
				}
			}
		});
		// Fire and forget: removeData continues before the file or server work finishes, and no
		// result reaches the adapter.
		thread_del.start();
	}
	public void clearData(){
		datas.clear();
	}
	
	@Override
	public int getCount() {
		return datas.size();
	}
	@Override
	public Object getItem(int position) {
		return (position >=0 && position <= datas.size()-1)?datas.get(position):null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Captured for the delete button; a position removed earlier can shift this index before
		// the grid redraws, so a tap removes it only while it still holds this cell's photo.
		final int current = position;
		final GalleryContext gc = (GalleryContext) getItem(position);
		ViewHolder viewHolder;
		if(convertView==null){
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.photoeditview, null);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.gallery_photo);
			viewHolder.btnDel = (ImageView)convertView.findViewById(R.id.gallery_btn_del);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// INVISIBLE rather than GONE keeps the button's space, so cells keep the same layout in
		// both modes.
		if(m_removeMode)
			viewHolder.btnDel.setVisibility(View.VISIBLE);
		else
			viewHolder.btnDel.setVisibility(View.INVISIBLE);
		
		
		// Each long press flips the mode, so a second long press hides the buttons again;
		// returning false reports the long press as not consumed.
		viewHolder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				setShowRemoveButton(true);
				return false;
			}
		});
		
		viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(onGridViewClickSink != null){
					// The second argument is always 0 here.
					onGridViewClickSink.OnGridItemClick(gc,0);
				}
			}
		});
		
		viewHolder.btnDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getItem(current) == gc)
					removeData(current);
			}
		});
		
		GalleryContext galleryContext = (GalleryContext) getItem(position);
		String imgFilename = galleryContext.GetFileName();
		String path =  StorageUitl.getMyGalleryPath()+"/"+imgFilename; 
		// 100 dp, converted to pixels by Image.dip2px, is used as both width and height; the
		// bitmap is decoded from the file on every bind, on the calling thread.
		int w = Image.dip2px(mContext, 100);
		Bitmap bmp = Image.getBitmapByWidthHeight(path, w, w);
		viewHolder.imageView.setImageBitmap(bmp);
		
		return convertView;
	}
	
	class ViewHolder{
		public ImageView imageView;
		public ImageView btnDel; 
	}
}
