/*
 * Opens the market screen for Leo and checks its fetched Nifty text and the date line beneath it,
 * both of which follow from today's date.
 */
package com.jalvovik.astro;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;
import com.jalvovik.util.JalvovikUtil;
import java.util.Calendar;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MarketActivityTest extends StubServerTest {

	@Test
	public void predictionAndItsDateLineShow() {
		Intent intent = new Intent().putExtra("Zodiac", "Leo").putExtra("ZType", "DAILY");
		MarketActivity a = Robolectric.buildActivity(MarketActivity.class, intent).setup().get();
		TextView desc = a.findViewById(R.id.desc1);
		waitFor(() -> desc.getText().toString().contains("Nifty "));
		// stubs/data/nifty.txt: the day of the year picks one of its four lines
		String[] lines = { "Nifty opens firm; banks and IT lead, profit booking after lunch.",
				"Nifty stays range bound; metals gain while pharma lags.",
				"Nifty dips in the morning and recovers by the close on auto stocks.",
				"Nifty gains on strong buying in energy and FMCG." };
		Calendar c = Calendar.getInstance();
		// For example, day of year 45 gives 45 % 4 = 1, which selects the range-bound line.
		assertEquals("Nifty Today\n\n" + lines[c.get(Calendar.DAY_OF_YEAR) % 4], desc.getText().toString().trim());
		// DAY_OF_WEEK runs from 1 to 7 starting on Sunday, so subtracting 1 gives 0 to 6; MONTH is
		// already 0-based and is passed unchanged.
		assertEquals(JalvovikUtil.getDay(c.get(Calendar.DAY_OF_WEEK) - 1) + ", " + c.get(Calendar.DAY_OF_MONTH) + " "
				+ JalvovikUtil.getMonth(c.get(Calendar.MONTH)), ((TextView) a.findViewById(R.id.tlastupdate)).getText().toString());
	}
}
