/*
 * Builds paths under an app folder at the root of external storage and manages a bitmap cache
 * inside per-type folders. Some path getters create their folder on the way, while getLyricPath
 * and getMusicPath only return a path. saveBitmap2Storage checks free space first and, when space
 * is short, trims the cache and does not write. Cached .png and .jpg entries can be pruned by
 * count, by age or all at once. The music and record lists come back sorted newest first by
 * FileLastModifySort.
 */
package com.dalrotro.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class StorageUitl {

	// cache size above which some cache files are removed
	public static final int CACHE_SIZE = 40;
	// free sdcard space needed to save a pic.
	public static final int FREE_SD_SPACE_NEEDED_TO_CACHE = 50;
	// cache expired time
	public static final int CACHE_EXPIRED_TIME = 12 * 60 * 60 * 1000; // 12 hours
	/**
	 * Fraction of the listed files that removeCache targets in one pass.
	 */
	public static final float REMOVE_PERCENT = 0.4F;
	/**
	 * Divisor that turns bytes into megabytes; FREE_SD_SPACE_NEEDED_TO_CACHE is in the same unit.
	 */
	public static final int MB = 1024 * 1024;

	//the dir for the app on the storage
	public static final String SINGERDB_STRING = "DATA";
	public static final String LYRIC_STRING = "Lyric";
	public static final String KMUSIC_STRING = "Kmusic";
	public static final String MYRECORD_STRING = "MyRecord";
	public static final String FULL_STRING = "Full";//full music
	public static final String MYGALLERY_STRING = "MyGallery";
	public static final String APK_STRING = "APP";
	//the dir for the type part on the storage
	public static final String TYPE_MAIN_CONTENT_USERRECOMM= "cache_recommuser";

	/**
	 * Every path built here starts from the external storage root followed by this folder.
	 */
	private static final String APPROOTONSTORAGE = ".KCity";
	public static final String TAG = "StroageUitl";

	public static String getDatabaseFullPath() {
		String path = Environment.getExternalStorageDirectory().getPath() + "/" + APPROOTONSTORAGE + "/" + SINGERDB_STRING;
		File file = new File(path);
		// mkdirs also creates the root when it does not exist yet.
		if(!file.isDirectory()){
			file.mkdirs();
		}
		// Returns the database file path inside the created folder; only the folder is made, not
		// the file.
		path = Environment.getExternalStorageDirectory().getPath() + "/" + APPROOTONSTORAGE + "/" + SINGERDB_STRING + "/" + "dbsinger.db";
		return path;
	}
	
	public static String getAPKPath() {
		String path = Environment.getExternalStorageDirectory().getPath() + "/" + APPROOTONSTORAGE + "/" + APK_STRING + "/";
		File file = new File(path);
		if(!file.isDirectory()){
			file.mkdirs();
		}
		// As with the database path, only the folder is created, not the file.
		path = Environment.getExternalStorageDirectory().getPath() + "/" + APPROOTONSTORAGE + "/" + APK_STRING + "/" + "DalroTro.apk";
		return path;
	}
	
	public static String getLyricPath() {
		// Does not create the folder; createMusicStorageDirectory does.
		return Environment.getExternalStorageDirectory().getPath() + "/" + APPROOTONSTORAGE + "/"  + LYRIC_STRING;
	}

	public static String getFullMusicPath() {
		String path = Environment.getExternalStorageDirectory().getPath() + "/" + APPROOTONSTORAGE + "/" + FULL_STRING;
		File file = new File(path);
		if(!file.isDirectory()){
			file.mkdirs();
		}
		return path;
	}
	public static String getMusicPath() {
		return Environment.getExternalStorageDirectory().getPath() + "/" + APPROOTONSTORAGE + "/" + KMUSIC_STRING;
	}

	public static String getMyrecordPath() {
		String path = Environment.getExternalStorageDirectory().getPath() + "/" + APPROOTONSTORAGE + "/" + MYRECORD_STRING;
		File file = new File(path);
		if (!file.isDirectory()) {
			file.mkdirs();
		}
		return path;
	}
	
	public static String getMyGalleryPath() {
		String path = Environment.getExternalStorageDirectory().getPath() + "/" + APPROOTONSTORAGE + "/" + MYGALLERY_STRING;
		File file = new File(path);
		if (!file.isDirectory()) {
			file.mkdirs();
		}
		return path;
	}

	public static boolean checkFileExist(String filePathName) {
		File file = new File(filePathName);
		// A zero-length file counts as missing.
		return (file.exists() && (file.length() > 0));
	}

	public static int getSapceOnExternalStorage() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Whole free megabytes, rounded down: for example, 25,600 available blocks of 4096 bytes
		// is 104,857,600 bytes, which is 100 MB.
		double sd_free_size = ((double) stat.getAvailableBlocks() * (double) stat.getBlockSize()) / MB;
		return (int) sd_free_size;
	}
	
	public static void updateFileTime(String dir, String fileName) {
		File file = new File(dir, fileName);
		long newModifiedTime = System.currentTimeMillis();
		// Resetting the time restarts the file's age for removeExpiredCache and makes it newest
		// for FileLastModifySort; the boolean result is ignored.
		file.setLastModified(newModifiedTime);
	}

	private static String getBitmapPathOnStorage(String type, String fileFullName) {
		// Creates the type folder so that the FileOutputStream in saveBitmap2Storage has a parent;
		// this also runs on every cache read.
		createAppStorageDirectory(type);
		return Environment.getExternalStorageDirectory().getPath() + "/" + APPROOTONSTORAGE + "/" + type + "/" + fileFullName;
	}

	//create the dir for the given type under the app root
	private static void createAppStorageDirectory(String type) {
		// mkdir creates only one level, so the root must exist before the type folder.
		createRoot();

		String path = Environment.getExternalStorageDirectory().getPath() + "/" + APPROOTONSTORAGE + "/" + type;
		File file = new File(path);
		if(!file.isDirectory()){
			file.mkdir();
		}
	}

	private static void createRoot() {
		String path = Environment.getExternalStorageDirectory().getPath() + "/" + APPROOTONSTORAGE;
		File file = new File(path);
		if(!file.isDirectory()){
			file.mkdir();
		}
	}
	
	public static void createMusicStorageDirectory() {
		// The root must come first because each mkdir below creates a single level, and the lyric
		// and music getters do not create their folders.
		createRoot();

		String path = getLyricPath();
		File file = new File(path);
		if(!file.isDirectory()){
			file.mkdir();
		}
		
		path = getMusicPath();
		file = new File(path);
		if(!file.isDirectory()){
			file.mkdir();
		}
		
		path = getMyrecordPath();
		file = new File(path);
		if(!file.isDirectory()){
			file.mkdir();
		}
	}

	public static void createGalleryStorageDirectory() {
		createRoot();
		
		String path = getMyGalleryPath();
		File file = new File(path);
		if(!file.isDirectory()){
			file.mkdir();
		}
	}

	private static String getBitmapPath(String type) {
		createAppStorageDirectory(type);
		return Environment.getExternalStorageDirectory().getPath() + "/" + APPROOTONSTORAGE + "/" + type;
	}

	public static void saveBitmap2Storage(Bitmap bmp, String type, String fileFullName) {
		if(bmp == null) {
			Log.w(TAG, "can't save null bmp to storage");
			return;
		}
		// Both sides are in megabytes: with 30 MB free, 50 > 30, so the cache is trimmed and this
		// bitmap is not written, even after the trim.
		if (FREE_SD_SPACE_NEEDED_TO_CACHE > getSapceOnExternalStorage()) {
			Log.w(TAG, "no more space to save bitmap , " + 
					"it need " + FREE_SD_SPACE_NEEDED_TO_CACHE + "M.");
			removeCache(type);
			return;
		}
		String filepath = getBitmapPathOnStorage(type, fileFullName);
		File file = new File(filepath);
		try {
			OutputStream outputStream = new FileOutputStream(file);
			// Written as JPEG at quality 80 under the name exactly as given; no extension is
			// added.
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
			outputStream.flush();
			outputStream.close();
			Log.i(TAG, "Image saved to storage");
		} catch (Exception e) {
			// Failures are logged and not thrown.
			Log.w(TAG, e.toString());
		}
	}

	public static Bitmap getBitmapFromStorage(String type, String fileFullName) {
		String pathName = getBitmapPathOnStorage(type, fileFullName);
		// decodeFile returns null for a missing or undecodable file, and loadImage treats that as
		// a cache miss.
		return BitmapFactory.decodeFile(pathName);
	}

	public static File[] getMusicListsFromStorage() {
		File file = new File(getMusicPath());
		// listFiles returns null if the directory is missing; that null is returned unsorted.
		File[] files = file.listFiles();
		if (files != null)
			Arrays.sort(files, new FileLastModifySort());
		return files;
	}

	
	public static File[] getLocalRecordListsFromStorage() {
		File file = new File(getMyrecordPath());
		File[] files = file.listFiles();
		if (files != null)
			Arrays.sort(files, new FileLastModifySort());
		return files;
	}
	
	public static File[] getLocalGalleryListsFromStorage() {
		// Creates the folder first; unlike the music and record lists, this one comes back in
		// listFiles order, unsorted.
		createGalleryStorageDirectory();
		File file = new File(getMyGalleryPath());
		return file.listFiles();
	}
	
	private static void removeCache(String type) {
		String path = getBitmapPath(type);
		File file = new File(path);
		File[] files = file.listFiles();
		if (files == null) {
			return;
		}

		// Sums the byte lengths of entries whose names contain ".png".
		int dirSize = 0;
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().contains(".png")) {
				dirSize += files[i].length();
			}
		}

		if (dirSize > CACHE_SIZE || getSapceOnExternalStorage() > FREE_SD_SPACE_NEEDED_TO_CACHE) { 
			// Removes about 40 percent plus one, e.g. 10 files give 5; the reversed sort puts the
			// oldest first, so they are the ones removed.
			int removeFactor = (int) ((REMOVE_PERCENT * files.length) + 1);
			Arrays.sort(files, Collections.reverseOrder(new FileLastModifySort()));
			Log.i(TAG, "remove some expiredcache files");
			for (int i = 0; i < removeFactor; i++) {
				// Only names containing .png or .jpg are deleted, so other files among the oldest
				// count toward removeFactor but survive.
				if(files[i].getName().contains(".png") || files[i].getName().contains(".jpg")) {
					files[i].delete();
				}
			}
		}
	}

	public static void removeExpiredCache(String type) {
		String path = getBitmapPath(type);
		File file = new File(path);
		File[] files = file.listFiles();
		if (files == null) {
			return;
		}

		Log.i(TAG, "remove all expiredcache files");
		for (int i = 0; i < files.length; i++) {
			// The current time is read again for each file.
			long cur = System.currentTimeMillis();
			long fileTime = files[i].lastModified() ;
			if(files[i].getName().contains(".png") || files[i].getName().contains(".jpg")) {
				// For example, a file last modified 13 hours ago gives 46,800,000 ms, which is
				// more than 43,200,000, so it is deleted.
				if((cur - fileTime) > CACHE_EXPIRED_TIME) {
					files[i].delete();
				}
			}
		}
	}

	/**
	 * Deletes every .png and .jpg entry in the type folder, whatever its age.
	 */
	public static void removeExpiredCacheForce(String type) {
		String path = getBitmapPath(type);
		File file = new File(path);
		File[] files = file.listFiles();
		if (files == null) {
			return;
		}

		Log.i(TAG, "remove all expiredcache files");
		for (int i = 0; i < files.length; i++) {
			if(files[i].getName().contains(".png") || files[i].getName().contains(".jpg")) {
				files[i].delete();
			}
		}
	}

	public static void removeCacheFile(String dir, String fullFileName) {
		// getBitmapPath also creates the type folder.
		String path = getBitmapPath(dir);
		removeFile(path + fullFileName);
	}

	public static void removeFile(String path) {
		File file = new File(path);
		// Does nothing for a missing path; the result of delete is ignored.
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Sorts newest first; equal times compare equal.
	 */
	static class FileLastModifySort implements Comparator<File> {
		public int compare(File lhs, File rhs) {
			// For example, lhs modified at 2000 ms and rhs at 1000 ms returns -1, so lhs sorts
			// first.
			if (lhs.lastModified() > rhs.lastModified()) {
				return -1;
			} else if (lhs.lastModified() < rhs.lastModified()) {
				return 1;
			} else {
				return 0;
			}
		}
	}
}
