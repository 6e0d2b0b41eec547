package com.dalrotro;

import static org.junit.Assert.fail;

import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.dalrotro.kmcclientrelease.R;

import stubhost.Host;

/** Starts the stand-in servers once per test JVM and runs the main looper while a test waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@Before
	public void setUpHost() throws Exception {
		Host.setUp();
	}

	/** The text of the newest toast: a plain one, or the app's own toast_message view (UIUtil.showMessageDialog). */
	public static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null)
			return null;
		if (toast.getView() == null)
			return ShadowToast.getTextOfLatestToast();
		return ((TextView) toast.getView().findViewById(R.id.toast_messagecontent)).getText().toString();
	}

	/** How many live threads run a runnable that owner's method declares. */
	public static long threadsOf(Class<?> owner, String method) {
		return Thread.getAllStackTraces().entrySet().stream().filter(e -> e.getKey().isAlive()
				&& Arrays.stream(e.getValue()).anyMatch(f -> declaredIn(owner, f.getClassName(), method))).count();
	}

	private static boolean declaredIn(Class<?> owner, String className, String method) {
		try {
			Method m = className.startsWith(owner.getName() + "$")
					? Class.forName(className, false, owner.getClassLoader()).getEnclosingMethod() : null;
			return m != null && m.getName().equals(method);
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
