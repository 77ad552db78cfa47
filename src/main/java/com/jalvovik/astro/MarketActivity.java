/*
 * Shows a market prediction fetched from a server, with its date and a share option. onCreate
 * starts a TickerDataTask on a fixed URL. The task fetches the text off the UI thread through
 * ProxyUrlUtil, and ProcessData passes the result to an AstroParser with this activity as its
 * CallBackXML target. setXMLResponse then splits the date from the text, fills both text views and
 * refreshes the share message. onPause cancels a running task and onResume restarts it from
 * mCommUrl; mdialog is shared by the task and onPause.
 */
package com.jalvovik.astro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jalvovik.ethreads.UserTask;
import com.jalvovik.interfaces.CallBackXML;
import com.jalvovik.messages.AstroBean;
import com.jalvovik.panel.SharePannel;
import com.jalvovik.parser.AstroParser;
import com.jalvovik.util.LogSnap;
import com.jalvovik.util.ProxyUrlUtil;
import com.jalvovik.util.ReportError;
import com.jalvovik.util.JalvovikUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class MarketActivity extends Activity implements CallBackXML {

	public static final String PREFS_NAME = "AstroPref";
	/**
	 * The fetch in progress, if any; onPause and onResume check its state to cancel it and start
	 * it again.
	 */
	private TickerDataTask mTickerDataTask = null;
	/**
	 * The URL of the last fetch started from onCreate, kept so onResume can repeat the same
	 * request after onPause cancelled it.
	 */
	private String mCommUrl = null;
	private TextView Zdesc = null;
	private TextView Zlupdate = null;
	/**
	 * Progress dialog created by each task in onPreExecute and dismissed either in onPostExecute
	 * or by onPause.
	 */
	private ProgressDialog mdialog;
	private AstroParser parseme = null;
	private int mYear;
	private int mMonth;
	private int mDay;
	private Button mShareButton;
	private SharePannel sharePannel;
	private String mZodiac;
	private String mZodiacType;
	/**
	 * Id passed to showDialog; onCreateDialog and onPrepareDialog both switch on it to build and
	 * refresh the date picker.
	 */
	static final int DATE_DIALOG_ID = 1;
	private TextView textTitle;
	private ImageButton mhomeButton;
	/**
	 * The extras this activity was started with, handed back unchanged when the home button
	 * returns to LandingActivity.
	 */
	private Bundle bundleSET;

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		AdView adView = (AdView) this.findViewById(R.id.ad1);
		adView.loadAd(new AdRequest.Builder().build());

	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Cancels the running fetch and closes its progress dialog so the dialog is not left
		// attached to a paused activity. onResume starts the fetch again.
		if (mTickerDataTask != null && mTickerDataTask.getStatus() != AsyncTask.Status.FINISHED) {
			mTickerDataTask.cancel(true);
		}
		try {

			if ((mdialog != null) && (mdialog.isShowing())) {
				mdialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.market);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.header);
		Bundle bundle = getIntent().getExtras();

		bundleSET = bundle;
		textTitle = (TextView) findViewById(R.id.textTitleRelation);
		mhomeButton = (ImageButton) findViewById(R.id.homeButton);

		mhomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


				Intent home = new Intent(MarketActivity.this,
						LandingActivity.class);
				// CLEAR_TOP reuses an existing LandingActivity in the task and removes the
				// activities above it, so repeated trips home do not stack copies.
				home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				home.putExtras(bundleSET);
				startActivity(home);
			}
		});

        mZodiac = bundle.getString("Zodiac");
		mZodiacType = bundle.getString("ZType");

		// Both values are reset together, so a bundle missing only one of them still gets a
		// consistent pair.
		if ((mZodiac == null) || (mZodiacType == null)) {
			mZodiac = "Taurus";
			mZodiacType = "DAILY";
		}


		// The date picker starts on today's date; mMonth is zero-based, as Calendar returns it.
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		Zdesc = (TextView) findViewById(R.id.desc1);
		Zlupdate = (TextView) findViewById(R.id.tlastupdate);
		setTitle("Nifty Predictions");
		textTitle.setText("Nifty Predictions");
		JalvovikUtil.initNavButton(this, JalvovikUtil.button3);

		String CommUrl = "http://astro.example/getastrodetails.php?type=sensex";
		// The assignment inside the call stores the URL in mCommUrl so onResume can reuse it.
		mTickerDataTask = (TickerDataTask) new TickerDataTask()
				.execute(mCommUrl = CommUrl);

		sharePannel = new SharePannel(this);
		mShareButton = (Button) findViewById(R.id.share);
		// At this point Zdesc has not been filled by the fetch yet; setXMLResponse sets the
		// message again once the text arrives.
		sharePannel.setMessage("Nifty Predictions",
				"Nifty Predictions : " + Zdesc.getText(), null);
		mShareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				show();
			}
		});
		// The banner gets a click handler only when apiLevel is above 8; otherwise it is hidden.
		if (AstroApp.apiLevel > 8) {
			((ImageView) findViewById(R.id.img_banner_zodiac_2014)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id=com.gsbook2014&referrer=utm_source%3DPublisher%26utm_medium%3DBanner%26utm_content%3DBook%2520App%25202014%26utm_campaign%3D2014%2520Zodiac%2520Horoscope")));
					} catch (ActivityNotFoundException e) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("https://play.google.com/store/apps/details?id=com.gsbook2014&referrer=utm_source%3DPublisher%26utm_medium%3DBanner%26utm_content%3DBook%2520App%25202014%26utm_campaign%3D2014%2520Zodiac%2520Horoscope")));
					}
				}
			});
		} else
			((ImageView) findViewById(R.id.img_banner_zodiac_2014))
					.setVisibility(View.GONE);
	}

	protected void onResume() {
		super.onResume();
		// Only a task that onPause cancelled is restarted; a finished or still-running task is
		// left alone.
		if (mTickerDataTask != null && mTickerDataTask.isCancelled())
			mTickerDataTask = (TickerDataTask) new TickerDataTask().execute(mCommUrl);

		JalvovikUtil.initNavButton(this, JalvovikUtil.button3);
		JalvovikUtil.button3.setImageResource(R.drawable.mrkt);

	}

	private void ProcessData(String data) {
		// Results shorter than 10 characters, including the null returned on any fetch error,
		// count as no data. Longer text goes to the parser, which reports back through
		// setXMLResponse or setXMLResponseError.
		if ((data != null) && (data.length() >= 10)) {
			parseme = new AstroParser(data, this);

		} else {
			Zdesc.setText("No data. Please check Internet Connectivity");
		}
	}

	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		/**
		 * Builds a request URL from the selected label, matched without regard to case, and the
		 * current mZodiac. Selecting "Zodiac" opens the date picker instead. In every case it then
		 * updates the title and starts a new fetch.
		 */
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			String CommUrl = "";

			if (parent.getItemAtPosition(pos).toString()
					.equalsIgnoreCase("DAILY")) {
				CommUrl = "http://astro.example/getastrospeaks.php" + "?key=" + mZodiac + "&type="
						+ "DAILY";
			} else

			if (parent.getItemAtPosition(pos).toString()
					.equalsIgnoreCase("WEEKLY")) {

				CommUrl = "http://astro.example/getastrospeaks.php" + "?key=" + mZodiac + "&type="
						+ "WEEKLY";
			} else

			if (parent.getItemAtPosition(pos).toString()
					.equalsIgnoreCase("MONTHLY")) {

				CommUrl = "http://astro.example/getastrospeaks.php" + "?key=" + mZodiac + "&type="
						+ "MONTHLY";
			} else

			if (parent.getItemAtPosition(pos).toString()
					.equalsIgnoreCase("YEARLY")) {

				CommUrl = "http://astro.example/getastrospeaks.php" + "?key=" + mZodiac + "&type="
						+ "YEARLY";
			} else

			if (parent.getItemAtPosition(pos).toString()
					.equalsIgnoreCase("Zodiac")) {
				showDialog(DATE_DIALOG_ID);
			}

			setTitle(" " + mZodiac + " :"
					+ parent.getItemAtPosition(pos).toString());
			mTickerDataTask = (TickerDataTask) new TickerDataTask()
					.execute(CommUrl);

		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}

	}

	/**
	 * Its callbacks run in order: onPreExecute shows the progress dialog, doInBackground fetches
	 * the text, and onPostExecute closes the dialog and passes the text on.
	 */
	private class TickerDataTask extends UserTask<String, Void, String> {

		@Override
		public void onPreExecute() {
			mdialog = new ProgressDialog(MarketActivity.this);
			mdialog.setMessage("Please wait while loading...");
			mdialog.setIndeterminate(true);
			mdialog.setCancelable(true);
			mdialog.show();
		}

		/**
		 * Every exception is reported and swallowed, so the caller sees only a null result, which
		 * ProcessData turns into the connectivity message.
		 */
		public String doInBackground(String... params) {
			URL dataUrl = null;
			String url = params[0];
			String retStr = null;

			try {
				dataUrl = new URL(url);

				ProxyUrlUtil pU = new ProxyUrlUtil();
				retStr = pU.getProxyXML(dataUrl, MarketActivity.this);

			} catch (MalformedURLException e) {
				e.printStackTrace();
				ReportError.OnErr("CommAct Url", e.getMessage(), e.getClass()
						.toString());
			} catch (IOException e) {
				e.printStackTrace();
				ReportError.OnErr("CommAct IO", e.getMessage(), e.getClass()
						.toString());
			} catch (Exception e) {
				e.printStackTrace();
				ReportError.OnErr("CommAct", e.getMessage(), e.getClass()
						.toString());
			}

			return retStr;
		}

		public void onPostExecute(String data) {

			mdialog.dismiss();

			FlurryAgent.onPageView();
			ProcessData(data);
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, mDateSetListener, mYear,
					mMonth, mDay);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;
		}
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplay();

		}
	};

	/**
	 * Shows the chosen date in an alert. mMonth is zero-based, so it is raised by one only to
	 * format it and lowered again afterwards. For example, March is stored as 2, shown as "03" and
	 * left as 2.
	 */
	private void updateDisplay() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Reset...");
		mMonth++;
		String mM = Integer.toString(mMonth);
		if (mMonth < 10) {
			mM = "0" + mM;
		}
		// Restores the zero-based month so the next onPrepareDialog call does not move the picker
		// forward a month.
		mMonth--;
		alertDialog.setMessage("mDay : " + mDay + " - mMonth : " + mM
				+ " -  mYear : " + mYear);

		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		alertDialog.setIcon(R.drawable.icon);
		alertDialog.show();

	}

	/**
	 * Receives the parsed data on the UI thread and shows the prediction
	 * text and its date.
	 * 
	 * @param bean
	 *            the parsed beans, with the AstroBean as the first element
	 */
	@SuppressWarnings("deprecation")
	public void setXMLResponse(Vector<Object> bean) {

		int temp = 0;
		String Day = null;

		if (parseme != null) {

			// The parser has finished and delivered its result, so the reference is dropped.
			parseme = null;
		}

		// Only the first element is read, and it must be an AstroBean or the cast throws.
		AstroBean astroBean = (AstroBean) bean.elementAt(0);
		try {
			AdView adView = (AdView) this.findViewById(R.id.ad1);
			adView.loadAd(new AdRequest.Builder().build());

		} catch (Exception e) {
			Toast.makeText(MarketActivity.this, "Error to Document",
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

		Date c = new Date();
		@SuppressWarnings("unused")
		int Month = c.getMonth();
		@SuppressWarnings("unused")
		int Date = c.getDate();
		@SuppressWarnings("unused")
		int DayofWeek = c.getDay();
		// getC holds the date and the prediction in one string, split apart at the first colon
		// below.
		StringBuffer sbf = new StringBuffer(astroBean.getC());
		StringBuffer allDate = new StringBuffer();
		String MonthofYear;
		int i, mMonth, mDate;
		// The text before the first ':' is the date; the rest is the prediction
		boolean flag = true;
		// Only the first colon splits the text: for "A:B:C", allDate becomes "A" and sbf keeps
		// "B:C". If there is no colon at all, allDate stays empty.
		for (i = 0; i < sbf.length(); i++) {
			if (sbf.charAt(i) == ':') {
				if (flag) {
					allDate.append(sbf.subSequence(0, i));
					// Steps past the colon so that delete removes it along with the date text
					// before it.
					i++;
					sbf.delete(0, i);
					i = 0;
					flag = false;
				}

			}

		}
		// The date part must match day-month-year with dashes. Any text that fails to parse, such
		// as an empty allDate, falls back to today's month, day of month and weekday taken from c.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
			Date dateObj = sdf.parse(allDate.toString());
			mMonth = dateObj.getMonth();
			mDate = dateObj.getDate();
			temp = dateObj.getDay();
		} catch (ParseException e) {
			mMonth = c.getMonth();
			mDate = c.getDate();
			temp = c.getDay();
		}
		// Date.getMonth is zero-based and Date.getDay counts from Sunday as 0; these values are
		// passed to JalvovikUtil as they are.
		MonthofYear = JalvovikUtil.getMonth(mMonth);
		LogSnap.d("ShowPred", Integer.toString(temp));
		Day = JalvovikUtil.getDay(temp);

		Zdesc.setText(Html.fromHtml("<h3>" + "Nifty Today" + "</h3>"
				+ "<normal>" + sbf.toString() + "<br></normal>"));
		Zlupdate.setText(Day + ", " + Integer.toString(mDate) + " " + MonthofYear);
		// Refreshed here so sharing sends the loaded prediction rather than the text Zdesc held
		// when onCreate ran.
		sharePannel.setMessage("Nifty Predictions",
				"Nifty Predictions : " + Zdesc.getText(), null);
	}

	/**
	 * Called on the UI thread when the data could not be parsed; shows the
	 * error message.
	 * 
	 * @param e
	 *            the exception that occurred
	 * @param errorMessage
	 *            the message to show
	 */
	public void setXMLResponseError(Exception e, String errorMessage) {
		// Cleared on failure as well as on success, so every parser result ends with no parser
		// held.
		parseme = null;

		Toast.makeText(MarketActivity.this, errorMessage, Toast.LENGTH_SHORT)
				.show();

		e.printStackTrace();
	}

	private void show() {

		sharePannel.show();

	}

}
