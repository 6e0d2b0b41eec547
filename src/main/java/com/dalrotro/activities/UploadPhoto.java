/*
 * Lets the user pick a picture or take a photo, crop it into a file under the gallery path,
 * preview it and upload it as a gallery image or as an avatar. The choice follows the "type"
 * extra. m_photoName is the shared state: getGallery3d or onCap sets it before launching another
 * activity. onActivityResult and onUpload read it back. Both flows end in a crop returned under
 * Show_GALLERY, which fills the preview and reveals the upload button. The FileUploadTask listener
 * reports through m_Handler, and onUploadComplete shows the outcome in a dialog.
 */
package com.dalrotro.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrotro.config.Preferences;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.IUploadFileListener;
import com.dalrotro.util.FileUploadTask;
import com.dalrotro.util.Image;
import com.dalrotro.util.StorageUitl;
import com.dalrotro.util.UIUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UploadPhoto extends Activity {
	/**
	 * Compared against m_type; any value other than 0 takes the avatar branches in onCap,
	 * startCrop, startCropPhoto and onUpload.
	 */
	public static final int UPLOAD_GALLREY = 0; //上传相册图片
	public static final int UPLOAD_AVATAR = 1; //上传头像图片
	/**
	 * Message code posted by the upload listener, with arg1 0 for success and 1 otherwise.
	 */
	private static final int UPLOAD_COMPLETE = 10;
	private final String IMAGE_TYPE = "image/*";
	/**
	 * Request code used only by startPhotoZoom.
	 */
	private final int PHOTORESOULT = 3; //裁剪图片
	/**
	 * Request code for both crop flows, so onActivityResult treats a picked-and-cropped image and
	 * a cropped photo the same way.
	 */
	private final int Show_GALLERY = 30; //调整图片
	/**
	 * Request code for the camera capture, which is followed by a crop.
	 */
	private final int Show_CAP = 100; //拍照
	private ImageView m_btnBack;
	private Button m_btnUploadPhoto;//上传图片
	private Button m_btnGallery3d; //file中选择图片
	private Button m_btnCap; //相机中选择图片
	private Button m_btnCancel; //取消
	private ImageView m_preView;
	/**
	 * Absolute path of the image being prepared; it stays empty until a pick or capture starts.
	 */
	private String m_photoName = ""; //文件名
	private int m_type = 0; //图片上传类型 (GALLREY为相册 AVATAR为头像)
	LayoutInflater m_inflater;

	/**
	 * Runs on the UI thread, so the listener callbacks below can come from any thread.
	 */
	private Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_COMPLETE:
				onUploadComplete(msg.arg1);
				break;
			default:
				break;
			}
		}
	};
	// 文件上传监听器
	private IUploadFileListener uploadFileListener = new IUploadFileListener() {
		
		// Posts arg1 0; onUploadError and onUploadCancel both post 1, so a cancel shows the same
		// error dialog as a failure.
		@Override
		public void onUploadSuccess() {
			Message msg = m_Handler.obtainMessage();
			msg.what = UPLOAD_COMPLETE;
			msg.arg1 = 0;
			m_Handler.sendMessage(msg);
		}
		
		@Override
		public void onUploadError() {
			Message msg = m_Handler.obtainMessage();
			msg.what = UPLOAD_COMPLETE;
			msg.arg1 = 1;
			m_Handler.sendMessage(msg);
		}
		
		@Override
		public void onUploadCancel() {
			Message msg = m_Handler.obtainMessage();
			msg.what = UPLOAD_COMPLETE;
			msg.arg1 = 1;
			m_Handler.sendMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Flash.openActivities.add(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photogallery);
		// View lookup has to come before setListener, which attaches click handlers to those
		// views.
		initView();
		setListener();
		setData();
		
		Intent intent = getIntent();
		String titlename = intent.getStringExtra("titlename");
		// A missing "type" extra defaults to 0, the gallery upload.
		m_type = intent.getIntExtra("type", 0);
		TextView tv = (TextView) findViewById(R.id.gallery_title);
		tv.setText(titlename);
		// Needed only by onUploadComplete, which runs after an upload finishes.
		m_inflater = getLayoutInflater();
	}

	/**
	 * 上传完毕
	 * 
	 * @param result
	 *            0为成功 1为失败
	 */
	protected void onUploadComplete(int result) {
		// 0 shows the completion message; 1, from error or cancel, shows the error message.
		if (result == 0) {
			UIUtil.showMessageDialog(this, m_inflater,
					R.string.uploadphoto_complete, 0);
		}else{//上传返回错误
			UIUtil.showMessageDialog(this, m_inflater,
				R.string.uploadphoto_error, 0);
		}
	}

	private void setData() {
	}

	private void setListener() {
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		m_btnUploadPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onUpload();
			}
		});
		m_btnGallery3d.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getGallery3d();
			}
		});
		m_btnCap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCap();
			}
		});
		m_btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {
		m_btnBack = (ImageView) findViewById(R.id.gallrey_btnback); //返回按钮
		m_btnUploadPhoto = (Button) findViewById(R.id.gallery_add_btn_upload); //上传图片按钮
		m_preView = (ImageView) findViewById(R.id.gallery_add_imgshow); //照片预览
		m_btnGallery3d = (Button) findViewById(R.id.gallery_add_btn_gallery3d); //3d图片按钮
		m_btnCap = (Button) findViewById(R.id.gallery_add_btn_cap); //拍照按钮
		m_btnCancel = (Button) findViewById(R.id.gallery_add_btn_cancel); //取消按钮
	}

	/**
	 * 上传图片
	 */
	private void onUpload() {
		// The logged-in user id from preferences is attached to the upload and names the cached
		// avatar file.
		String szUserID = Preferences.Get(this, "userid");
		FileUploadTask fileuploadtask;
		if(m_type == UPLOAD_GALLREY)//相册
		{
			fileuploadtask = new FileUploadTask(m_photoName, "http://203.0.113.10/app/web/set_upload_gallery.php", this); 
		}
		else//头像
		{
			fileuploadtask = new FileUploadTask(m_photoName, "http://203.0.113.10/app/web/set_upload_avatar.php", this);
			// For avatars, deletes this user's cached jpg under "cache_recommuser", named by user
			// id, before uploading the new one.
			StorageUitl.removeCacheFile("cache_recommuser", "/" + szUserID + ".jpg");
		}
		fileuploadtask.setUploadListener(uploadFileListener);
		fileuploadtask.setUserID(szUserID);
		fileuploadtask.execute();
		// Hidden once the upload starts; it only becomes visible again after another crop result
		// arrives.
		m_btnUploadPhoto.setVisibility(View.INVISIBLE);
	}

	/**
	 * 拍照
	 */
	private void onCap() {
		if (m_type == UPLOAD_GALLREY) {
			// Gallery photos get a millisecond-timestamp name such as 1234.jpg, so each capture is
			// a new file; avatars reuse one fixed name and overwrite it.
			long currentTime = System.currentTimeMillis();
			m_photoName = currentTime + ".jpg";
		} else {
			m_photoName = "myavatar.jpg";
		}
		m_photoName = StorageUitl.getMyGalleryPath() + "/" + m_photoName;

		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		// EXTRA_OUTPUT makes the camera write the full image to m_photoName, which the crop step
		// then reads.
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(m_photoName)));
		startActivityForResult(intent, Show_CAP);

	}

	/**
	 * 从相册选择图片
	 */
	private void getGallery3d() {
		long currentTime = System.currentTimeMillis();
		// The file does not exist yet; it is the target the picker's crop writes into.
		m_photoName = currentTime + ".jpg";
		m_photoName = StorageUitl.getMyGalleryPath() + "/" + m_photoName;
		File pictureFile = new File(m_photoName);
		//直接进入裁剪界面
		startCrop(pictureFile);
	}
		
	/**
	 * 裁切大小
	 * @param pictureFile
	 */
	private void startCrop(File pictureFile)
	{
		int w = Image.dip2px(getApplicationContext(), 400);
		int h = Image.dip2px(getApplicationContext(), 400);
		int x,y;
		// Gallery crops use a 480:220 frame and avatars a square 200:200 frame; each pair is
		// passed as both aspect ratio and size, and the size is read as dp and converted to
		// pixels.
		if(m_type == UPLOAD_GALLREY)
		{//相册
			x = 480;
			y = 220;
		}
		else
		{//头像
			x = 200;
			y = 200;
		}
		Intent getAlbum = getCropImageIntent(Uri.fromFile(pictureFile), x, y, x, y);
        startActivityForResult(getAlbum, Show_GALLERY);
	}
	/**
	 * 裁切拍照图片
	 * @param pictureFile
	 */
	private void startCropPhoto(File pictureFile)
	{
		// Computed but not passed on; the crop intent converts the size itself.
		int w = Image.dip2px(getApplicationContext(), 400);
		int h = Image.dip2px(getApplicationContext(), 400);
		int x,y;
		if(m_type == UPLOAD_GALLREY)
		{//相册
			x = 480;
			y = 220;
		}
		else
		{//头像
			x = 200;
			y = 200;
		}
		// The photo file is both the crop input and the crop output, so the cropped image replaces
		// the capture in place.
		Intent getAlbum = getCropImagePhotoIntent(Uri.fromFile(pictureFile), x, y, x, y);
        startActivityForResult(getAlbum, Show_GALLERY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("resultCode=" + resultCode);
		
		// On a cancelled or failed result nothing changes; m_photoName and the button state stay
		// as they were.
		if (resultCode != RESULT_OK) {
            Log.e("TAG->onresult", "ActivityResult resultCode error");
            return;
        }
		if(requestCode == Show_GALLERY)
		{
			int w = Image.dip2px(getApplicationContext(), 400);
			int h = Image.dip2px(getApplicationContext(), 400);
			// Decodes the cropped file at m_photoName, sized against a 400 dp square, for the
			// preview only; the upload sends the file itself.
			Bitmap bm = Image.getBitmapByWidthHeight(m_photoName, w, h);
			m_preView.setImageBitmap(bm);
			m_btnUploadPhoto.setVisibility(View.VISIBLE);
		}
		else if(requestCode == Show_CAP)
		{
			// After a capture, the saved photo goes straight to cropping, whose result returns
			// under Show_GALLERY.
			File pictureFile = new File(m_photoName);
			startCropPhoto(pictureFile);
		}
	}

	/**
	 * 系统图片裁剪功能
	 * @param uri
	 * @param aspectX 宽的比例
	 * @param aspectY 高的比例
	 * @param width 宽度
	 * @param height 高度
	 */
	public void startPhotoZoom(Uri uri, int aspectX, int aspectY, int width, int height) {
		// Sizes are in dp; a zero aspect component or a size that converts to zero leaves out
		// those extras, and the cropped bitmap comes back inside the result under PHOTORESOULT.
		int w = Image.dip2px(getApplicationContext(), width);
		int h = Image.dip2px(getApplicationContext(), height);
		Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");

        if (aspectX != 0 && aspectY != 0) {
            intent.putExtra("aspectX", aspectX);
            intent.putExtra("aspectY", aspectY);
        }
        if (w != 0) {
            intent.putExtra("outputX", w);
        }
        if (h != 0) {
            intent.putExtra("outputY", h);
        }
        intent.putExtra("return-data", true);
        startActivityForResult(intent, PHOTORESOULT);
    }

	public Intent getCropImageIntent(Uri photoUri, int aspectX, int aspectY, int width, int height) {
		int w = Image.dip2px(getApplicationContext(), width);
		int h = Image.dip2px(getApplicationContext(), height);
	    // A content picker that crops the chosen image; with return-data false it writes a JPEG to
	    // photoUri instead of returning a bitmap.
	    Intent intent = new Intent("android.intent.action.GET_CONTENT", null);
	    intent.setType(IMAGE_TYPE);
	    intent.putExtra("crop", "true");
	    intent.putExtra("aspectX", aspectX);
	    intent.putExtra("aspectY", aspectY);
	    intent.putExtra("outputX", w);
	    intent.putExtra("outputY", h);
	    intent.putExtra("noFaceDetection", true);
	    intent.putExtra("scale", true);
	    intent.putExtra("return-data", false);
	    intent.putExtra("output", photoUri);
	    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	    return intent;
	}
	
	   /**
     * 裁剪拍照照片
     */
    private Intent getCropImagePhotoIntent(Uri photoUri, int aspectX, int aspectY, int width, int height) {
    	int w = Image.dip2px(getApplicationContext(), width);
		int h = Image.dip2px(getApplicationContext(), height);
        // Unlike getCropImageIntent, this crops a known file given as data rather than letting the
        // user choose one.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(photoUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", w);
        intent.putExtra("outputY", h);
        intent.putExtra("scale", true);
        intent.putExtra("output", photoUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        return intent;
    }
    
	protected Bitmap decodeUriAsBitmap(Uri uri) {
        Bitmap bitmap = null;
        // The stream is closed automatically; a missing file returns null, while another
        // IOException keeps any bitmap already decoded.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    
}
