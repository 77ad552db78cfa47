/*
 * Builds the home screen: each sign tile opens ShowPredActivity for that sign, the banner opens
 * Zodiac2014, and the nav bar is bound again on every resume. onCreate first strips the one-time
 * message flags from its own intent and fills in default sign extras, because the tile listeners
 * and the nav bar copy this intent's extras into the screens they open. At most one dialog shows,
 * and the welcome message wins over the upgrade offer.
 */
package com.jalvovik.astro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.jalvovik.util.JalvovikUtil;

/**
 * The hub: the twelve signs open their daily forecast, the nav bar opens the feature screens,
 * and the banner opens the 2014 book page.
 */
public class LandingActivity extends Activity {
	/** Same order and spelling as ShowPredActivity's mNames, so the index is its position. */
	private static final String[] mNames = {
			"Aries", "Taurus", "Gemini", "Cancer",
			"Leo", "Virgo", "Libra", "Scorpio",
			"Sagittarius", "Capricorn", "Aquarius", "Pisces"
		};
	/**
	 * Index i here must match mNames[i], because a tile's position extra is that index.
	 */
	private static final int[] mSignIds = {
			R.id.sign_aries, R.id.sign_taurus, R.id.sign_gemini, R.id.sign_cancer,
			R.id.sign_leo, R.id.sign_virgo, R.id.sign_libra, R.id.sign_scorpio,
			R.id.sign_sagittarius, R.id.sign_capricorn, R.id.sign_aquarius, R.id.sign_pisces
		};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landing);

		// The message flags are taken off the intent so they are not passed on to the screens
		// opened from here, nor shown again when those screens come back home.
		Intent in = getIntent();
		boolean displayMsg = in.getBooleanExtra("DisplayMsg", false);
		boolean upgradeMsg = in.getBooleanExtra("UpgradeMsg", false);
		in.removeExtra("DisplayMsg");
		in.removeExtra("UpgradeMsg");
		// Started without a sign (first run, the notification): the defaults the other screens
		// use, so every screen opened from here gets extras.
		if (in.getStringExtra("Zodiac") == null) {
			in.putExtra("Zodiac", "Taurus");
			in.putExtra("ZType", "DAILY");
			in.putExtra("position", 0);
		}

		for (int i = 0; i < mSignIds.length; i++) {
			final int pos = i;
			findViewById(mSignIds[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(LandingActivity.this, ShowPredActivity.class);
					// The copy works because onCreate guarantees a Zodiac extra, so getExtras is
					// never null here. The three puts that follow then override the copied sign.
					// Example: tapping the fifth tile sends Zodiac Leo, ZType DAILY, position 4.
					intent.putExtras(getIntent().getExtras());
					intent.putExtra("Zodiac", mNames[pos]);
					intent.putExtra("ZType", "DAILY");
					intent.putExtra("position", pos);
					startActivity(intent);
				}
			});
		}

		ImageView banner = (ImageView) findViewById(R.id.img_banner_zodiac_2014);
		// On API level 8 or lower the banner is hidden instead of opening Zodiac2014.
		if (AstroApp.apiLevel > 8) {
			banner.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(LandingActivity.this, Zodiac2014.class));
				}
			});
		}
		else
			banner.setVisibility(View.GONE);

		// The flags were read into locals before they were removed, so they still decide here; the
		// removal only keeps them from travelling on.
		if (displayMsg)
			new AlertDialog.Builder(this)
				.setTitle("Welcome back!")
				.setMessage("Good to see you again. Tap your sign for today's forecast.")
				.setPositiveButton("OK", null)
				.show();
		else if (upgradeMsg)
			new AlertDialog.Builder(this)
				.setTitle("Upgrade")
				.setMessage("A new version of " + getString(R.string.app_name) + " is available. Upgrade now?")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						openStorePage();
					}
				})
				.setNegativeButton("Later", null)
				.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding on each resume points JalvovikUtil's static buttons back at this screen after
		// another screen bound them. The button argument is not used.
		JalvovikUtil.initNavButton(this, JalvovikUtil.button1);
	}

	/** The app's own store page: the store app first, the web page when there is none. */
	private void openStorePage() {
		// If the web link also has no handler, the second startActivity throws out of the dialog
		// click.
		try {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + getPackageName())));
		}
		catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
		}
	}
}
