/*
 * Lets the user tick up to five music files found in storage and hands the chosen file names back
 * to the caller as the activity result. getMyMusicData fills a MusicCheckListAdapter from the
 * storage listing, and both the back image and the hardware back key call setResult, which packs
 * the selection into "musiclist" and "count" and finishes.
 */
package com.dalrotro.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalrotro.adapters.MusicCheckListAdapter;
import com.dalrotro.contexts.MusicContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.util.StorageUitl;
import com.dalrotro.util.UIUtil;

import java.io.File;

public class KTVSelectMusic extends Activity {
	private ImageView m_btnBack;
	private ListView  m_listview;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with Flash so closeAllActivity can finish this screen.
		Flash.openActivities.add(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ktvselectmusic);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// initView must run first, since setListener and setData use the views it looks up.
		initView();
		setListener();
		setData();
	}
	
	private void initView()
	{
		m_btnBack  = (ImageView) findViewById(R.id.ktvselectmusic_btnback);
		m_listview = (ListView)  findViewById(R.id.ktvselectmusic_list);
	}
	
	/**
	 * Copies the non-null selections into the front of a five-slot array; e.g. selected [a, null,
	 * b] gives fileNames [a, b, null, null, null] and count 2. The adapter's limit of five, set in
	 * getMyMusicData, keeps the array large enough.
	 */
	private void setResult()
	{
		MusicCheckListAdapter mcla = (MusicCheckListAdapter)m_listview.getAdapter();	
		MusicContext[] selected=mcla.getSelectedItem();
		int count=0;
		String []fileNames=new String[5];
		for(MusicContext mc : selected)
		{
			if(mc!=null)
			{
				fileNames[count]=mc.getFileName();
				count++;
			}
		}
		Intent result=new Intent();
		// Readers should use only the first count entries; the remaining slots stay null.
		result.putExtra("musiclist", fileNames);
		result.putExtra("count",count);
		// The two-argument Activity.setResult, not this class's no-argument method.
		setResult(RESULT_OK, result);
		finish();
	}
	
	private void setListener()
	{
		m_btnBack.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				setResult();
			}
		});
	}
	
	private void setData()
	{
		getMyMusicData();
	}
	
	/**
	 * Reuses and clears an existing adapter or makes a new one, then adds a MusicContext for each
	 * file name; names for which buildMusicContext returns null are skipped, and a null listing
	 * leaves the list empty.
	 */
	private void getMyMusicData(){
		MusicCheckListAdapter mlAdapter;
		if(m_listview.getAdapter() == null)
			mlAdapter = new MusicCheckListAdapter(this);
		else{
			mlAdapter = (MusicCheckListAdapter)m_listview.getAdapter();
			mlAdapter.clearData();
		}
		mlAdapter.setMaxSelect(5);
		
		File[] files = StorageUitl.getMusicListsFromStorage();
		if(files != null){
			for(int i=0; i<files.length; i++){
				MusicContext m = MusicContext.buildMusicContext(files[i].getName());
				if(m != null)
					mlAdapter.addData(m);
			}
		}
		// Detaching first makes the list rebuild its rows even when the same adapter is set again.
		m_listview.setAdapter(null);
		m_listview.setAdapter(mlAdapter);
		mlAdapter.notifyDataSetChanged();
		// With no usable files, the list shows the empty-list text instead.
		if(mlAdapter.getCount() == 0)
			UIUtil.setEmptyView(this, m_listview, R.string.empty_mymusiclis);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result=true;
		// Back is consumed (true is returned) and the selection is returned instead of the default
		// finish; other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			this.setResult();
			
		} else {
			result= super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
