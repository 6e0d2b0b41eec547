/*
 * Shows a remote image in an ImageView, first trying a cached copy on external storage and
 * otherwise downloading a thumbnail on an AsyncTask. While a download runs, the view holds a
 * light-gray DownloadedDrawable that weakly references its task, so a later request for the same
 * view can find that task and either keep it or cancel it. When a task finishes, it writes to the
 * view only if it is still that view's current task. It then caches the bitmap, or the default
 * image, under the URL's last path segment. setResources must be called before a nonzero default
 * id is needed on a failed download.
 */
package com.dalrotro.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class ImageLoader {

	/**
	 * Zero means no default image, so a failed download leaves the gray placeholder in place.
	 */
	private int mDefalutResid = 0;
	private Resources mResources = null;

	// the last path segment of url names the cached file
	public void loadImage(String url, ImageView imageView, String scale) {
		if(imageView != null && url != null) {
			// Uses the same type folder and file name that onPostExecute saves under, so
			// "a/b/c.jpg" is looked up as "c.jpg".
			Bitmap bmp = StorageUitl.getBitmapFromStorage(StorageUitl.TYPE_MAIN_CONTENT_USERRECOMM, getLastPath(url));
			if(bmp != null) {
				imageView.setImageBitmap(bmp);
				return;
			}
		}

		// Returns false when the view already has a task for this same URL, so no second download
		// starts; a task for another URL is cancelled first.
		if (cancelPotentialDownload(url, imageView)) {
			BitmapDownloaderTask task = new BitmapDownloaderTask(imageView);
			DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
			// The placeholder is set before execute so that any later call for this view finds
			// this task.
			imageView.setImageDrawable(downloadedDrawable);
			// Scale travels as a string and is parsed on the worker thread; it must be a decimal
			// integer or parseInt throws there.
			task.execute(new String[]{url, scale});
		}
	}

	public void setDefaultImage(int resid) {
		this.mDefalutResid = resid;
	}


	public void setResources(Resources resource) {
		this.mResources = resource;
	}



	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		// Set on the worker thread and read on the main thread, hence volatile.
		private volatile String mUrl;
		private int mScale;
		/**
		 * Weak, so a pending task does not keep the view alive.
		 */
		private final WeakReference<ImageView> imageViewReference;

		public BitmapDownloaderTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		/**
		 * Null until doInBackground runs, so cancelPotentialDownload treats a task that has not
		 * started as a different URL and cancels it.
		 */
		public String url() {
			return mUrl;
		}
		public String getLastPath() {
			if(mUrl == null) {
				return null;
			}
			String[] strings = mUrl.split("/");
			return strings[strings.length -1];
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			mUrl = params[0];
			mScale = Integer.parseInt(params[1]);
			return Image.getThumbFromUrl(mUrl, mScale);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task is handled like a failed download.
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageViewReference != null) {
				ImageView imageView = imageViewReference.get();
				BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

				// Skips views that were collected or that were given another task since this one
				// started, so a stale result never overwrites a newer image.
				if (imageView != null && this == bitmapDownloaderTask) {
					if(bitmap != null) {
						imageView.setImageBitmap(bitmap);
						StorageUitl.saveBitmap2Storage(bitmap, StorageUitl.TYPE_MAIN_CONTENT_USERRECOMM, getLastPath());
					} else {
						if(mDefalutResid != 0) {
							imageView.setImageResource(mDefalutResid);
							// Also stores the default image under this URL's name, so the next
							// loadImage finds it in the cache and does not download again.
							Bitmap bmp = BitmapFactory.decodeResource(mResources, mDefalutResid);
							StorageUitl.saveBitmap2Storage(bmp, StorageUitl.TYPE_MAIN_CONTENT_USERRECOMM, getLastPath());
						}
					}
				}
			}
		}
	}

	static class DownloadedDrawable extends ColorDrawable {
		private final WeakReference<BitmapDownloaderTask> bitmapdownloaderTaskReference;

		public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
			super(Color.LTGRAY);
			bitmapdownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(
					bitmapDownloaderTask);
		}

		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapdownloaderTaskReference.get();
		}
	}

	/**
	 * Gives a task only when the view's current drawable is the placeholder; any other drawable,
	 * or a task already collected, gives null.
	 */
	private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	/**
	 * True means the caller should start a new download.
	 */
	private static boolean cancelPotentialDownload(String url, ImageView imageView) {
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
		if (bitmapDownloaderTask == null) {
			return true;
		} else {
			String bitmapUrl = bitmapDownloaderTask.url();
			if(bitmapUrl == null || !bitmapUrl.equals(url)) {
				bitmapDownloaderTask.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * For example, "a/b/c.jpg" gives "c.jpg"; split drops trailing empty strings, so "a/b/" gives
	 * "b".
	 */
	public String getLastPath(String url) {
		if(url == null) {
			return null;
		}
		String[] strings = url.split("/");
		return strings[strings.length -1];
	}
}
