/*
 * Opens the vastu screen for Leo and checks the fetched tips in the first tab, then in the second
 * tab after switching.
 */
package com.jalvovik.astro;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;

public class VaastuActivityTest extends StubServerTest {

	@Test
	public void homeTipsFirstThenOfficeTab() {
		Intent intent = new Intent().putExtra("Zodiac", "Leo").putExtra("ZType", "DAILY");
		VaastuActivity a = Robolectric.buildActivity(VaastuActivity.class, intent).setup().get();
		TextView desc = a.findViewById(R.id.desc1);
		// The text arrives only after background work, so the test waits for it before comparing
		// it whole.
		waitFor(() -> desc.getText().toString().startsWith("Keep the north-east"));
		assertEquals("Keep the north-east corner of the home clean and open.\nPlace the kitchen in the south-east.\n"
				+ "Sleep with your head towards the south.", desc.getText().toString());
		((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// The second tab is expected to refill the same desc1 view.
		waitFor(() -> desc.getText().toString().startsWith("Sit facing"));
		assertEquals("Sit facing north or east at your desk.\nKeep the cash box in the south-west, opening north.",
				desc.getText().toString());
	}
}
