/*
 * Shows the birthday screen and signs the user in to Facebook before opening the birthday list.
 * onCreate reads the zodiac extras, using defaults when they are missing, restores any saved
 * Facebook session, wires the home and login buttons and reopens the shared database connection,
 * and onResume repeats all of it. A login click reuses a stored session while it is valid and
 * otherwise starts authorization, whose result reaches LoginDialogListener and, through the
 * session events, SampleAuthListener. Both paths show a progress dialog and call showList, which
 * opens BdayListActivity only while that dialog is showing.
 */
package com.jalvovik.astro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.flurry.android.FlurryAgent;
import com.jalvovik.database.DataHelper;
import com.jalvovik.util.FacebookUtil;
import com.jalvovik.util.LogSnap;
import com.jalvovik.util.JalvovikUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class BdayHomeActivity extends Activity  {
	/**
	 * Extras passed on to every screen this one opens; replaced by defaults when the activity
	 * received none.
	 */
	private Bundle bundleSET = null;
	private Context mContext = this;
	
	
    private TextView textTitle;
    private ProgressDialog mdialog;
    private String mZodiac;
    private String mZodiacType;
    
    private Handler mHandler;
    
    private ImageButton mhomeButton;
    
//	*********************************FB	
	// Your Facebook Application ID must be set before running this example
    public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static final String PREFS_NAME = "AstroPref";
	 
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	
    /**
     * Requested on each authorize call.
     */
    private static final String[] PERMISSIONS = new String[] { "user_about_me", "friends_about_me", "user_birthday", "friends_birthday", "user_likes", "friends_likes", "user_relationships", "friends_relationships", "user_relationship_details", "user_status", "friends_status", "read_stream", "offline_access","publish_stream", "publish_actions" };
    /**
     * Guards onAuthSucceed, so one login opens the list once.
     */
    private boolean once = true;
    // This screen's session listeners: each click registers them once, and destroy takes them out
    // of the static registry.
    private final SampleAuthListener mAuthListener = new SampleAuthListener();
    private final SampleLogoutListener mLogoutListener = new SampleLogoutListener();
    
    @Override
	public void onStart()
	{
		super.onStart();
		// A Flurry session spans the time the screen is visible, and onStop ends it.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");	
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
     * Dismisses the progress dialog so it is not left on a paused window; showList then opens
     * nothing until a new dialog is shown.
     */
    @Override
	public void onPause() {
		super.onPause();
		
		try
		{
		if(mdialog!= null)
		{
			if(mdialog.isShowing())
				mdialog.dismiss();
		}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle=getIntent().getExtras();
        bundleSET = bundle; 
        
        // The token and expiry are cleared first, so only what SessionStore.restore brings back
        // counts as a session.
        mFacebook = new Facebook(APP_ID);
		mFacebook.setAccessToken(null);
		mFacebook.setAccessExpires(0);
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		SessionStore.restore(mFacebook, this);
		
        
        setContentView(R.layout.birthday);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.header);
        
        textTitle= (TextView) findViewById(R.id.textTitleRelation);
        
        // With no extras, bundle is null and the first getString throws, which leads to the
        // defaults below.
        try
        {
	        mZodiac = bundle.getString("Zodiac");
	        mZodiacType = bundle.getString("ZType");
	        bundle.getInt("position",0);
        }catch(NullPointerException e)
        {	
        	// No extras were passed, so start from default values
        	bundle = new Bundle();
        	bundle.putString("Zodiac", "Taurus");
        	bundle.putString("ZType", "DAILY");
            bundle.putInt("position",0);
            
            bundleSET = bundle;
        }
        
         // Extras lacking either key get the defaults only in these fields, and bundleSET is
         // passed on as received.
         if(mZodiac == null || mZodiacType ==null)
        {
        	mZodiac ="Taurus";
        	mZodiacType = "DAILY";
        }
        
        mhomeButton = (ImageButton) findViewById(R.id.homeButton);
        mhomeButton.setOnClickListener(new View.OnClickListener() {
			  
			  public void onClick(View v) {
				  
				  Intent intent = new Intent(BdayHomeActivity.this,LandingActivity.class);
					 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					 intent.putExtras(bundleSET);
					 startActivity(intent);
		 
			  }
		});
       
        ImageButton Fblogin= (ImageButton) findViewById(R.id.fblogin);
        Fblogin.setOnClickListener(mFbClickListener);
        
        
        setTitle("B'Day Wishes");
        textTitle.setText("B'Day Wishes");
        // Closes the previous shared connection, if any, before opening a new one on the
        // application context. When none exists yet, the NullPointerException is ignored.
        try{
        	DataHelper.CONNECTION.close();
      }catch(NullPointerException e)
      {
    	  
      }
      DataHelper.CONNECTION = new DataHelper(getApplicationContext());
      
        mHandler =new Handler();
        
        JalvovikUtil.initNavButton(this, JalvovikUtil.button6);
        JalvovikUtil.button6.setImageResource(R.drawable.bday); 
    }
    

	/**
	 * On first launch the onCreate work therefore runs twice, and every resume makes a new
	 * Facebook object and a new database connection.
	 */
	@Override
	protected void onResume() {  
    	super.onResume();
    	// Rebuilds the whole screen each time the activity comes to the foreground
        onCreate(bundleSET);
        
        JalvovikUtil.initNavButton(this, JalvovikUtil.button6);
        JalvovikUtil.button6.setImageResource(R.drawable.bday); 
    }

    protected View.OnClickListener mFbClickListener = new View.OnClickListener() {
    
    	// A fresh Facebook object is built on every click. Each listener is removed before it is
    	// added, so repeated clicks leave one registration of each.
    	public void onClick(View v) { 
   		 mFacebook = new Facebook(APP_ID);
		  mFacebook.setAccessToken(null);
		  mFacebook.setAccessExpires(0);
		
		  mAsyncRunner = new AsyncFacebookRunner(mFacebook); 
		  
		  // Restore session if one exists
		  if(FacebookUtil.FacebookSession == null ){
		    SessionStore.restore(mFacebook, BdayHomeActivity.this);
		    SessionEvents.removeAuthListener(mAuthListener);
		    SessionEvents.addAuthListener(mAuthListener);
		    SessionEvents.removeLogoutListener(mLogoutListener);
		    SessionEvents.addLogoutListener(mLogoutListener);

		    // A negative activity code makes the SDK use its login dialog instead of single
		    // sign-on; the result arrives in LoginDialogListener.
		    mFacebook.authorize(BdayHomeActivity.this, PERMISSIONS, -1, new LoginDialogListener());
		  	
		  }
		  else{
			  SessionStore.restore(mFacebook, FacebookUtil.FacebookSession); 
		      SessionEvents.removeAuthListener(mAuthListener);
		      SessionEvents.addAuthListener(mAuthListener);
		      SessionEvents.removeLogoutListener(mLogoutListener);
		      SessionEvents.addLogoutListener(mLogoutListener);
		      // A stored session that is still valid goes straight to the list, and an expired one
		      // asks for login again.
		      if (mFacebook.isSessionValid()) {
		    		GetUserDetails();
		  			
		  		} else 
		  		{ 
		  			mFacebook.authorize(BdayHomeActivity.this, PERMISSIONS, -1, new LoginDialogListener());
		  		}
	    }
	}

   	 };
    
    /**
     * The dialog must be showing before showList runs, since showList starts the list only while
     * it is.
     */
    public void GetUserDetails(){

		mdialog = new ProgressDialog(BdayHomeActivity.this);
		      mdialog.setMessage("Please wait while loading...");
		      mdialog.setIndeterminate(true);
		      mdialog.setCancelable(true);
		      mdialog.show();
		      
	  			showList();
    	
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * onAuthSucceed acts only on the first login of this activity instance, and later successes
	 * are ignored here.
	 */
	public class SampleAuthListener implements SessionEvents.AuthListener {

		public void onAuthSucceed() {
			if(once){
				LogSnap.d("Fb", "You have logged in! ");  
				// Stored so later clicks restore the session from this context instead of
				// prompting again. The application's context outlives this screen.
				FacebookUtil.FacebookSession = mContext.getApplicationContext();
				// Saved under the application context, the same context a later click restores
				// from.
				SessionStore.save(mFacebook,FacebookUtil.FacebookSession);
				GetUserDetails();
				once = false;
			}
		}
	
		public void onAuthFail(String error) {
			LogSnap.d("Fb", "Login Failed: " + error);
		}
	}
	
	public class SampleLogoutListener implements SessionEvents.LogoutListener {
		public void onLogoutBegin() {
			LogSnap.d("Fb", "Logging out...");
		}
		
		public void onLogoutFinish() {
			LogSnap.d("Fb", "You have logged out! ");
		}
	}
	
	/**
	 * Dismisses the dialog and opens BdayListActivity with the passed-on extras. If no dialog
	 * exists, or it was already dismissed or cancelled, nothing opens.
	 */
	public void showList() {
		
		if(mdialog != null){
			Intent intent = new Intent(BdayHomeActivity.this,BdayListActivity.class);
			  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			  intent.putExtras(bundleSET);
			if(mdialog.isShowing()){
				mdialog.dismiss();
				
				startActivity(intent);
				
			}
		
		}
	}
	
	/**
	 * Runs an FQL query for the ids and names of the user's friends in the background. The reply
	 * comes on another thread, so the dialog and the toast are handed to the main thread through
	 * mHandler, which onCreate must already have made. Errors are ignored.
	 */
	public void facebookResponse(){
		
		Bundle params = new Bundle();
		params.putString("method", "fql.query");
		params.putString("query", "select uid, name from user where uid in (select uid2 from friend where uid1=me())");

		mAsyncRunner.request(params, new AsyncFacebookRunner.RequestListener() {
			public void onComplete(final String response, final Object state){
				LogSnap.d("Fb",response);
				try{
					mHandler.post(new Runnable() {
						public void run() {
							if(mdialog!=null){
								if(mdialog.isShowing())
									mdialog.dismiss();
							} 
							Toast.makeText(BdayHomeActivity.this, 
									"Posting to your Wall..."+ response, Toast.LENGTH_LONG).show();
						}
					});
				}catch(Exception e){
					e.printStackTrace(); 
				}

			}

			public void onFacebookError(FacebookError e, Object state) {
			}

			public void onFileNotFoundException(FileNotFoundException e, Object state) {
			}

			public void onIOException(IOException e, Object state) {
			}

			public void onMalformedURLException(MalformedURLException e, Object state) {
			}
		});
	}
	
	private final class LoginDialogListener implements Facebook.DialogListener{

		public void onComplete(Bundle values) {

			// On the first login once is true, and onLoginSuccess reaches onAuthSucceed, which
			// opens the list and clears once, so this method returns. On a later login once is
			// already false, so the list is opened here.
			boolean listening = once;
			SessionEvents.onLoginSuccess();
			// The auth listener has taken this login and opened the list already.
			if (listening && !once)
				return;
			mdialog = new ProgressDialog(BdayHomeActivity.this); 
			mdialog.setMessage("Please wait while loading...");
			mdialog.setIndeterminate(true);
			mdialog.setCancelable(true);
			mdialog.show(); 

			showList();

		}

		/**
		 * Even on an error, a session that is already valid goes on to the list; otherwise the
		 * error is reported through SessionEvents.
		 */
		public void onFacebookError(FacebookError error) {
			if (mFacebook.isSessionValid()) {
				mdialog = new ProgressDialog(BdayHomeActivity.this); 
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

		/**
		 * Handles dialog errors the same way onFacebookError handles Facebook errors.
		 */
		public void onError(DialogError error) {
			if (mFacebook.isSessionValid()) {
				mdialog = new ProgressDialog(BdayHomeActivity.this); 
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

		public void onCancel() { 

			// A cancelled login is reported as a login error with a fixed message.
			SessionEvents.onLoginError("Action Canceled");

		}
	}

}
