/*
 * Seeds the "AstroPref" preferences, launches the splash activity and checks which screen it
 * starts next, with which extras, and what it writes back. launch() waits for the splash's
 * background thread to start that screen, then returns its intent.
 */
package com.jalvovik.astro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SplashActivityTest extends StubServerTest {
	/**
	 * Milliseconds in a day (24 × 3600 × 1000), used to backdate the stored times.
	 */
	private static final long DAY = 86400000L;

	private SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE. Robolectric gives each test fresh preferences, so keys a test
		// does not seed are absent.
		return RuntimeEnvironment.getApplication().getSharedPreferences("AstroPref", 0);
	}

	/** Starts the splash like the launcher and waits for the screen its thread opens. */
	private Intent launch() {
		SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Peeking leaves the intent queued, so getNextStartedActivity below can still take it.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void firstRunOpensLandingAndStoresFirstTimeFalse() {
		Intent next = launch();
		assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
		// The default of true makes this pass only if false was actually stored.
		assertFalse(prefs().getBoolean("FirstTime", true));
		// One launch counted once, so the upgrade message comes from the 6th launch.
		assertEquals(1, prefs().getLong("TimesAccessed", 0));
	}

	@Test
	public void notRegisteredFourDaysAfterInstallOpensSignup() {
		prefs().edit().putBoolean("FirstTime", false)
				.putLong("iTime", System.currentTimeMillis() - 4 * DAY).commit();
		assertEquals(SignupActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void noActiveNetworkShowsToast() {
		Context c = RuntimeEnvironment.getApplication();
		// The splash is expected to treat a null active network as offline.
		shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(SplashActivity.class).setup();
		waitFor(() -> "No Network Connection!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void registeredUserGetsWelcomeBackThenUpgradeMessage() {
		long now = System.currentTimeMillis();
		// Installed 30 days ago and last seen 4 days ago, so the welcome-back extra is expected.
		prefs().edit().putBoolean("FirstTime", false).putBoolean("Registered", true)
				.putLong("iTime", now - 30 * DAY).putLong("LastTime", now - 4 * DAY).commit();
		assertTrue(launch().getBooleanExtra("DisplayMsg", false));
		// Back the same day after the 5th launch.
		prefs().edit().putLong("TimesAccessed", 5).commit();
		assertTrue(launch().getBooleanExtra("UpgradeMsg", false));
	}
}
