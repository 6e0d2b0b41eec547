// Stand-in for the phone's side of the app's start: what a device of the app's age gives it (the manifest's
// permissions granted at install, a Wi-Fi connection, a card with free room, a media player and a microphone that keep
// real time) and the stand-in servers of stubs/server.
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

public class Host {

	public static void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		app.registerActivityLifecycleCallbacks(new StickyConnectivity(app));
		// a card with room (1 GB free), where Robolectric's has none, so that the app's caches keep their files
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 19, 1 << 18, 1 << 18);
		ShadowMediaPlayer.setMediaInfoProvider(new Phone.Mp3Lengths());
		ShadowAudioRecord.setSourceProvider(new Phone.Microphone());
		// URL.getContent() hands over the stream as Android's does (the JDK makes image sources of image/*)
		try {
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				@Override
				public Object getContent(URLConnection c) throws IOException {
					return c.getInputStream();
				}
			});
		} catch (Error alreadySetInThisJvm) {
		}
		stubserver.StubServers.start();
	}

	/**
	 * The sticky CONNECTIVITY_ACTION a device hands each receiver registered for it, posted to the main thread (Robolectric
	 * keeps none); served once per receiver after the creating screen's onCreate.
	 */
	private static class StickyConnectivity implements Application.ActivityLifecycleCallbacks {
		private final Application app;
		private final Set<BroadcastReceiver> served = Collections.newSetFromMap(new WeakHashMap<>());

		StickyConnectivity(Application app) {
			this.app = app;
		}

		@Override
		public void onActivityPostCreated(Activity activity, Bundle state) {
			for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
				if (w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION) && served.add(w.broadcastReceiver))
					new Handler(Looper.getMainLooper()).post(() -> w.broadcastReceiver.onReceive(w.context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
		}

		public void onActivityCreated(Activity a, Bundle b) {
		}

		public void onActivityStarted(Activity a) {
		}

		public void onActivityResumed(Activity a) {
		}

		public void onActivityPaused(Activity a) {
		}

		public void onActivityStopped(Activity a) {
		}

		public void onActivitySaveInstanceState(Activity a, Bundle b) {
		}

		public void onActivityDestroyed(Activity a) {
		}
	}
}
