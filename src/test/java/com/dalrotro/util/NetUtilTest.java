/*
 * Checks that NetUtil.DownloadFile names the local target path in its final message when a
 * download is cancelled or fails. The handler overrides sendMessageAtTime, through which Handler's
 * send methods pass, so it sees each message without queuing it and keeps only the last what and
 * obj. Because the fields are read right after the call, the tests rely on DownloadFile returning
 * only after its last message.
 */
package com.dalrotro.util;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalrotro.AppTestCase;

public class NetUtilTest extends AppTestCase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Overwritten by every message, so after a download these hold its final report.
	 */
	private int m_what;
	private Object m_obj;

	/** Sees each message on the downloading thread; cancels at the first progress report when asked. */
	private Handler handler(final boolean cancel) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				if (msg.what == 1 && cancel)
					NetUtil.cancelDownload = true;
				m_what = msg.what;
				m_obj = msg.obj;
				// Reports the message as queued without queuing it.
				return true;
			}
		};
	}

	private void download(String url, String path, boolean cancel) {
		NetUtil.DownloadFile(url, path, 1, 2, handler(cancel));
	}

	@Test
	public void cancelReportsTheLocalPath() throws Exception {
		String path = tmp.getRoot() + "/Kmusic/1001_晴天小调_阿木.mp3";
		// The cancel comes at the first progress report, so the final message is the cancel code
		// instead of a success.
		download("http://203.0.113.11:10000/aichang_media/01/1001.mp3", path, true);
		assertEquals(IGlobalDef.ERROR_DONWLOAD_CANCEL, m_what);
		assertEquals(path, m_obj);
	}

	@Test
	public void failuresReportTheLocalPath() throws Exception {
		String path = tmp.getRoot() + "/Lyric/9999_x_y.krc";
		download("http://203.0.113.11:10000/aichang_lyric/99/9999.krc", path, false);
		assertEquals(IGlobalDef.ERROR_DONWLOAD_NET_INVALID, m_what);
		assertEquals(path, m_obj);

		// newFile creates a plain file, and the path then treats it as a directory, so 1001.mp3
		// cannot be created there and the write error is expected.
		path = tmp.newFile("plain").getPath() + "/1001.mp3";
		download("http://203.0.113.11:10000/aichang_media/01/1001.mp3", path, false);
		assertEquals(IGlobalDef.ERROR_DONWLOAD_WRITEERROR, m_what);
		assertEquals(path, m_obj);
	}
}
