/*
 * Starts the FetcherN service and checks what it leaves behind: the prediction or feed
 * notification, the stored title, the next alarm, the birthday alert and the boot path back to the
 * service. Notifications carry custom RemoteViews, so applied() inflates them to read their text
 * and image.
 */
package com.jalvovik.astroservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.jalvovik.astro.R;
import com.jalvovik.astro.StubServerTest;
import com.jalvovik.database.DataHelper;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

public class FetcherNTest extends StubServerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Starts FetcherN as the system does and runs the main looper until it has stopped itself. */
	private void runFetcher() {
		// This passes no flags and start id 1. The work ends on other threads, so the test waits
		// until the service stops itself.
		ServiceController<FetcherN> c = Robolectric.buildService(FetcherN.class).create().startCommand(0, 1);
		waitFor(() -> shadowOf(c.get()).isStoppedBySelf());
	}

	private View applied(Notification n) {
		// Inflates the notification's custom layout into a detached parent, so its views can be
		// found by id.
		return n.contentView.apply(app, new FrameLayout(app));
	}

	@Test
	public void registeredUserGetsDailyPredictionOnceAndNextRunIsScheduled() {
		// With a sign saved, the daily prediction is expected rather than the feed item.
		app.getSharedPreferences("AstroPref", 0).edit().putString("Zodiac", "Leo").commit();
		runFetcher();
		String title = "Your ideas shine today; take the lead in a group task." + " ...";
		// Notifications are looked up by id: R.string.alarm_service_started here and
		// R.string.planet_prompt for the birthday alert, so neither replaces the other.
		View v = applied(shadowOf(nm).getNotification(R.string.alarm_service_started));
		assertEquals(title, ((TextView) v.findViewById(R.id.ntitle)).getText().toString());
		assertEquals(title, app.getSharedPreferences("AstroPref", 0).getString("NotificationTitle", ""));

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// The next run is an elapsed-realtime wakeup alarm whose PendingIntent goes to
		// BootReceiver, which starts FetcherN again (see bootStartsFetcher).
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		assertEquals(BootReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// the same title is not posted again
		nm.cancelAll();
		// The notifications were cleared just before, so any counted below come from this second
		// run.
		runFetcher();
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void withoutSignTheFeedNotificationShowsWithItsThumbnail() {
		runFetcher();
		View v = applied(shadowOf(nm).getNotification(R.string.alarm_service_started));
		assertEquals("Nifty outlook for the coming week", ((TextView) v.findViewById(R.id.ntitle)).getText().toString());
		BitmapDrawable img = (BitmapDrawable) ((ImageView) v.findViewById(R.id.nimg)).getDrawable();
		// A drawable made from the default R.drawable.notifications icon records that resource id.
		// A thumbnail decoded from downloaded bytes does not, so a different id shows the
		// thumbnail was used.
		assertNotEquals(R.drawable.notifications, shadowOf(img).getCreatedFromResId());
	}

	@Test
	public void birthdayAlertAtTenNamesFriendsBornToday() {
		TimeZone saved = TimeZone.getDefault();
		try {
			// a zone where it is now 10:30 AM
			Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// Gives the minutes to add to UTC to reach 10:30 (630 min). The double modulo forces
			// the result into 0 to 1439, because % can be negative. For example, at 22:00 UTC, 630
			// − 1320 = −690, which becomes 750; the next step turns that back into −690, giving
			// GMT-11:30.
			int off = ((630 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE)) % 1440 + 1440) % 1440;
			// Keeps the offset between −11:59 and +12:00.
			if (off > 720)
				off -= 1440;
			TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", off < 0 ? "-" : "+",
					Math.abs(off) / 60, Math.abs(off) % 60)));
			DataHelper dh = new DataHelper(app);
			Date today = new Date();
			// Custom GMT zones have no daylight saving, so 24 h later is always tomorrow's date.
			Date tomorrow = new Date(today.getTime() + 24L * 3600 * 1000);
			SimpleDateFormat dd = new SimpleDateFormat("dd"), mm = new SimpleDateFormat("MM");
			// Two friends are born today and one tomorrow. Only today's two are expected in the
			// alert, each with the surname cut to an initial.
			dh.insert("100001", "Asha Verma", dd.format(today), mm.format(today), "1990");
			dh.insert("100002", "Rahul Mehta", dd.format(tomorrow), mm.format(tomorrow), null);
			dh.insert("100003", "Neha Kapoor", dd.format(today), mm.format(today), null);
			runFetcher();
			Notification n = shadowOf(nm).getNotification(R.string.planet_prompt);
			String text = "B'day alert: \nAsha V. & Neha K.\nClick 2 wish";
			assertEquals(text, n.tickerText.toString());
			assertEquals(text, ((TextView) applied(n).findViewById(R.id.ntitle)).getText().toString());
		} finally {
			// The default zone is JVM-wide, so it must be put back for later tests.
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void bootStartsFetcher() {
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(FetcherN.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		boolean registered = false;
		// Calling onReceive directly only shows what the receiver does. This query also checks
		// that the manifest registers it for BOOT_COMPLETED.
		for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(
				new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()), 0))
			registered |= r.activityInfo.name.equals(BootReceiver.class.getName());
		assertTrue(registered);
	}
}
