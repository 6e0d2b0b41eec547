/*
 * Robolectric tests that drive the profile, avatar-upload and gallery screens against the
 * in-process StubServers, seeding and reading its Store under the Store's lock. Each test logs a
 * user in, starts a screen, clicks its views, then takes the next started intent and launches the
 * following screen by hand. Camera, gallery and crop apps are simulated by answer, which writes a
 * sample picture to the Uri the screen asked for and returns RESULT_OK. Uploads finish on other
 * threads, so tests poll with waitFor before comparing the bytes the server stored, read through
 * served.
 */
package com.dalrotro.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.dalrotro.AppTestCase;
import com.dalrotro.config.Preferences;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.util.StorageUitl;
import com.dalrotro.views.PhotoPreviewDialogView;

import stubhost.MediaStoreProvider;
import stubserver.Store;
import stubserver.StubServers;

public class ProfileTest extends AppTestCase {

	/** A logged-in user, with the card folders the app's earlier screens leave behind. */
	private static Store.User logIn(String account) {
		// Both folders are made up front because tests here write into them directly, for example
		// by copying a picture into getMyGalleryPath.
		StorageUitl.createMusicStorageDirectory();
		StorageUitl.createGalleryStorageDirectory();
		Store.User u = MessagesTest.logIn(account, "老" + account);
		// Sex "0" makes the profile open with radio0 checked, which the first test asserts before
		// switching to radio1, saved as "1".
		Preferences.Set(RuntimeEnvironment.getApplication(), "sex", "0");
		return u;
	}

	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() takes the activity through create, start and resume, so its views exist and
		// respond to clicks when it is returned.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static ModifyUserInfo profile() {
		// Only the action is set, which matches the intent the settings button sends, as the first
		// test checks.
		return start(ModifyUserInfo.class, new Intent("com.dalrotro.activities.UserInfo"));
	}

	/** What the camera, gallery or crop app does with the output Uri it was given: writes the picture there. */
	private static void answer(Activity screen, Intent request, Uri output, String picture) throws Exception {
		// The picture is read relative to the working directory, from the same stubs/server/data
		// files the upload assertions compare against.
		byte[] bytes = Files.readAllBytes(new File("stubs/server/data", picture).toPath());
		// A file Uri is written through its path. Any other scheme goes through the
		// ContentResolver, which needs a provider registered for it, such as the "media" one set
		// up in galleryAddsACameraPhoto.
		if (output.getScheme().equals("file"))
			Files.write(new File(output.getPath()).toPath(), bytes);
		else
			try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
				out.write(bytes);
			}
		// The result carries null data, so the screen has to read the picture from the Uri it
		// passed out. The file is written first so that it exists when the result arrives.
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
	}

	private static byte[] served(String path) {
		Store s = StubServers.state();
		// The server threads share this Store, so the map is read under its lock. The result is
		// null when nothing was stored under that path, which makes assertArrayEquals fail.
		synchronized (s) {
			return s.files.get(path);
		}
	}

	@Test
	public void settingsButtonOpensProfileThatSavesNicknameAndSex() {
		Store.User me = logIn("pf_nick");
		SelfHome home = start(SelfHome.class, new Intent(RuntimeEnvironment.getApplication(), SelfHome.class));
		home.findViewById(R.id.messagebg).performClick();
		Dialog center = ShadowDialog.getLatestDialog();
		// Only ACTION_DOWN is sent, so the setting button must act on the press itself. The dialog
		// closing is checked next.
		center.findViewById(R.id.message_btn_setting).dispatchTouchEvent(
				MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertFalse(center.isShowing());
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals("com.dalrotro.activities.UserInfo", opened.getAction());
		// The action is resolved through the package manager to prove the manifest maps it to
		// ModifyUserInfo.
		assertEquals(ModifyUserInfo.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(opened, 0).activityInfo.name);

		ModifyUserInfo profile = start(ModifyUserInfo.class, opened);
		EditText nick = profile.findViewById(R.id.textUserName);
		assertEquals("老pf_nick", nick.getText().toString());
		assertTrue(((RadioButton) profile.findViewById(R.id.radio0)).isChecked());
		nick.setText("新昵称");
		((RadioButton) profile.findViewById(R.id.radio1)).setChecked(true);
		profile.findViewById(R.id.usermodify_btn_save).performClick();
		// The screen finishes at once, but the server save runs asynchronously, so the nickname
		// preference is polled.
		assertTrue(profile.isFinishing());
		waitFor(() -> Preferences.Get(RuntimeEnvironment.getApplication(), "nickname").equals("新昵称"));
		assertEquals("1", Preferences.Get(RuntimeEnvironment.getApplication(), "sex"));
		// me is the Store's own User object, so the server's update is visible here without a
		// reload.
		assertEquals("新昵称", me.nickname);
		assertEquals("1", me.sex);
	}

	@Test
	public void logoutClearsTheSavedUser() {
		logIn("pf_out");
		ModifyUserInfo profile = profile();
		profile.findViewById(R.id.usermodify_btn_logout).performClick();
		assertTrue(profile.isFinishing());
		// Logout must blank all four saved keys, each of which reads back as an empty string.
		for (String key : new String[] { "account", "password", "userid", "nickname" })
			assertEquals("", Preferences.Get(RuntimeEnvironment.getApplication(), key));
	}

	@Test
	public void avatarFromAPickedPhotoIsUploaded() throws Exception {
		Store.User me = logIn("pf_avatar");
		// The controller is kept so the profile can be stopped while the upload screen is in
		// front, then restarted to reload the avatar.
		ActivityController<ModifyUserInfo> back = Robolectric.buildActivity(ModifyUserInfo.class, new Intent("com.dalrotro.activities.UserInfo")).setup();
		ModifyUserInfo profile = back.get();
		profile.findViewById(R.id.usermodify_avatar).performClick();
		back.pause().stop();
		Intent opened = shadowOf(profile).getNextStartedActivity();
		assertEquals("com.dalrotro.activities.UploadPhoto", opened.getAction());
		// Type 1 selects the mode whose title is asserted just below, as opposed to type 0, which
		// the gallery test uses.
		assertEquals(1, opened.getIntExtra("type", -1));
		UploadPhoto upload = start(UploadPhoto.class, opened);
		assertEquals("上传头像", ((TextView) upload.findViewById(R.id.gallery_title)).getText().toString());

		upload.findViewById(R.id.gallery_add_btn_gallery3d).performClick();
		Intent pick = shadowOf(upload).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The gallery pick asks for crop aspect 200, while the slideshow crop asks for 480.
		assertEquals(200, pick.getIntExtra("aspectX", 0));
		answer(upload, pick, pick.getParcelableExtra("output"), "avatar/1.jpg");
		// The upload button becomes visible only after a picture has come back.
		assertEquals(View.VISIBLE, upload.findViewById(R.id.gallery_add_btn_upload).getVisibility());
		// a cached copy of the old avatar, which the upload drops so the screens fetch the new one
		File cached = new File(Environment.getExternalStorageDirectory(), ".KCity/cache_recommuser/" + me.userid + ".jpg");
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), new byte[] { 1 });

		upload.findViewById(R.id.gallery_add_btn_upload).performClick();
		waitFor(() -> upload.getString(R.string.uploadphoto_complete).equals(lastToast()));
		// The server stores the avatar as avatar/<userid>.jpg with the exact bytes picked.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/avatar/1.jpg").toPath()), served("avatar/" + me.userid + ".jpg"));
		assertFalse(cached.exists());

		// back on the profile, the new avatar is fetched and shown (a third of its 48 px: Image's sample size)
		back.restart().resume();
		ImageView avatar = profile.findViewById(R.id.usermodify_avatar);
		// 48 px with a sample size of 3 gives 16, so a width of 16 shows the newly fetched avatar
		// decoded through Image.
		waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 16);
	}

	@Test
	public void galleryAddsACameraPhoto() throws Exception {
		Store.User me = logIn("pf_cam");
		// The provider is registered under the authority "media" so that the capture's content Uri
		// can be written by answer.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ModifyUserInfo profile = profile();
		profile.findViewById(R.id.usermodify_btnGallery).performClick();
		ActivityController<UserGallery> gallery = Robolectric.buildActivity(UserGallery.class, shadowOf(profile).getNextStartedActivity()).setup();
		GridView grid = gallery.get().findViewById(R.id.gallery_photoedit);
		assertEquals(0, grid.getAdapter().getCount());
		gallery.get().findViewById(R.id.gallery_addphoto).performClick();
		Intent opened = shadowOf(gallery.get()).getNextStartedActivity();
		assertEquals("com.dalrotro.activities.UploadPhoto", opened.getAction());
		assertEquals(0, opened.getIntExtra("type", -1));
		UploadPhoto upload = start(UploadPhoto.class, opened);
		assertEquals("上传幻灯图片", ((TextView) upload.findViewById(R.id.gallery_title)).getText().toString());

		upload.findViewById(R.id.gallery_add_btn_cap).performClick();
		Intent cap = shadowOf(upload).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cap.getAction());
		// After the capture result, the screen immediately starts a crop on the captured file,
		// which the next started intent shows.
		answer(upload, cap, cap.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "gallery/default.jpg");
		Intent crop = shadowOf(upload).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop input is a file Uri. Its file name becomes part of the stored name checked
		// below.
		File photo = new File(crop.getData().getPath());
		assertTrue(photo.exists());
		assertEquals(480, crop.getIntExtra("aspectX", 0));
		answer(upload, crop, crop.getParcelableExtra("output"), "gallery/default.jpg");
		upload.findViewById(R.id.gallery_add_btn_upload).performClick();
		waitFor(() -> upload.getString(R.string.uploadphoto_complete).equals(lastToast()));
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/gallery/default.jpg").toPath()), served("gallery/" + me.userid + "_" + photo.getName()));

		// The grid refreshes only on resume, so pause and resume are needed before the count goes
		// from 0 to 1.
		gallery.pause().resume();
		assertEquals(1, grid.getAdapter().getCount());
	}

	@Test
	public void galleryPreviewsAndDeletesAPhoto() throws Exception {
		Store.User me = logIn("pf_del");
		// A local file and a server photo record with the same origname are seeded so the grid
		// shows one cell with a loadable picture.
		File local = new File(StorageUitl.getMyGalleryPath(), "123.jpg");
		Files.copy(new File("stubs/server/data/gallery/default.jpg").toPath(), local.toPath());
		Store s = StubServers.state();
		synchronized (s) {
			Store.Photo ph = new Store.Photo();
			ph.userid = me.userid;
			ph.origname = "123.jpg";
			ph.storedname = me.userid + "_123.jpg";
			s.photos.add(ph);
		}
		UserGallery gallery = start(UserGallery.class, new Intent("com.dalrotro.activities.UserGallery"));
		GridView grid = gallery.findViewById(R.id.gallery_photoedit);
		assertEquals(1, grid.getAdapter().getCount());
		// getView builds a new cell rather than returning the attached one, so the cell is built
		// again after the long click.
		View cell = grid.getAdapter().getView(0, null, grid);
		cell.findViewById(R.id.gallery_photo).performClick();
		Dialog preview = ShadowDialog.getLatestDialog();
		assertTrue(preview instanceof PhotoPreviewDialogView && preview.isShowing());
		assertTrue(((ImageView) preview.findViewById(R.id.photopreview_content)).getDrawable() != null);

		// A long click switches the grid into delete mode, which shows gallery_btn_del on freshly
		// built cells.
		cell.findViewById(R.id.gallery_photo).performLongClick();
		cell = grid.getAdapter().getView(0, null, grid);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.gallery_btn_del).getVisibility());
		cell.findViewById(R.id.gallery_btn_del).performClick();
		// The adapter drops the photo at once. Removal on the server happens later and is polled.
		assertEquals(0, grid.getAdapter().getCount());
		waitFor(() -> {
			synchronized (s) {
				return s.photos.stream().noneMatch(p -> p.userid == me.userid);
			}
		});
		// Deleting also removes the local copy from the gallery folder.
		assertFalse(local.exists());
	}
}
