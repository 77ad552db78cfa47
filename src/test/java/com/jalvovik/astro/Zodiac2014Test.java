/*
 * Checks that the activity's first content child is a WebView that has loaded the details page for
 * com.gsbook2014.
 */
package com.jalvovik.astro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.robolectric.Robolectric;

public class Zodiac2014Test extends StubServerTest {

	@Test
	public void webViewLoadsTheStorePage() {
		Zodiac2014 a = Robolectric.buildActivity(Zodiac2014.class).setup().get();
		WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("details?id=com.gsbook2014"));
	}
}
