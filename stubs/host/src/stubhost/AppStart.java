// Stand-in for the phone: Robolectric hosts the app here. Starts the stand-in servers of stubs/server,
// launches Flash, lets it run into Main and prints what the screen shows, then the home feed: the rows of Main's
// three pages once the web stand-in has filled them.
package stubhost;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import com.dalrotro.activities.Flash;
import com.dalrotro.kmcclientrelease.R;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(AppStart.class);
		for (Failure f : r.getFailures())
			System.out.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Host.setUp();
		Activity screen = Robolectric.buildActivity(Flash.class).setup().get();
		show(screen);
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			// Robolectric's main looper runs only when idled here, whereas a device's runs by
			// itself, so work Flash posts, including starting the next screen, happens only after
			// this call.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			next = Shadows.shadowOf(screen).getNextStartedActivity();
		}
		System.out.println("Flash started: " + (next == null ? "nothing" : next.getAction()));
		if (next == null)
			return;
		next.setClassName(screen, screen.getPackageManager().resolveActivity(next, 0).activityInfo.name);
		Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// the middle page's head brings all three pages into the pager
		main.findViewById(R.id.text2).performClick();
		int[] heads = { R.id.text1, R.id.text2, R.id.text3 };
		int[] lists = { R.id.maincontentrecomm_gridview, R.id.maincontentheartthrob_gridview, R.id.bestmusic };
		for (int i = 0; i < 200 && !filled(main, lists); i++) {
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		show(main);
		for (int i = 0; i < lists.length; i++) {
			AdapterView<?> list = main.findViewById(lists[i]);
			System.out.println("-- " + ((TextView) main.findViewById(heads[i])).getText() + ": " + list.getAdapter().getCount());
			for (int j = 0; j < list.getAdapter().getCount(); j++)
				System.out.println("  " + texts(list.getAdapter().getView(j, null, list)));
		}
	}

	private static boolean filled(Activity a, int[] lists) {
		for (int id : lists) {
			AdapterView<?> list = a.findViewById(id);
			if (list == null || list.getAdapter() == null || list.getAdapter().getCount() == 0)
				return false;
		}
		return true;
	}

	private static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = texts(((ViewGroup) v).getChildAt(i));
				s += s.isEmpty() || t.isEmpty() ? t : " / " + t;
			}
		return s;
	}

	private static void show(Activity a) {
		System.out.println("== " + a.getClass().getSimpleName());
		dump(a.getWindow().getDecorView(), "");
	}

	private static void dump(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + ((TextView) v).getText());
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null)
			System.out.println(indent + "[list of " + ((AdapterView<?>) v).getAdapter().getCount() + "]");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
