/*
 * Shows a paged list of songs found by title or singer, downloads a chosen song with its lyric,
 * then offers to sing it. A worker thread fetches one page of JSON per request and posts it to
 * m_Handler, which appends the entries to the adapter on the UI thread. Scrolling to the end of
 * the list at rest requests the next page. Tapping an item starts two download threads whose
 * progress, completion and error messages return through the same handler, and checkDownloadFile
 * joins the two status fields before cleaning up and closing the progress dialog.
 */
package com.dalrotro.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotro.adapters.MusicListAdapter;
import com.dalrotro.contexts.MusicContext;
import com.dalrotro.contexts.UserContext;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.FlatDialogButtonListener;
import com.dalrotro.listeners.OnListViewClick;
import com.dalrotro.util.IGlobalDef;
import com.dalrotro.util.NetUtil;
import com.dalrotro.util.StorageUitl;
import com.dalrotro.util.UIUtil;
import com.dalrotro.views.FlatDialogView;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindMusicResult extends Activity implements OnScrollListener,
		FlatDialogButtonListener {
	private ListView m_listview;
	private ImageView m_btnBack;
	private TextView m_tvTitle;

	private View m_loadMoreView = null;
	private String m_where;
	private int m_type;
	private int m_currentPage = 0;
	private ProgressBar m_ProgressBar;
	/**
	 * Message codes posted to m_Handler; the four download codes are handed to
	 * NetUtil.DownloadFile so its progress (in arg1) and completion come back under these values,
	 * and DOWNLOAD_LYRIC_READ has no case in handleMessage, so lyric progress changes nothing.
	 */
	public static final int GET_MUSIC_COMPLETE = 100;
	private static final int DOWNLOAD_MUSIC_READ = 10;
	private static final int DOWNLOAD_MUSIC_COMPLETE = 11;
	private static final int DOWNLOAD_LYRIC_READ = 20;
	private static final int DOWNLOAD_LYRIC_COMPLETE = 21;

	private Dialog m_Dialog;
	UserContext m_usercontext;

	/**
	 * The handler is built while the activity is constructed on the main thread, so handleMessage
	 * runs there and is the one place where worker results touch views and the status fields.
	 */
	private Handler m_Handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_MUSIC_COMPLETE: {
				onGetListComplete(msg.obj);
			}
				break;
			case DOWNLOAD_MUSIC_COMPLETE:
				System.out.println("download music complete");
				m_downloadMusicStatu = 0;
				checkDownloadFile();
				break;
			case DOWNLOAD_MUSIC_READ:
				// m_ProgressBar is assigned in showDownloadDialog, which the click listener calls
				// before any download thread starts.
				m_ProgressBar.setProgress(msg.arg1);
				break;
			case DOWNLOAD_LYRIC_COMPLETE:
				System.out.println("download lyric complete");
				m_downloadLyricStatu = 0;
				checkDownloadFile();
				break;
			// For the error codes obj carries the local file path; a path ending in "krc" is
			// treated as the lyric, any other as the music file.
			case IGlobalDef.ERROR_DONWLOAD_NET_INVALID:// net error
				onErrorNetInvalid((String) msg.obj);
				break;
			case IGlobalDef.ERROR_DONWLOAD_WRITEERROR:// sdcard write error
				onErrorWirte((String) msg.obj);
				break;
			case IGlobalDef.ERROR_DONWLOAD_CANCEL:// cancel download
				onErrorCancelDownload((String) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	private MusicListAdapter m_mlAdapter = null;
	/**
	 * Index of the last row on screen, refreshed on every scroll; the footer row counts as a row.
	 */
	private int m_visibleLastIndex = 0;
	/**
	 * Set once a page comes back empty; after that scrolling to the end asks for nothing more.
	 */
	private boolean m_loadAllComplete = false;

	/**
	 * Both statuses are 1 while pending, reset to 1 before each download; checkDownloadFile acts
	 * only when neither is 1.
	 */
	private int m_downloadMusicStatu = 1;// -1:error, 0:complete
	private int m_downloadLyricStatu = 1;// -1:error, 0:complete

	private MusicContext m_currentMusicContext = null;

	/**
	 * Remembers the tapped song in m_currentMusicContext so that OnButtons2_OK_Click can open
	 * KMusic with it after either dialog path.
	 */
	OnListViewClick onDownloadMusicClick = new OnListViewClick() {
		public boolean OnListViewItemClick(Object item, int type) {
			MusicContext mc = (MusicContext) item;
			m_currentMusicContext = mc;

			if (checkMusicExist(mc) == false) {
				showDownloadDialog();
				downloadMusicAndLyric(mc);
			} else {
				showMusicOpDialog("您已经下载过这首歌了，您要进行什么操作？");
			}
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Flash.openActivities.add(this);
		// Window features must be requested before setContentView, hence this order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.findmusicresult);
		m_usercontext = UserContext.buildContextByPreferences(this);

		// "where" is both the search text sent to the server and the page title; "type" picks the
		// search, defaulting to 0.
		m_where = getIntent().getStringExtra("where");
		m_type = getIntent().getIntExtra("type", 0);
		initView();
		setListener();
		setData();

	}

	/**
	 * Runs on the UI thread via m_Handler. obj is the raw response string, or null when m_type was
	 * neither 10 nor 11; a null or malformed body throws inside the try and is printed.
	 */
	protected void onGetListComplete(Object obj) {
		m_loadMoreView.setVisibility(View.GONE);
		String strResult = (String) obj;
		// The adapter is created on the first result only, so later pages append to the same
		// adapter instead of replacing it.
		if (m_listview.getAdapter() == null) {
			m_mlAdapter = new MusicListAdapter(this);
			m_listview.setAdapter(m_mlAdapter);
			m_mlAdapter.setOnListViewClick(onDownloadMusicClick);
		}

		try {
			JSONObject jsonObject = new JSONObject(strResult);
			JSONArray jsonObjs = jsonObject.getJSONArray("musiclist");

			// An empty page ends paging and returns early, skipping notifyDataSetChanged and the
			// empty view; which message shows depends on whether earlier pages added any songs.
			if (jsonObjs.length() == 0) {
				m_loadAllComplete = true;
				if (m_mlAdapter.getCount() == 0)
					UIUtil.showMessageDialog(getApplicationContext(),
							getLayoutInflater(), R.string.not_find_musicdata,
							Toast.LENGTH_SHORT);
				else
					UIUtil.showMessageDialog(getApplicationContext(),
							getLayoutInflater(), R.string.not_more_data,
							Toast.LENGTH_SHORT);
				return;
			}

			for (int i = 0; i < jsonObjs.length(); i++) {
				// getInt and getString throw on a missing key, which ends the loop in the catch
				// below; songs added before that entry stay in the adapter.
				JSONObject musicObj = (JSONObject) jsonObjs.opt(i);
				int musicid = musicObj.getInt("musicid");
				String musicname = musicObj.getString("musicname");
				String singername = musicObj.getString("singername");
				MusicContext mc = new MusicContext();
				mc.id = musicid;
				mc.author = singername;
				mc.title = musicname;
				m_mlAdapter.addData(mc);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// the failed page is asked for again on the next scroll to the end
			m_currentPage--;
		}
		m_mlAdapter.notifyDataSetChanged();

		// Reached only when at least one entry was parsed or parsing failed, so an empty result
		// after an error still shows the not-found view.
		if (m_mlAdapter.getCount() == 0)
			UIUtil.setEmptyView(this, m_listview, R.string.empty_notfound);
	}

	private void initView() {
		m_btnBack = (ImageView) findViewById(R.id.findmusic_btnback);
		m_listview = (ListView) findViewById(R.id.findmusic_list);
		m_tvTitle = (TextView) findViewById(R.id.findmusic_title);

		// The footer is added here, before any adapter is set, and hidden until a further page is
		// requested.
		m_loadMoreView = getLayoutInflater().inflate(R.layout.loadingview, null);
		m_listview.addFooterView(this.m_loadMoreView);
		m_loadMoreView.setVisibility(View.GONE);
	}

	private void setListener() {
		m_listview.setOnScrollListener(this);
		m_btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void setData() {
		setMusicData();
		m_tvTitle.setText(m_where);
	}

	/**
	 * m_currentPage is read when the thread runs; if m_type matches neither search constant,
	 * jsonString stays null and null is posted.
	 */
	private void setMusicData() {
		new Thread(new Runnable() {
			public void run() {
				String[] keys = new String[2];
				String[] vals = new String[2];
				String jsonString = null;
				if (m_type == SelectMusic.FIND_BY_TITLE) {
					// get music data
					keys[0] = "musicname";
					keys[1] = "pageid";
					vals[0] = m_where;
					vals[1] = String.valueOf(m_currentPage);
					jsonString = NetUtil
							.getJSONStringByParams(
									"http://203.0.113.10/kcity/web/get_music_by_title.php",
									keys, vals);

				} else if (m_type == SelectMusic.FIND_BY_SINGER) {
					// get singer data
					keys[0] = "singername";
					keys[1] = "pageid";
					vals[0] = m_where;
					vals[1] = String.valueOf(m_currentPage);
					jsonString = NetUtil.getJSONStringByParams(
							"http://203.0.113.10/kcity/web/get_music_by_singer.php", keys,
							vals);
				}
				// The message is sent from the worker thread; handling happens on the handler's
				// thread.
				Message msg = m_Handler.obtainMessage();
				msg.what = GET_MUSIC_COMPLETE;
				msg.obj = jsonString;
				m_Handler.sendMessage(msg);
			}

		}).start();
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: with rows 12 to 20 on screen, firstVisibleItem 12 and visibleItemCount 9 give
		// 20.
		m_visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The ListView's adapter wraps the footer, so with 20 songs the count is 21 and this index
		// 20 is the footer row.
		int itemsLastIndex = m_listview.getAdapter().getCount() - 1; // 数据集最后一项的索引
		// A new page is asked for only when scrolling has stopped, the footer row is on screen,
		// paging is not finished and no page is already loading.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& m_visibleLastIndex == itemsLastIndex && !m_loadAllComplete
				&& m_loadMoreView.getVisibility() != View.VISIBLE) {
			System.out.println("load more data");
			m_loadMoreView.setVisibility(View.VISIBLE);// 完全可见 状态
			// The page number is advanced before the fetch, so pages go 0, 1, 2…; the footer shows
			// while a page loads, and no other page is asked for until it has come.
			m_currentPage++;
			setMusicData();
		}

	}

	private boolean checkMusicExist(MusicContext mc) {
		if (mc == null)
			return false;
		return mc.checkMusicExist();
	}

	private void downloadMusicAndLyric(final MusicContext mc) {
		// Statuses go back to pending before either thread starts, and the old error path is
		// cleared so a past failure's file is not deleted on this download's completion.
		m_downloadMusicStatu = 1;
		m_downloadLyricStatu = 1;
		m_errorFilePath = "";

		new Thread(new Runnable() {
			public void run() {
				// 下载计数器
				{
					String[] keys = new String[2];
					String[] vals = new String[2];
					keys[0] = "musicid";
					keys[1] = "userid";
					vals[0] = String.valueOf(mc.id);
					vals[1] = String.valueOf(m_usercontext.userid);
					NetUtil.getJSONStringByParams(
							"http://203.0.113.10/kcity/web/set_download_incr.php", keys, vals);
				}

				String remotePath = mc.getMusicDownloadPath();
				String storagePath = mc.getMusicPath();
				NetUtil.DownloadFile(remotePath, storagePath,
						DOWNLOAD_MUSIC_READ, DOWNLOAD_MUSIC_COMPLETE,
						m_Handler);

			}
		}).start();

		// The lyric download runs in its own thread, in parallel with the music one.
		new Thread(new Runnable() {
			public void run() {
				String remotePath = mc.getLyricDownloadPath();
				String storagePath = mc.getLyricPath();
				NetUtil.DownloadFile(remotePath, storagePath,
						DOWNLOAD_LYRIC_READ, DOWNLOAD_LYRIC_COMPLETE, m_Handler);
			}
		}).start();
	}

	private void showDownloadDialog() {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_download, null);
		m_ProgressBar = (ProgressBar) layout.findViewById(R.id.downloadprogress);
		m_ProgressBar.setProgress(0);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(null);

		OnCancelListener cancelListener = new OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				// Only sets the static NetUtil.cancelDownload flag; the reaction to it comes back,
				// if at all, through m_Handler.
				NetUtil.cancelDownload = true;

			}
		};
		builder.setOnCancelListener(cancelListener);
		m_Dialog = builder.create();

		m_Dialog.show();
		// The custom layout is put into the dialog's window after show(), replacing the builder's
		// default content.
		Window window = m_Dialog.getWindow();
		window.setContentView(layout);
	}

	private String m_errorFilePath = "";

	protected void onErrorNetInvalid(String filePath) {
		System.out.println("onErrorNetInvalid = " + filePath);
		// A lyric failure records only its status; a music failure also keeps its path so
		// checkDownloadFile can delete it and its paired lyric.
		if (filePath.endsWith("krc")) {
			m_downloadLyricStatu = -1;
			UIUtil.showMessageDialog(this, getLayoutInflater(),
					R.string.error_download_net_lyric_error, Toast.LENGTH_SHORT);
		} else {
			UIUtil.showMessageDialog(this, getLayoutInflater(),
					R.string.error_download_net_music_error, Toast.LENGTH_SHORT);
			m_downloadMusicStatu = -1;
			m_errorFilePath = filePath;
		}

		checkDownloadFile();
	}

	protected void onErrorWirte(String filePath) {

		if (filePath.endsWith("krc")) {
			m_downloadLyricStatu = -1;
			UIUtil.showMessageDialog(this, getLayoutInflater(),
					R.string.error_download_write_lryic_error,
					Toast.LENGTH_SHORT);
		} else {
			m_downloadMusicStatu = -1;
			m_errorFilePath = filePath;
			UIUtil.showMessageDialog(this, getLayoutInflater(),
					R.string.error_download_write_music_error,
					Toast.LENGTH_SHORT);
		}

		checkDownloadFile();
	}

	private void checkDownloadFile() {
		if (m_downloadLyricStatu == 1 || m_downloadMusicStatu == 1)
			return;

		// On a music failure the paired path is derived by string replacement, e.g.
		// "/sd/Kmusic/a.mp3" becomes "/sd/Lyric/a.krc"; replace changes every occurrence in the
		// path, not only the suffix.
		if (m_downloadMusicStatu != 0) {
			String pairedFilePath = "";
			if (m_errorFilePath.endsWith("krc")) {
				pairedFilePath = m_errorFilePath.replace("krc", "mp3").replace("Lyric",
						"Kmusic");
			} else if (m_errorFilePath.endsWith("mp3")) {
				pairedFilePath = m_errorFilePath.replace("mp3", "krc").replace("Kmusic",
						"Lyric");
			}
			System.out.println("del " + m_errorFilePath + "------" + pairedFilePath);
			StorageUitl.removeFile(m_errorFilePath);
			StorageUitl.removeFile(pairedFilePath);
		}

		// Only the music status decides the offer to sing, so a failed lyric alone still shows the
		// dialog.
		if (m_downloadMusicStatu == 0)
			showMusicOpDialog("歌曲下载完成，您要进行什么操作？");

		// Closed only after both downloads have finished or failed.
		m_Dialog.dismiss();
	}

	private FlatDialogView m_fdvMusicOp = null;

	/**
	 * One dialog view is created on first use and reused, with its text replaced on each call.
	 */
	private void showMusicOpDialog(String desc) {
		if (m_fdvMusicOp == null)
			m_fdvMusicOp = new FlatDialogView(this, R.style.notitledialog,
					R.layout.dialog_flatview);
		m_fdvMusicOp.setContentText(desc);
		m_fdvMusicOp.show();
		m_fdvMusicOp.SetButtonsText("演唱", "下次", null);
		// Two-button mode: its OK opens KMusic with the current song and its cancel does nothing.
		m_fdvMusicOp.setButtonsType(FlatDialogView.BUTTON_TYPE_2);
		m_fdvMusicOp.setButtonsListener(this);
	}

	public void OnButtons1_OK_Click(String lastTextInput) {

	}

	public void OnButtons2_OK_Click() {
		if (this.m_currentMusicContext != null) {

			Intent intent = new Intent(getApplicationContext(), KMusic.class);
			Bundle bundle = new Bundle();
			// The song travels as a Parcelable keyed by KMusic's class name.
			bundle.putParcelable(KMusic.class.getName(),
					m_currentMusicContext);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		}
	}

	public void OnButtons2_CANCEL_Click() {

	}

	public void OnButtons3_OK_Click() {

	}

	public void OnButtons3_NEUTRAL_Click() {

	}

	public void OnButtons3_CANCEL_Click() {

	}

	/**
	 * Cancel closes the progress dialog at once and removes both the reported file and its pair,
	 * e.g. "/sd/Lyric/a.krc" also removes "/sd/Kmusic/a.mp3".
	 */
	protected void onErrorCancelDownload(String filePath) {
		m_Dialog.dismiss();
		String pairedFilePath = "";
		if (filePath.endsWith("krc")) {
			pairedFilePath = filePath.replace("krc", "mp3").replace("Lyric", "Kmusic");
		} else if (filePath.endsWith("mp3")) {
			pairedFilePath = filePath.replace("mp3", "krc").replace("Kmusic", "Lyric");
		}
		StorageUitl.removeFile(filePath);
		StorageUitl.removeFile(pairedFilePath);
		UIUtil.showMessageDialog(this, getLayoutInflater(),
				R.string.error_download_cancel, Toast.LENGTH_SHORT);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With the download dialog showing, the back key here only logs the cancel flag;
			// handling then goes on in the superclass.
			if (m_Dialog != null && m_Dialog.isShowing()) {
				System.out.println("NetUtil.cancelDownload="
						+ NetUtil.cancelDownload);
			}

		}

		return super.onKeyDown(keyCode, event);
	}
}
