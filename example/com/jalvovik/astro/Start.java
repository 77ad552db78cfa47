/*
 * Runs the app's launch path under Robolectric against the stub server and reports the second
 * screen. launch holds the whole sequence and keeps the server running for its length, and dump
 * walks the shown screen's view tree.
 */
package com.jalvovik.astro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.jalvovik.stub.StubServer;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the host's part of a launcher tap. Run with  mvn -B -Pstart test
 * Starts the stub server on a free localhost port, points the HTTP proxy setting at it,
 * starts the MAIN/LAUNCHER activity, runs the main looper until it starts the next screen,
 * starts that screen and prints which activity shows and its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launch() throws Exception {
		StubServer server = StubServer.start(0);
		// ProxyUrlUtil reads these through android.net.Proxy, so every request the app makes goes
		// to the stub. They stay set after the run.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", Integer.toString(server.port()));
		try {
			Application app = RuntimeEnvironment.getApplication();
			Intent launcher = new Intent(Intent.ACTION_MAIN)
					.addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(app.getPackageName());
			// The first match is taken. With no launcher activity in the manifest, get(0) throws
			// and the run ends before any screen starts.
			List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
			String name = found.get(0).activityInfo.name;
			launcher.setClassName(app.getPackageName(), name)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			Activity first = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher)
					.setup().visible().get();
			System.out.println("Started " + name);

			Intent next = null;
			// Runs at most 1000 rounds of a 10 ms sleep plus a looper idle, so it waits about ten
			// seconds or more before giving up. The sleep lets background threads finish, and the
			// idle runs what they posted.
			for (int i = 0; i < 1000 && next == null; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
				// getNextStartedActivity takes the intent off the queue, so each started screen is
				// seen once.
				next = shadowOf(first).getNextStartedActivity();
			}
			if (next == null) {
				System.out.println("No next screen was started.");
				return;
			}
			String nextName = next.getComponent().getClassName();
			Activity shown = Robolectric.buildActivity(Class.forName(nextName).asSubclass(Activity.class), next)
					.setup().visible().get();
			// Runs work the screen posted while it was being set up, so texts set that way show in
			// the dump.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Showing " + nextName);
			dump(shown.getWindow().getDecorView(), "  ");
		} finally {
			server.stop();
		}
	}

	/**
	 * An invisible view hides its whole subtree. The indent is passed unchanged, so the output is
	 * a flat list in tree order.
	 */
	private static void dump(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + v.getClass().getSimpleName() + " \"" + ((TextView) v).getText() + "\"");
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				dump(g.getChildAt(i), indent);
			}
		}
	}
}
