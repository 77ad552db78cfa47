/*
 * Wires the six-button nav bar that the screens include, so that each button starts its feature
 * screen with the current screen's extras. It also maps month and weekday numbers to names. The
 * static button fields hold the views of the screen that last called initNavButton, so each screen
 * needs that call on resume, as LandingActivity makes it.
 */
package com.jalvovik.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.jalvovik.astro.BdayHomeActivity;
import com.jalvovik.astro.MarketActivity;
import com.jalvovik.astro.NumberActivity;
import com.jalvovik.astro.R;
import com.jalvovik.astro.RadioActivity;
import com.jalvovik.astro.RelationshipActivity;
import com.jalvovik.astro.VaastuActivity;

/**
 * The nav bar shared by the screens (layout navbar) and the date names they show.
 */
public class JalvovikUtil {
	/** The nav bar of the screen on top; initNavButton binds them again on every screen. */
	public static ImageButton button1;
	public static ImageButton button2;
	public static ImageButton button3;
	public static ImageButton button4;
	public static ImageButton button5;
	public static ImageButton button6;

	private static final String[] mMonths = { "January", "February", "March", "April", "May",
			"June", "July", "August", "September", "October", "November", "December" };
	private static final String[] mDays = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

	/**
	 * Binds all six buttons to the activity's nav bar. Callers pass the static field, which
	 * may still be unbound or belong to another screen, so it is not used.
	 */
	public static void initNavButton(Activity activity, ImageButton button) {
		// Each layout calling this must contain all six ids, because a missing one leaves bind
		// with a null view.
		button1 = bind(activity, R.id.button1, VaastuActivity.class);
		button2 = bind(activity, R.id.button2, RadioActivity.class);
		button3 = bind(activity, R.id.button3, MarketActivity.class);
		button4 = bind(activity, R.id.button4, RelationshipActivity.class);
		button5 = bind(activity, R.id.button5, NumberActivity.class);
		button6 = bind(activity, R.id.button6, BdayHomeActivity.class);
	}

	private static ImageButton bind(final Activity activity, int id, final Class<?> target) {
		ImageButton b = (ImageButton) activity.findViewById(id);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes the screen's extras on; without any, the landing defaults.
				Bundle extras = activity.getIntent().getExtras();
				if (extras == null) {
					extras = new Bundle();
					extras.putString("Zodiac", "Taurus");
					extras.putString("ZType", "DAILY");
					extras.putInt("position", 0);
				}
				Intent intent = new Intent(activity, target);
				// With CLEAR_TOP, if the target already sits lower in the task, the screens above
				// it are closed and it comes forward instead of a second copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtras(extras);
				activity.startActivity(intent);
			}
		});
		return b;
	}

	/** Gives a nav button its own icon. */
	public static void setImageResource(ImageButton button) {
		// Ids other than the six nav ids leave the icon unchanged.
		int id = button.getId();
		if (id == R.id.button1)
			button.setImageResource(R.drawable.vaastu);
		else if (id == R.id.button2)
			button.setImageResource(R.drawable.fm);
		else if (id == R.id.button3)
			button.setImageResource(R.drawable.mrkt);
		else if (id == R.id.button4)
			button.setImageResource(R.drawable.relationship);
		else if (id == R.id.button5)
			button.setImageResource(R.drawable.number);
		else if (id == R.id.button6)
			button.setImageResource(R.drawable.bday);
	}

	/** Month name for Date.getMonth()'s 0 to 11. */
	public static String getMonth(int month) {
		// Outside 0 to 11 this throws ArrayIndexOutOfBoundsException, and getDay does the same
		// outside 0 to 6.
		return mMonths[month];
	}

	/** Short weekday for Date.getDay()'s 0 (Sunday) to 6. */
	public static String getDay(int day) {
		return mDays[day];
	}
}
