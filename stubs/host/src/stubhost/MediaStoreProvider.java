// Stand-in for the phone's media provider (authority "media"): a device turns the file:// EXTRA_OUTPUT of a camera
// intent from an app targeting below SDK 30 into a content:// Uri through MediaStore.scanFile, and the camera writes
// the picture through that Uri into the file (written through Robolectric's ContentResolver output streams, which need
// no file descriptor). Register with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class MediaStoreProvider extends ContentProvider {
	private int scanned;

	@Override
	public boolean onCreate() {
		return true;
	}

	/** "scan_file": arg is the file's path; the answer holds its content Uri under Intent.EXTRA_STREAM. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method))
			return null;
		Uri uri = Uri.parse("content://media/external/images/media/" + ++scanned);
		shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(uri, () -> {
			try {
				return new FileOutputStream(arg);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, uri);
		return out;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		// Every Uri gets "image/jpeg" here, where the platform's media provider answers according
		// to the Uri.
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
