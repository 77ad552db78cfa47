/*
 * Checks the landing screen's navigation. A sign opens its forecast; the nav button, and the
 * feature screen's home and nav buttons, open their targets with CLEAR_TOP and the sign extras
 * passed on; the banner opens the book page; and the DisplayMsg extra shows a welcome dialog. When
 * a view starts no activity, click returns null, and the next assertion then fails with a
 * NullPointerException.
 */
package com.jalvovik.astro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LandingActivityTest extends StubServerTest {

	/** Clicks the view and returns the intent it started. */
	private static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call sees the
		// next one started.
		return shadowOf(a).getNextStartedActivity();
	}

	private static Intent leo() {
		return new Intent().putExtra("Zodiac", "Leo").putExtra("ZType", "DAILY").putExtra("position", 4);
	}

	/** The intent opens cls with CLEAR_TOP and the Leo extras passed on. */
	private static void assertNav(Intent in, Class<?> cls) {
		assertEquals(cls.getName(), in.getComponent().getClassName());
		// Only the CLEAR_TOP bit is tested, so other flags may also be set.
		assertTrue((in.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals("Leo", in.getStringExtra("Zodiac"));
		assertEquals(4, in.getIntExtra("position", -1));
	}

	@Test
	public void signOpensItsForecast() {
		LandingActivity a = Robolectric.buildActivity(LandingActivity.class).setup().get();
		// Scorpio is index 7 counting from Aries, which is what the position extra carries.
		Intent in = click(a, R.id.sign_scorpio);
		assertEquals(ShowPredActivity.class.getName(), in.getComponent().getClassName());
		assertEquals("Scorpio", in.getStringExtra("Zodiac"));
		assertEquals("DAILY", in.getStringExtra("ZType"));
		assertEquals(7, in.getIntExtra("position", -1));
		// All twelve signs lie whole within the window's width.
		int width = a.getWindow().getDecorView().getWidth();
		for (int id : new int[] { R.id.sign_aries, R.id.sign_taurus, R.id.sign_gemini, R.id.sign_cancer, R.id.sign_leo,
				R.id.sign_virgo, R.id.sign_libra, R.id.sign_scorpio, R.id.sign_sagittarius, R.id.sign_capricorn,
				R.id.sign_aquarius, R.id.sign_pisces }) {
			View sign = a.findViewById(id);
			int[] at = new int[2];
			sign.getLocationInWindow(at);
			assertTrue(at[0] + "+" + sign.getWidth() + " > " + width, at[0] >= 0 && at[0] + sign.getWidth() <= width);
		}
	}

	@Test
	public void navButtonOpensItsScreenWithExtras() {
		LandingActivity a = Robolectric.buildActivity(LandingActivity.class, leo()).setup().get();
		assertNav(click(a, R.id.button3), MarketActivity.class);
	}

	@Test
	public void bannerOpensBookPage() {
		LandingActivity a = Robolectric.buildActivity(LandingActivity.class).setup().get();
		assertEquals(Zodiac2014.class.getName(), click(a, R.id.img_banner_zodiac_2014).getComponent().getClassName());
	}

	@Test
	public void displayMsgShowsWelcomeBack() {
		Robolectric.buildActivity(LandingActivity.class, new Intent().putExtra("DisplayMsg", true)).setup();
		assertEquals("Welcome back!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void featureScreenHomeAndNavPassExtrasOn() {
		MarketActivity a = Robolectric.buildActivity(MarketActivity.class, leo()).setup().get();
		TextView desc = a.findViewById(R.id.desc1);
		// Waiting for the text lets the screen's fetch finish before the buttons are clicked.
		waitFor(() -> desc.getText().length() > 0);
		assertNav(click(a, R.id.homeButton), LandingActivity.class);
		assertNav(click(a, R.id.button1), VaastuActivity.class);
	}
}
