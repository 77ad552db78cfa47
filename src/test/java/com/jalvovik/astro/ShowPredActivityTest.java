/*
 * Checks the sign forecast screen: the daily text and title for a sign, the weekly text chosen
 * from the spinner with today's date line, a sign derived from a birth date picked in a dialog,
 * the no-data message when the fetch fails, and sharing the shown text. leo() builds the screen
 * for Leo at position 4, and text() reads a view's text.
 */
package com.jalvovik.astro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;
import com.jalvovik.util.JalvovikUtil;
import java.net.ServerSocket;
import java.util.Calendar;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ShowPredActivityTest extends StubServerTest {

	private static ShowPredActivity leo() {
		Intent intent = new Intent().putExtra("Zodiac", "Leo").putExtra("ZType", "DAILY").putExtra("position", 4);
		return Robolectric.buildActivity(ShowPredActivity.class, intent).setup().get();
	}

	private static String text(ShowPredActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void dailyForecastOfTheSignShows() {
		Intent intent = new Intent().putExtra("Zodiac", "Leo").putExtra("ZType", "DAILY").putExtra("position", 4);
		ShowPredActivity a = Robolectric.buildActivity(ShowPredActivity.class, intent).setup().get();
		TextView desc = a.findViewById(R.id.desc1);
		waitFor(() -> desc.getText().length() > 0);
		System.out.println("DESC " + desc.getText());
		assertEquals("Leo", ((TextView) a.findViewById(R.id.title1)).getText().toString());
		assertTrue(desc.getText().length() > 10);
	}

	@Test
	public void weeklyShowsTheWeeklyTextAndTodaysLine() {
		ShowPredActivity a = leo();
		// Waiting for the daily text first lets that fetch finish, so it cannot overwrite the
		// weekly text brought in by the spinner's choice.
		waitFor(() -> text(a, R.id.desc1).startsWith("Your ideas shine"));
		((Spinner) a.findViewById(R.id.spinner)).setSelection(1);
		waitFor(() -> text(a, R.id.desc1).equals("Creative work is noticed this week."));
		Calendar c = Calendar.getInstance();
		// The same date line as on the market screen: the 0-based weekday counted from Sunday, the
		// day of the month, and the 0-based month.
		assertEquals(JalvovikUtil.getDay(c.get(Calendar.DAY_OF_WEEK) - 1) + ", " + c.get(Calendar.DAY_OF_MONTH) + " "
				+ JalvovikUtil.getMonth(c.get(Calendar.MONTH)), text(a, R.id.tlastupdate));
	}

	@Test
	public void zodiacFromBirthDateShowsTheDerivedSignsProfile() {
		// Starting from Aries means that a title change to Leo can only come from the picked date.
		Intent intent = new Intent().putExtra("Zodiac", "Aries").putExtra("ZType", "DAILY").putExtra("position", 0);
		ShowPredActivity a = Robolectric.buildActivity(ShowPredActivity.class, intent).setup().get();
		waitFor(() -> text(a, R.id.desc1).length() > 0);
		((Spinner) a.findViewById(R.id.spinner)).setSelection(4);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// 5 August 1990 lies in Leo's range, so the title and description must switch to Leo's
		// profile.
		picker.updateDate(1990, Calendar.AUGUST, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> text(a, R.id.title1).equals("Leo"));
		assertEquals("Leonians are warm, generous and proud, and shine on any stage.", text(a, R.id.desc1));
	}

	@Test
	public void failedFetchShowsNoData() throws Exception {
		// The socket is closed on leaving the block, so the proxy port refuses connections and the
		// fetch fails.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", Integer.toString(s.getLocalPort()));
		}
		ShowPredActivity a = leo();
		waitFor(() -> text(a, R.id.desc1).length() > 0);
		assertEquals("No data. Please check Internet Connectivity", text(a, R.id.desc1));
	}

	@Test
	public void shareSendsTheShownText() {
		ShowPredActivity a = leo();
		waitFor(() -> text(a, R.id.desc1).length() > 0);
		a.findViewById(R.id.share).performClick();
		// Share starts a chooser that wraps the send intent in EXTRA_INTENT; the send intent's
		// text must include the description shown on screen.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(text(a, R.id.desc1)));
	}
}
