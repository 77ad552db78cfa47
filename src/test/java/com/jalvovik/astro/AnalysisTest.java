/*
 * Checks the relationship and mobile number screens end to end against the stub server: the field
 * checks and their toasts, the intent each screen starts, and the analysis ResultActivity shows
 * for it. The helpers fill both fields and tap go, then build the started ResultActivity and wait
 * for its text. One test holds the AsyncTask serial executor to show that a reply arriving while
 * ResultActivity is paused still reaches the screen after it resumes.
 */
package com.jalvovik.astro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.Test;
import java.util.concurrent.CountDownLatch;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AnalysisTest extends StubServerTest {

	/**
	 * Shared across tests, so each test copies it with new Intent(LAUNCH) before use.
	 */
	private static final Intent LAUNCH = new Intent().putExtra("Zodiac", "Leo").putExtra("ZType", "DAILY");

	private static void go(Activity a, String first, String second) {
		((EditText) a.findViewById(R.id.edit1)).setText(first);
		((EditText) a.findViewById(R.id.edit2)).setText(second);
		a.findViewById(R.id.r1go).performClick();
	}

	/** Starts ResultActivity with the intent the screen started and returns its desc1 text. */
	private static String result(Activity a) {
		// Takes the intent off the queue, and a test that only peeked first still leaves it for
		// this call.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
		ResultActivity r = Robolectric.buildActivity(ResultActivity.class, next).setup().get();
		TextView desc = r.findViewById(R.id.desc1);
		// desc1 counts as loaded once it starts with Analysis.
		waitFor(() -> desc.getText().toString().startsWith("Analysis"));
		return desc.getText().toString();
	}

	@Test
	public void bossEmployeeAnalysisShows() {
		RelationshipActivity a = Robolectric.buildActivity(RelationshipActivity.class, new Intent(LAUNCH)).setup().get();
		go(a, "Ram Lal", "Gita");
		// peek leaves the intent queued for result(a) below.
		Intent next = shadowOf(a).peekNextStartedActivity();
		assertEquals("Boss", next.getStringExtra("rela-type"));
		// The space in Ram Lal is dropped in the encoded name.
		assertEquals("RamLal", next.getStringExtra("rela-firstEncode"));
		// StubServer: letters of "RamLal"+"Gita" sum to 94 -> 13 -> 4, 4 % 3 = 1: the second boss-emp text
		assertTrue(result(a).contains("Ego clashes are likely; clear roles keep the peace."));
	}

	@Test
	public void analysisLoadsAfterLeavingTheScreenWhileItLoads() {
		// The gate task runs first on the serial executor, so the screen's request queues behind
		// it until countDown.
		CountDownLatch gate = new CountDownLatch(1);
		// holds the tasks' serial worker, so the request is still waiting when the screen pauses
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag that catching the exception cleared.
				Thread.currentThread().interrupt();
			}
		});
		Intent i = new Intent().putExtra("rela-type", "Boss").putExtra("rela-firstEncode", "RamLal").putExtra("rela-secondEncode", "Gita");
		ActivityController<ResultActivity> c = Robolectric.buildActivity(ResultActivity.class, i).setup().pause();
		// Released while the screen is paused, so the reply arrives before the screen is resumed.
		gate.countDown();
		c.resume();
		TextView desc = c.get().findViewById(R.id.desc1);
		waitFor(() -> desc.getText().toString().contains("Ego clashes are likely"));
	}

	@Test
	public void blankNamesGiveTheirToasts() {
		RelationshipActivity a = Robolectric.buildActivity(RelationshipActivity.class, new Intent(LAUNCH)).setup().get();
		go(a, "", "");
		// With both fields blank there is one combined toast, checked before the single-field
		// messages.
		assertEquals("Boss's Name & Employee's Name Should not be blank", ShadowToast.getTextOfLatestToast());
		go(a, "", "Gita");
		assertEquals("Boss's Name Should not be blank", ShadowToast.getTextOfLatestToast());
		go(a, "Ram", "");
		assertEquals("Employee's Name Should not be blank", ShadowToast.getTextOfLatestToast());
		// None of the three blank cases started a screen.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void mobileNumberAnalysisShows() {
		NumberActivity a = Robolectric.buildActivity(NumberActivity.class, new Intent(LAUNCH)).setup().get();
		go(a, "Ravi", "9876543210");
		// StubServer: "Ravi9876543210" sums to 95 -> 14 -> 5, 5 % 3 = 2: the third mobile-num text
		assertTrue(result(a).contains("An active number that brings many messages and quick news."));
	}

	@Test
	public void shortMobileNumberAndInputFilters() {
		NumberActivity a = Robolectric.buildActivity(NumberActivity.class, new Intent(LAUNCH)).setup().get();
		go(a, "Ravi", "98765");
		// Five digits fail the ten-character check before any screen starts.
		assertEquals("Mobile Number Should not be less than 10 characters", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		EditText name = a.findViewById(R.id.edit1), number = a.findViewById(R.id.edit2);
		// The fields drop a letter in the number and a digit in the name, as the unchanged texts
		// show.
		number.getText().append("a");
		name.getText().append("7");
		assertEquals("98765", number.getText().toString());
		assertEquals("Ravi", name.getText().toString());
	}
}
