/*
 * Shows a paged list of the user's friends' birthdays. onCreate shows a progress dialog and posts
 * a task that restores a Facebook session. With a valid session, showList either reuses records
 * stored within the last hour or fetches friends on a background thread, replaces the database
 * rows and reloads them into the static holdList. continueOnCreate gives the adapter the first ten
 * rows, and each time the user stops scrolling at the end the window grows by ten rows. Selecting
 * a row opens a prediction screen with that friend's image and id; the back and home keys go to
 * other screens carrying the same bundle.
 */
package com.jalvovik.astro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jalvovik.adapter.FbBdayListAdapter;
import com.jalvovik.database.DataHelper;
import com.jalvovik.ethreads.ImageDownloader;
import com.jalvovik.messages.BdayBean;
import com.jalvovik.util.ImageCache;
import com.jalvovik.util.LogSnap;
import com.jalvovik.util.JalvovikUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list reports its selection and scroll events to this screen. The KeyListener methods below
 * do nothing and return false or 0.
 */
public class BdayListActivity extends Activity implements
		AdapterView.OnItemSelectedListener, AbsListView.OnScrollListener,KeyListener {

	/**
	 * Passed to the Facebook constructor in both load methods.
	 */
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

	private ListView mPredictList;
	/**
	 * Set by onScroll; paging runs only while this is above zero.
	 */
	private int currentVisibleItemCount = 0;
	private FbBdayListAdapter madaptor;
	private int mStart = 1;
	/**
	 * continueOnCreate rebuilds the row window only while this is false, and onStart resets it to
	 * false.
	 */
	private boolean firstLoad = false;

	private ProgressDialog mdialog;
	public static int LAST_RECORD_ID = 0;
	public static int TOTAL_RECORDS = -1;
	private Handler mHandler;
	private ImageButton mhomeButton;
	/**
	 * Index of the last row in the window. continueOnCreate sets it to 9 and isScrollCompleted
	 * raises it.
	 */
	private int counter;
	/**
	 * While true, showList may start a fetch. It is set to false right after a fetch thread
	 * starts, and set back to true by onStart and by the load methods.
	 */
	private boolean once=true;
	private SharedPreferences settings;
	/**
	 * Requested by authorize when no valid session is restored.
	 */
	private static final String[] PERMISSIONS = { "user_about_me", "friends_about_me", 
		"user_birthday", "friends_birthday", "user_likes", "friends_likes", 
		"user_relationships" , "friends_relationships" , "user_relationship_details", "user_status", "friends_status", "read_stream", "offline_access", "publish_stream", "publish_actions" };
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	// This screen's session listeners, taken out of the static registry when it is destroyed.
	private final SampleAuthListener mAuthListener = new SampleAuthListener();
	private final SampleLogoutListener mLogoutListener = new SampleLogoutListener();

	private Bundle bundleSET;

	/**
	 * The rows handed to the adapter, cleared and refilled from holdList on each rebuild.
	 */
	private ArrayList<BdayBean> ts=new ArrayList<BdayBean>();
	/**
	 * Static, so the records outlive this screen for as long as the process lives. Both paging and
	 * showList's reuse path read from it.
	 */
	public static ArrayList<BdayBean> holdList=null;

	/**
	 * Captured so the anonymous runnables in the load methods can pass this screen to the Facebook
	 * calls.
	 */
	private Context mContext = this;
	private Activity mActivity = this;

	private ImageCache mImageCache;
	private TextView textTitle;

	/**
	 * Preferences file that holds the "facebookupdate" timestamp read by showList.
	 */
	private String PREFS_NAME = "FACEBOOKUPDATE";

	@Override
	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		AdView adView = (AdView) this.findViewById(R.id.ad1);
		adView.loadAd(new AdRequest.Builder().build());

		// Resetting both flags lets the next showList fetch again and the next continueOnCreate
		// rebuild the window.
		firstLoad=false;
		once=true;
	}
	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SessionEvents.removeAuthListener(mAuthListener);
		SessionEvents.removeLogoutListener(mLogoutListener);
	}

	/**
	 * Creates the cache lazily, so both setImageCache calls give the adapter the same instance.
	 */
	private ImageCache getImageCache() {
		if (mImageCache == null) {
			mImageCache = new ImageCache(this);
			mImageCache.setDeco(false);
		}
		return mImageCache;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Dismissing here means a dialog is not left showing while the screen is away; errors from
		// dismiss are only printed.
		try {
			if (mdialog != null && mdialog.isShowing()) {
				mdialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		LogSnap.i("In BdayListActivity......", "In BdayListActivity......");
		setContentView(R.layout.birthdaylist);
		this.getWindow()
		.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);

		textTitle = (TextView) this.findViewById(R.id.textTitleRelation);
		textTitle.setText("Birthday List");



		AdView adView = (AdView) this.findViewById(R.id.ad1);
		adView.loadAd(new AdRequest.Builder().build());
		adView.setVisibility(View.VISIBLE);

		// The dialog stays up until continueOnCreate, showFetchError or the JSON error branch
		// dismisses it.
		mdialog = new ProgressDialog(this);
		mdialog.setMessage("Please wait while loading...");
		mdialog.setIndeterminate(true);
		mdialog.setCancelable(true);
		mdialog.show();

		mPredictList = (ListView) findViewById(R.id.playlists);

		JalvovikUtil.initNavButton(this, JalvovikUtil.button6);
		JalvovikUtil.button6.setImageResource(R.drawable.bday);

		LAST_RECORD_ID = 0;


		this.bundleSET = getIntent().getExtras();
		// Without extras, a default bundle (Taurus, DAILY, position 0) is built so that every
		// later putExtras call has a bundle to pass.
		if (bundleSET == null) {
			this.bundleSET = new Bundle();
			this.bundleSET.putString("Zodiac", "Taurus");
			this.bundleSET.putString("ZType", "DAILY");
			this.bundleSET.putInt("position", 0);
			LogSnap.i("Bundle FB List", "NULL");
		}


		mhomeButton = (ImageButton) findViewById(R.id.homeButton);
		mhomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(BdayListActivity.this,
						LandingActivity.class);

				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtras(BdayListActivity.this.bundleSET);
				startActivity(intent);
			}
		});

		// Made here on the main thread, so every runnable posted to it runs on the main thread. It
		// must exist before facebookLoadhandlar posts to it.
		mHandler = new Handler();

		madaptor = new FbBdayListAdapter(this);
		mPredictList.setOnItemSelectedListener(this);
		mPredictList.setOnScrollListener(this);

		mPredictList.setFocusable(true);
		mPredictList.setClickable(true);

		madaptor.setImageCache(getImageCache());

		madaptor.notifyDataSetChanged();

		// The session work is posted, not run inline, so it runs on the main thread after onCreate
		// returns.
		facebookLoadhandlar();

	}

	/**
	 * Runs when a row becomes selected, not on a click. The row's image is sent as a one-item
	 * bitmap list, with icon2 used when the adapter has no image, and the row's thumbnail value is
	 * sent as fbFriendId.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {

		Intent intent = new Intent(this, BdayPredictionActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtras(this.bundleSET);
		ArrayList<Bitmap> bm = new ArrayList<Bitmap>();

		Bitmap img = madaptor.getImage(position);
		if (img == null) {
			img = BitmapFactory.decodeResource(getResources(),
					R.drawable.icon2);

		}
		bm.add(img);
		intent.putParcelableArrayListExtra("bitmap", bm);
		intent.putExtra("fbFriendId",
				madaptor.getItem(position)
				.getThumbnail());
		startActivity(intent);

	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void onScroll(AbsListView listView, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Only records the count; paging is decided when scrolling stops.
		this.currentVisibleItemCount = visibleItemCount;

	}

	@Override
	public void onScrollStateChanged(AbsListView listView, int scrollState) {
		isScrollCompleted(scrollState);
	}

	/**
	 * Acts only when scrolling has gone idle with rows on screen, and posts the check to mHandler.
	 */
	private void isScrollCompleted(final int currentScrollState) {
		if (this.currentVisibleItemCount > 0
				&& currentScrollState == SCROLL_STATE_IDLE) {

			mHandler.post(new Runnable() {

				@Override
				public void run() {
					int first = mPredictList.getFirstVisiblePosition();
					int last = mPredictList.getLastVisiblePosition();
					LogSnap.i("first", " first : " + first);
					LogSnap.i("last", " last : " + last);
					LogSnap.i("counter", " counter : " + counter);
					/** check if the last view is visible or not */
					boolean end = (last == (counter-1) || last == (counter))? true
							: false;
					// first < last needs at least two rows visible. Because at most 50 records are
					// stored, holdList stops growing the window once counter reaches 49.
					if (first < last && end && counter < 50) {

						// counter is the index of the last row shown; once the stored records
						// reach counter + 1, there is nothing more to add.
						if(holdList.size()<=(counter+1))
						{
							Toast.makeText(BdayListActivity.this,"All facebook Birthday records displayed!", Toast.LENGTH_SHORT).show();	
						}

						else
						{
							Toast.makeText(BdayListActivity.this,"Fetching more friends birthdays ", Toast.LENGTH_SHORT).show();

							// The records are read again from the database on the main thread
							// before the window grows.
							holdList= new ArrayList<BdayBean>();
							holdList=DataHelper.CONNECTION.getAllRecords();


							// Remembered before counter changes, so the list is put back near the
							// old end of the window rather than at its top.
							int focus=counter-1;
							// Grows by 10 rows, or stops at the last stored row. With 25
							// records: 9 becomes 19, then 24.
							if(holdList.size() > (counter + 10))
							{
								counter=counter+10;
							}
							else
							{
								counter=holdList.size()-1;
							}

							ts.clear();

							// subList excludes its end index, so rows 0 to counter are shown.
							ts.addAll(holdList.subList(0,counter+1));
							madaptor.setImageCache(getImageCache());
							madaptor.setSourceIconified(ts);
							madaptor.notifyDataSetChanged();
							mPredictList.setSelection(focus);
						}

					}
				}
			});
		}
	}

	/**
	 * Only the first back press (repeat count 0) goes to ShowPredActivity. If putExtras throws,
	 * the bundle is replaced by the same defaults as in onCreate.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		boolean consumed = false;
		Intent intent;
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			intent = new Intent(this, ShowPredActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try{
				intent.putExtras(this.bundleSET);
			}
			catch(Exception e)
			{
				this.bundleSET = new Bundle();
				this.bundleSET.putString("Zodiac", "Taurus");
				this.bundleSET.putString("ZType", "DAILY");
				this.bundleSET.putInt("position", 0);
				intent.putExtras(this.bundleSET);
			}
			startActivity(intent);

			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}


	/**
	 * No-op KeyListener method.
	 */
	@Override
	public void clearMetaKeyState(View view, Editable content, int states) {

	}
	@Override
	public boolean onKeyDown(View view, Editable text, int keyCode,
			KeyEvent event) {
		return false;
	}
	@Override
	public boolean onKeyOther(View view, Editable text, KeyEvent event) {
		return false;
	}
	@Override
	public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
		return false;
	}
	@Override
	public int getInputType() {
		return 0;
	}

	/**
	 * Synchronized because it runs from the main thread and could also run from facebookLoad's
	 * background thread.
	 */
	public synchronized void showList() {



		settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		long rTime = settings.getLong("facebookupdate", 0);

		// A stored value of 0 means no fetch has been recorded. Otherwise a fetch at time t is
		// reused until t plus one hour; at t plus 30 minutes the stored records are shown without
		// a request.
		if(!(rTime == 0)){

			if ((rTime + (60*60*1000/* 60 minutes */)) >= System.currentTimeMillis()) {

				// After a restart of the process only the stored records are left.
				if (holdList == null)
					holdList = DataHelper.CONNECTION.getAllRecords();
				continueOnCreate();
				return;

			}
		}

		// Skips the fetch when one was already started and once has not been reset since.
		if(once)
		{
			LogSnap.i("You are in ", "showList");
			try{
				// The shared connection is closed and replaced. A failure to close is logged and
				// ignored.
				DataHelper.CONNECTION.close();
			}catch (Exception e) {
				LogSnap.i("Connection close ", "Error");
			}

			try{
				DataHelper.CONNECTION = new DataHelper(this.getApplicationContext());
				LogSnap.i("Database connection", "successful");
				final Bundle param= new Bundle();
				// Asks only for the birthday and name fields of each friend.
				param.putString("fields", "birthday,name");
				// This request blocks, so it runs on its own thread, and the parsing and list
				// updates are posted to mHandler to run on the main thread. A failed request
				// posts null.
				new Thread(new Runnable() {
				public void run() {
				String response = null;
				try {
					response=	mFacebook.request("me/friends", param);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String sampleText = response;
				mHandler.post(new Runnable() {

					@Override
					public void run() {

						if(sampleText != null)
						{


							LogSnap.d("response data: ", "" + sampleText);

							// Clears the downloader's shared bitmap table before new rows arrive.
							ImageDownloader.bitmapImage = new Hashtable<>();
							try {


								JSONObject obj = new JSONObject(sampleText);

								JSONArray data = obj.getJSONArray("data");
								String id = "";


								int count=0;
								// At most the first 50 friends are processed.
								if(data.length()>50)
								{
									count=50;
								}
								else
								{
									count=data.length();
								}

								LogSnap.i("BeforeDB", "...");
								// All stored rows are deleted before any insert, so the table ends
								// up holding only this response's records.
								DataHelper.CONNECTION.deleteAll();
								LogSnap.i("AfterDB", "...");
								for (int i = 0; i < count; i++) {

									LogSnap.i("AfterDB i : ", "" + i);

									// Entries missing a name, birthday or id are skipped and never
									// stored.
									if ((data.getJSONObject(i).has("name")) && (data.getJSONObject(i).has("birthday")) && (data.getJSONObject(i).has("id"))) {

										String name = data.getJSONObject(i).getString("name").toString();
										String birthday = data.getJSONObject(i).getString("birthday").toString();
										String id_1 = data.getJSONObject(i).getString("id").toString();
										// The birthday is split by character positions. For
										// "04/27/1990" the insert gets 27, 04 and 1990; for
										// "04/27" it gets 27, 04 and null. Any length under 7
										// takes the no-year branch.
										if(birthday.length()==5)
										{
											DataHelper.CONNECTION.insert(id_1, name, birthday.substring(3,5), birthday.substring(0,2), null);
										}
										else if(birthday.length() < 7)
										{
											DataHelper.CONNECTION.insert(id_1, name, birthday.substring(3,5), birthday.substring(0,2), null);
										}
										else
										{

											DataHelper.CONNECTION.insert(id_1, name, birthday.substring(3,5), birthday.substring(0,2), birthday.substring(6,birthday.length()));

										}

									}

									// The timestamp, reload and list display run once the loop
									// reaches the last of the count entries, whatever it holds.
									if (i == (count-1)) {
										if (id != null) {
											id = null;
										}

										SharedPreferences.Editor editor = settings.edit();
										editor.putLong("facebookupdate", System.currentTimeMillis());
										editor.commit();
										// The list is reloaded from the database, so holdList
										// holds exactly what was stored.
										holdList= new ArrayList<BdayBean>();
										holdList=DataHelper.CONNECTION.getAllRecords();
										continueOnCreate();

									}
								}

							} catch (JSONException e) {
								// On a parse error the dialog is closed without a toast, and the
								// list is left as it was.
								if (mdialog != null && mdialog.isShowing()) {
									mdialog.dismiss();
								}
							}
						}
						else
							showFetchError();
					}
				});
				}
				}).start();

			}
			catch (Exception e) {
				// Reached if the connection or the thread cannot be created; the user sees the
				// same error toast.
				e.printStackTrace();
				showFetchError();
			}
			once=false;
		}

	}

	/** The friends could not be fetched or stored: the dialog closes and the user is told. */
	private void showFetchError() {
		if (mdialog != null && mdialog.isShowing()) {
			mdialog.dismiss();
		}
		Toast.makeText(this, "No data. Please check Internet Connectivity", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Called once records are ready. When firstLoad is true or holdList is null, it only refreshes
	 * the adapter and closes the dialog.
	 */
	public void continueOnCreate(){

		// counter starts at 9 so the first scroll to the end pages from a ten-row window, which
		// is built anew on each call.
		if (!firstLoad && holdList!=null) {
			LogSnap.d("holdList size:", "" + holdList.size());
			counter = 9;
			ts.clear();

			// With fewer than ten records, every record is shown.
			for(int b=0;b<holdList.size() && b<=counter;b++){
				LogSnap.i("the value of b is....", b+"====="+holdList.get(b).getName() );
				ts.add(holdList.get(b));
			}
			madaptor.setSourceIconified(ts);
			mPredictList.setAdapter(madaptor);


		}
		madaptor.notifyDataSetChanged();
		if (mdialog != null && mdialog.isShowing()) {
			mdialog.dismiss();
		}
	}

	/**
	 * Runs the same steps as facebookLoadhandlar, but on a new background thread instead of the
	 * main thread.
	 */
	public void facebookLoad(){

		new Thread(new Runnable(){

			@Override
			public void run() {


				LogSnap.i("List Facebook Enter", "facebookLoad");

				mFacebook = new Facebook(APP_ID);
				mAsyncRunner = new AsyncFacebookRunner(mFacebook);

				SessionStore.restore(mFacebook, mContext);
				SessionEvents.addAuthListener(mAuthListener);
				SessionEvents.addLogoutListener(mLogoutListener);

				if (mFacebook.isSessionValid()) {
					LogSnap.i("List Facebook session", "true");
					once=true;
					showList();
				} else {
					mFacebook.authorize(mActivity, PERMISSIONS,
							new LoginDialogListener());


				}
			}}).start();

	}

	/**
	 * Builds the Facebook client, restores the stored session and registers this screen's
	 * listeners. A valid session goes straight to showList; otherwise the login dialog opens with
	 * PERMISSIONS. Listeners are added on every call and removed in onDestroy.
	 */
	public void facebookLoadhandlar(){

		mHandler.post(new Runnable(){

			@Override
			public void run() {


				LogSnap.i("List Facebook Enter", "facebookLoad");

				mFacebook = new Facebook(APP_ID);
				mAsyncRunner = new AsyncFacebookRunner(mFacebook);

				SessionStore.restore(mFacebook, mContext);
				SessionEvents.addAuthListener(mAuthListener);
				SessionEvents.addLogoutListener(mLogoutListener);

				if (mFacebook.isSessionValid()) {
					LogSnap.i("List Facebook session", "true");
					once=true;
					showList();
				} else {
					mFacebook.authorize(mActivity, PERMISSIONS,
							new LoginDialogListener());


				}
			}});
	}


	/**
	 * Handles the login dialog's result. Success, or an error while a session is still valid,
	 * shows a fresh dialog and calls showList; otherwise the error is passed on to SessionEvents.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
			SessionEvents.onLoginSuccess();

			// A dialog still showing (from onCreate or an earlier login callback) is closed first.
			if (mdialog != null && mdialog.isShowing()) mdialog.dismiss();
			mdialog = new ProgressDialog(BdayListActivity.this);
			mdialog.setMessage("Please wait while loading...");
			mdialog.setIndeterminate(true);
			mdialog.setCancelable(true);
			mdialog.show();
			showList();	    		

		}

		@Override
		public void onFacebookError(FacebookError error) {
			if(mFacebook.isSessionValid()){


				if (mdialog != null && mdialog.isShowing()) mdialog.dismiss();
				mdialog = new ProgressDialog(BdayListActivity.this);
				mdialog.setMessage("Please wait while loading...");
				mdialog.setIndeterminate(true);
				mdialog.setCancelable(true);
				mdialog.show();
				showList();
			}
			else{
				SessionEvents.onLoginError(error.getMessage());
			}
		}

		@Override
		public void onError(DialogError error) {
			if(mFacebook.isSessionValid()){
				if (mdialog != null && mdialog.isShowing()) mdialog.dismiss();
				mdialog = new ProgressDialog(BdayListActivity.this);
				mdialog.setMessage("Please wait while loading...");
				mdialog.setIndeterminate(true);
				mdialog.setCancelable(true);
				mdialog.show();
				showList();
			}
			else{
				SessionEvents.onLoginError(error.getMessage());
			}
		}

		@Override
		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");
		}
	}



	/**
	 * Posts to mHandler, so the dialog and showList run on the main thread whatever thread reports
	 * the login.
	 */
	public class SampleAuthListener implements SessionEvents.AuthListener {

		@Override
		public void onAuthSucceed() {

			LogSnap.d("Fb", "You have logged in! ");

			mHandler.post(new Runnable() {

				@Override
				public void run() {

					if (mdialog != null && mdialog.isShowing()) mdialog.dismiss();
					mdialog = new ProgressDialog(BdayListActivity.this);
					mdialog.setMessage("Please wait while loading...");
					mdialog.setIndeterminate(true);
					mdialog.setCancelable(true);
					mdialog.show();
					showList();			
				}
			});

		}

		@Override
		public void onAuthFail(String error) {
			LogSnap.d("Fb", "Login Failed: " + error);
		}
	}

	/**
	 * Only logs the logout steps; the list is left unchanged.
	 */
	public class SampleLogoutListener implements SessionEvents.LogoutListener {
		@Override
		public void onLogoutBegin() {

			LogSnap.d("Fb", "Logging out...");
		}

		@Override
		public void onLogoutFinish() {

			LogSnap.d("Fb", "You have logged out! ");
		}
	}


}
