/*
 * Shows the photos found in local gallery storage in a grid, skipping myavatar.jpg, and opens a
 * reusable preview dialog for a tapped photo. onResume rebuilds the grid from storage each time
 * the activity returns. Because of that, photos added through the upload screen appear after it
 * closes without any result handling here.
 */
package com.dalrotro.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrotro.adapters.PhotoGalleryAdpter;
import com.dalrotro.contexts.GalleryContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.OnGridViewItemClick;
import com.dalrotro.util.StorageUitl;
import com.dalrotro.views.PhotoPreviewDialogView;

import java.io.File;

/**
 * 用户自己的相册
 */
public class UserGallery extends Activity implements OnGridViewItemClick {

    private GridView m_gridView;
    PhotoGalleryAdpter pgAdapter = null;

    private PhotoPreviewDialogView m_fdvPreview;

    /*
     * 返回
     */
    private ImageView m_btnBack;
    /*
     * 添加图片
     */
    private ImageView m_btnAddPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	Flash.openActivities.add(this);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.photoactivity);

	initView();
	setListener();

    }

    /**
     * The first call creates the adapter and later calls clear it, so the grid always mirrors the
     * current folder. A null file array is handled like an empty folder.
     */
    private void setData() {
	if (pgAdapter == null) {
	    pgAdapter = new PhotoGalleryAdpter(this);
	    m_gridView.setAdapter(pgAdapter);
	} else
	    pgAdapter.clearData();

	File[] files = StorageUitl.getLocalGalleryListsFromStorage();

	if (files != null) {
	    for (int i = 0; i < files.length; i++) {
		String fileName = files[i].getName();
		GalleryContext context = new GalleryContext();

		context.imgFilename = fileName;

		if (context != null && !fileName.equals("myavatar.jpg")) {
		    pgAdapter.addData(context);
		    System.out.println("read gallery...>>>>" + fileName);
		}
	    }
	}
	System.out.println("read gallery...>>>>end");
	// The empty-message view is created only once, the first time the grid is empty; after that
	// GridView shows or hides it from the adapter count, and the else branch hides it when rows
	// exist.
	if (pgAdapter.getCount() == 0) {
	    if (m_gridView.getEmptyView() == null) {

		setEmptyView(m_gridView, R.string.empty_gallery);
	    }
	} else {
	    View view = m_gridView.getEmptyView();
	    if (view != null) {
		view.setVisibility(View.GONE);
	    }
	}

	// A fully transparent selector, so tapped cells show no highlight.
	m_gridView.setSelector(new ColorDrawable(0));

	pgAdapter.setGridviewItemClick(this);

    }

    private void initView() {
	m_btnBack = (ImageView) findViewById(R.id.gallrey_btnback);
	m_btnAddPhoto = (ImageView) findViewById(R.id.gallery_addphoto);
	m_gridView = (GridView) findViewById(R.id.gallery_photoedit);
    }

    private void setListener() {

	m_btnBack.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		finish();
	    }

	});

	m_btnAddPhoto.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		onAddPhoto();

	    }

	});

    }

    /**
     * The grid catches up through onResume, which rereads storage when the upload screen closes.
     */
    private void onAddPhoto() {
	Intent to = new Intent("com.dalrotro.activities.UploadPhoto");
	to.putExtra("titlename", "上传幻灯图片");
	to.putExtra("type", UploadPhoto.UPLOAD_GALLREY);
	startActivityForResult(to, 100);
	overridePendingTransition(android.R.anim.slide_in_left,
		android.R.anim.slide_out_right);

    }

    /**
     * The message starts GONE; the GridView sets its visibility from the adapter's count.
     */
    private void setEmptyView(GridView gv, int emptyMessage) {
	TextView tv = new TextView(this);
	tv.setLayoutParams(new ViewGroup.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.MATCH_PARENT));

	tv.setText(emptyMessage);
	tv.setGravity(Gravity.CENTER);

	tv.setVisibility(View.GONE);
	((ViewGroup) gv.getParent()).addView(tv);
	gv.setEmptyView(tv);

    }

    @Override
    protected void onResume() {
	super.onResume();
	System.out.println("User Gallery onResume...");

	setData();

    }

    /**
     * The dialog is built on first use and then reused for later previews.
     */
    private void showPreviewDialog(String filePath) {
	if (this.m_fdvPreview == null) {
	    this.m_fdvPreview = new PhotoPreviewDialogView(this,
		    R.style.notitledialog, R.layout.dialog_photopreview);
	}

	this.m_fdvPreview.show();
	this.m_fdvPreview.setContentImage(filePath);

    }

    @Override
    public void OnGridItemClick(Object object, int type) {

	GalleryContext gc = (GalleryContext) object;

	// The path is rebuilt from getMyGalleryPath, because each gallery entry stores only the file
	// name.
	String filepath = StorageUitl.getMyGalleryPath() + "/"
		+ gc.imgFilename;

	System.out.println("filepath=" + filepath);

	showPreviewDialog(filepath);

    }
}
