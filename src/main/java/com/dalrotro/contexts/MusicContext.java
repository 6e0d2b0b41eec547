/*
 * Song record keyed by id, title and author, from which local file paths and server download paths
 * are built. Local files are named "id_title_author" plus an extension, which buildMusicContext
 * parses back. Download paths are bucketed into two-digit folders by id%100. The Parcel form
 * carries id, author, title, download_url and online, in that order.
 */
package com.dalrotro.contexts;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalrotro.util.IGlobalDef;
import com.dalrotro.util.StorageUitl;

import java.text.DecimalFormat;

public class MusicContext implements Parcelable {
	public int id;
	public String author;
	public String title;
	public String download_url;
	public long ablumID;
	public long uploadtime;
	public int online;
	public boolean canupload;
	
	/**
	 * Escaped in split because split takes a regex; the escape leaves "_" as a literal.
	 */
	private final static String LINK = "_";

	/**
	 * "12_Song_Singer.mp3" gives id 12, title "Song" and author "Singer". Extra underscores create
	 * extra pieces and only the first three are used, so "12_A_B_C.mp3" gives author "B". Fewer
	 * than three pieces returns null, and a non-numeric id throws NumberFormatException.
	 */
	public static MusicContext buildMusicContext(String filename) {
		if (filename == null)
			return null;
		MusicContext mc = new MusicContext();
		String[] strings = filename.split("\\" + LINK);
		if (strings.length < 3)
			return null;
		mc.id = Integer.parseInt(strings[0]);
		mc.title = strings[1];
		// replace strips every ".mp3" in the author piece.
		mc.author = strings[2].replace(".mp3", "");
		return mc;
	}

	public String getFileName() {
		// Inverse of buildMusicContext when title and author contain no underscore.
		return String.valueOf(id) + LINK + title + LINK + author + ".mp3";
	}

	public String getMusicPath() {
		return StorageUitl.getMusicPath() + "/" + String.valueOf(id) + LINK + title + LINK + author + ".mp3";
	}
	
	public String getLyricPath() {
		return StorageUitl.getLyricPath() + "/" + String.valueOf(id) + LINK + title + LINK + author + ".krc";
	}
	public String getRecordRawPath() {
		return StorageUitl.getMyrecordPath() + "/" + String.valueOf(id) + LINK + title + LINK + author + ".raw";
	}
	public String getRecordMp3Path() {
		return StorageUitl.getMyrecordPath() + "/" + String.valueOf(id) + LINK + title + LINK + author + ".mp3";
	}
	public String getRecordTempPath() {
		return StorageUitl.getMyrecordPath() + "/" + String.valueOf(id) + LINK + title + LINK + author + "_tmp.mp3";
	}

	public boolean checkRecordExist() {
		return StorageUitl.checkFileExist(getRecordMp3Path());
	}
	public boolean checkMusicExist() {
		return StorageUitl.checkFileExist(getMusicPath());
	}
	/**
	 * The full track is looked up under an id-only name, unlike the other checks.
	 */
	public boolean checkFullMusicExist() {
		return StorageUitl.checkFileExist(getMusicOriginalPath());
	}
	public boolean checkLyricExist() {
		return StorageUitl.checkFileExist(getLyricPath());
	}
	/**
	 * Bucket folder from the last two digits: id 1234 gives "34", id 5 gives "05", and a negative
	 * id such as -5 gives "-05".
	 */
	public String getMusicDownloadPath()
	{
		int last=id%100;
		DecimalFormat fm=new DecimalFormat("00");
		String strDir=fm.format(last);
		return IGlobalDef.MUSIC_DIR+strDir+"/"+String.valueOf(id)+".mp3";
	}
	public String getMusicOriginalDownloadPath()
	{
		int last=id%100;
		DecimalFormat fm=new DecimalFormat("00");
		String strDir=fm.format(last);
		return IGlobalDef.MUSIC_ORIGINAL_DIR+strDir+"/"+String.valueOf(id)+".mp3";
	}
	public String getMusicOriginalPath()
	{
		return StorageUitl.getFullMusicPath()+"/"+id+".mp3";
	}
	public String getLyricDownloadPath()
	{
		int last=id%100;
		DecimalFormat fm=new DecimalFormat("00");
		String strDir=fm.format(last);
		return IGlobalDef.LYRIC_DIR+strDir+"/"+String.valueOf(id)+".krc";
	}
	public String getUploadMusicPath(String userid)
	{
		return "http://203.0.113.12/kcity/usermusic/"+userid+"_"+String.valueOf(id)+".mp3";
	}
	/**
	 * Read order must match writeToParcel; ablumID, uploadtime and canupload are not carried, so
	 * they are 0 or false after unparcelling.
	 */
	public static final Creator<MusicContext> CREATOR = new Creator<MusicContext>() {

		@Override
		public MusicContext[] newArray(int size) {
			return new MusicContext[size];
		}

		@Override
		public MusicContext createFromParcel(Parcel source) {
			MusicContext createmc = new MusicContext();
			createmc.id = source.readInt();
			createmc.author = source.readString();
			createmc.title = source.readString();
			createmc.download_url = source.readString();
			createmc.online=source.readInt();
			return createmc;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(author);
		dest.writeString(title);
		dest.writeString(download_url);
		dest.writeInt(online);
	}

}
