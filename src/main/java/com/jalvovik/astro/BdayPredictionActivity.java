/*
 * Shows a birthday forecast for a friend whose id comes in the launching intent's extras. onCreate
 * reads the friend's two name fields and birth date from the shared DataHelper connection, picks
 * one of two request URLs depending on whether the birth year is stored, and starts
 * TickerDataTask. The task shows a progress dialog, loads the profile picture and fetches XML off
 * the main thread. ProcessData then either reads the "sps" element itself or hands the text to
 * AstroParser, which answers through setXMLResponse or setXMLResponseError. Each path that fills
 * the description also rebuilds the share panel's messages, and mCommUrl keeps the request so
 * onResume can rerun a fetch that onPause cancelled.
 */
package com.jalvovik.astro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jalvovik.database.DataHelper;
import com.jalvovik.ethreads.UserTask;
import com.jalvovik.interfaces.CallBackXML;
import com.jalvovik.messages.AstroBean;
import com.jalvovik.panel.SharePannel;
import com.jalvovik.parser.AstroParser;
import com.jalvovik.util.LogSnap;
import com.jalvovik.util.ProxyUrlUtil;
import com.jalvovik.util.ReportError;
import com.jalvovik.util.JalvovikUtil;
import com.jalvovik.util.XMLUtil;
import com.jalvovik.util.Zodiac;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class BdayPredictionActivity extends Activity implements CallBackXML{

	public static final String PREFS_NAME="AstroPref";
	/**
	 * Static picture cache keyed by friend id, shared by every instance; each onCreate replaces it
	 * with a new empty table.
	 */
	public static Hashtable<String, Bitmap> LocalImg = null;
	private ProgressDialog mdialog ; 
	/**
	 * Current fetch; it stays null when no birth date was found, so onPause and onResume then do
	 * nothing.
	 */
	private TickerDataTask mTickerDataTask = null;
	/**
	 * Assigned in the same expression that starts the task, so onResume restarts with the exact
	 * same request.
	 */
	private String mCommUrl = null;
	private TextView Zdesc = null,team1 = null,team2 = null,textTitle = null;
	private String mZodiac,mZodiacType;
	private Bundle bundleSET = null;
	/**
	 * Whether the database holds the friend's birth year; it chooses both the request URL in
	 * onCreate and the parsing branch in ProcessData.
	 */
	private boolean yearFound ;
	private ImageView thumb1=null;
	private ImageButton mhomeButton;
	private String facebookId=null ;
	private SharePannel sharePannel;
	private Button mShareButton;
	private AstroParser parseme=null;
	/**
	 * Appended after "Happy B'day <name>. " in all three share messages.
	 */
	private String TEXT="Ravi Sample's StarSample B'day Forecast";
	
	
	/* LIfe Cycle OF Activities */
	@Override
	public void onStart() {
		super.onStart();
		// Opens the analytics session that onEndSession in onStop closes.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY_PLACEHOLDER");
		AdView adView = (AdView)this.findViewById(R.id.ad1);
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
		// Cancel the fetch and drop the dialog when leaving, so neither outlives the window;
		// onResume starts the fetch again. A dismiss failure is only logged.
		if(mTickerDataTask!=null){
			// Only an unfinished task is cancelled; a finished one is left as is, so onResume's
			// isCancelled test does not fetch again.
			if(mTickerDataTask.getStatus() != AsyncTask.Status.FINISHED){
				mTickerDataTask.cancel(true);
			}
		}
		
		try{
		if (mdialog != null) {
            if (mdialog.isShowing()) {
            	mdialog.dismiss();
            }
        }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// A null task (no birth date) or a finished one is not rerun; only a fetch cancelled by
		// onPause restarts with the stored URL.
		if(mTickerDataTask!=null && mTickerDataTask.isCancelled())
			mTickerDataTask = (TickerDataTask) new TickerDataTask().execute(mCommUrl);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.bdayforecast);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
		LogSnap.i("IN BDAYPrection ACtivity...","IN BDAYPrection ACtivity...");


		textTitle = (TextView)findViewById(R.id.textTitleRelation);
		textTitle.setText("Birthday Prediction");
		
		// Closes the previous shared connection; the NullPointerException is swallowed when none
		// exists yet, then a new one is bound to the application context.
		try {
			DataHelper.CONNECTION.close();
			
		}catch (NullPointerException e) {}
		DataHelper.CONNECTION = new DataHelper(this.getApplicationContext());
		
		Bundle bundle = getIntent().getExtras();
		// Kept so the home button can pass the same extras on.
		bundleSET = bundle;
		LocalImg = new Hashtable<String, Bitmap>();
		
		mZodiac		= bundle.getString("Zodiac");
		mZodiacType	= bundle.getString("ZType");
		
        
        // Both extras fall back together when either one is missing.
        if((mZodiac==null) || (mZodiacType==null)){
        	mZodiac = "Taurus";
        	mZodiacType = "DAILY";
        }
		
        mhomeButton = (ImageButton)findViewById(R.id.homeButton);
        mhomeButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(BdayPredictionActivity.this, ShowPredActivity.class);
				// CLEAR_TOP finishes the activities stacked above an existing ShowPredActivity
				// instead of pushing another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtras(bundleSET);
				startActivity(intent);
			}
		});
		 
		// Must run after the connection is replaced above, since it queries DataHelper.CONNECTION.
		yearFound = DataHelper.CONNECTION.getFriendBirthdayYear(bundle.getString("fbFriendId"));
        final Calendar c = Calendar.getInstance();
        // Today's date, split into year, zero-based month and day.
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        
        Zdesc = (TextView)findViewById(R.id.desc1);
        setTitle("B'Day Forecast");
        team1 = (TextView)findViewById(R.id.team1);
        LogSnap.e("team1 Text...",""+team1);
        
        team2 = (TextView)findViewById(R.id.team2);
        LogSnap.e("team2 Text...",""+team2);
        
        thumb1 = (ImageView)findViewById(R.id.imgt1);
        LogSnap.e("team1 Text...",""+thumb1);
        
        facebookId = bundle.getString("fbFriendId");
        List<String> names = DataHelper.CONNECTION.getFriendBirthdayDetails(bundle.getString("fbFriendId"));

        // Expects exactly [name, name, birth date]; any other size shows the toast, starts no
        // fetch and leaves the task null.
        if(names.size()==3) {

        	team1.setText(names.get(0));
            team2.setText(names.get(1));		
        	
    		// Full birth date known: birthday forecast; otherwise daily forecast for the sign
    		String CommUrl = "http://astro.example/getastrodetails.php?type=birthday&birthDate="+names.get(2);
    		if(!yearFound){
    			// Without a year only the sign can be derived, so the daily forecast for that sign
    			// is requested instead.
    			CommUrl = "http://astro.example/getastrospeaks.php?key="+Zodiac.getZodiac(names.get(2))+"&type=DAILY";    			
    		}    		
    		mTickerDataTask = (TickerDataTask) new TickerDataTask().execute(mCommUrl = CommUrl);
        }else {
        	Toast.makeText(this, "Facebook : Unable to retrive DOB",Toast.LENGTH_LONG).show();
        }     
        
        // Navigation buttons
        JalvovikUtil.initNavButton(this, JalvovikUtil.button6);
        JalvovikUtil.setImageResource(JalvovikUtil.button6);
        
        
        LogSnap.d("facebookId :",""+facebookId);
        sharePannel = new SharePannel(this,facebookId);
        mShareButton = (Button)findViewById(R.id.share);
        
        
        // Zdesc still holds its layout text here; the messages are rebuilt once the forecast
        // arrives.
        sharePannel.setMessage("Happy B'day "+team1.getText()+". "+TEXT,"Happy B'day "+team1.getText()+". "+TEXT+" : "+Zdesc.getText(),
        		"Happy B'day "+team1.getText()+". "+TEXT+" : "+Zdesc.getText());
       
        mShareButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {		
				show();				
			}
		});
	}

	private int mYear;
    private int mMonth,mDay;
	static final int DATE_DIALOG_ID = 1;
	
	
	
	
	private void ProcessData(String data) {
		// A null result from a failed fetch, or any reply under 10 characters, counts as no data.
		if ((data != null) && (data.length() >= 10)) {
			if (!yearFound) {
				Document xmlDocument;
				try {
			
					xmlDocument = XMLUtil.stringToDocument(data);
					// A missing element or one with no child makes the next lines throw, which
					// ends in the toast below.
					Node ENode = XMLUtil.findNamedElementNodeR(xmlDocument, "sps");
					String Aprediction = ENode.getFirstChild().getNodeValue();
					
					// Set Google Admobs
			        AdView adView = (AdView)this.findViewById(R.id.ad1);
			        adView.loadAd(new AdRequest.Builder().build());

					
					// The trailing br tag ends the rendered text with a line break.
					Zdesc.setText(Html.fromHtml("<normal>" +Aprediction+ "<br></normal>"));
					sharePannel.setMessage("Happy B'day "+team1.getText()+". "+TEXT,"Happy B'day "+team1.getText()+". "+TEXT+" : "+Zdesc.getText(),
							"Happy B'day "+team1.getText()+". "+TEXT+" : "+Zdesc.getText());

				} catch (Exception e) {
					Toast.makeText(this, "Error to Document", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				
				
			} else {
				// The parser reports back to this activity through the CallBackXML methods;
				// parseme holds it until a callback clears it.
				parseme = new AstroParser(data, this);	
			}			
		} else {
			Zdesc.setText("No data. Please check Internet Connectivity");
		}
	}
	
	
	/**
	 * Reads only the first bean, so the parser must deliver at least one; its C value becomes the
	 * description.
	 */
	public void setXMLResponse(Vector<Object> beans) {
		if(parseme!=null)
			parseme=null;
		
		AstroBean p_bean = (AstroBean) beans.elementAt(0);
		Zdesc.setText(Html.fromHtml("<normal>" +p_bean.getC()+ "<br></normal>"));
		
		sharePannel.setMessage("Happy B'day "+team1.getText()+". "+TEXT,"Happy B'day "+team1.getText()+". "+TEXT+" : "+Zdesc.getText(),
				"Happy B'day "+team1.getText()+". "+TEXT+" : "+Zdesc.getText());
        
		
	}
	
	/**
	 * Error counterpart of setXMLResponse: drops the parser and shows its message.
	 */
	public void setXMLResponseError(Exception e, String errmsg) {
		parseme=null;
		Toast.makeText(this, errmsg, Toast.LENGTH_SHORT).show();
		e.printStackTrace();
	}

	
	
	/**
	 * Takes the request URL and yields the reply text, or null on any failure.
	 */
	private class TickerDataTask extends UserTask<String, Void, String> {
		@Override
		public void onPreExecute() {
			
			mdialog = new ProgressDialog(BdayPredictionActivity.this);
            mdialog.setMessage("Please wait while loading...");
            mdialog.setIndeterminate(true);
            mdialog.setCancelable(true);
            // Shown before the fetch starts and dismissed in onPostExecute or onPause.
            mdialog.show();
            
           
            
         // Load the friend's profile picture, cached copy first
            
            try{
            	// A cached bitmap is shown at once, skipping the network lookup.
            	Bitmap bmp =  LocalImg.get(facebookId);
	            	
	            	if(bmp!=null){
	            		LogSnap.i("Local Image Reading","TRUE");
	            		thumb1.setImageBitmap(bmp);   // Local Image         	
	            	} else {
	        	        // The lookup goes over the network, so it runs on its own thread and the
	        	        // picture is handed to the view's thread.
	        	        new Thread(new Runnable() {
	        	        public void run() {
	        	        try {
	        			ProxyUrlUtil pU=new ProxyUrlUtil();
			        	String turl="http://graph.facebook.com/"+facebookId+"/picture";
			        	// Resolves the picture address to the URL it redirects to; null leaves the
			        	// current image in place.
			        	URL Rurl=pU.getRedirectedUrl(new URL(turl),BdayPredictionActivity.this);
			        	
			        	if(Rurl!=null){
			        		LogSnap.d("Fb",Rurl.toString());		        		
			        		final Bitmap bprofile=pU.getImage(Rurl,BdayPredictionActivity.this);
			        		
			        		// The view is updated through post because this code runs on the
			        		// worker thread.
			        		if(bprofile!=null)	
			        		thumb1.post(new Runnable() { public void run() { thumb1.setImageBitmap(bprofile); } });
			        	}
	        	        }catch (MalformedURLException e) {
	        	        	e.printStackTrace();
	        	        }  catch (Exception e) {
	        	        	e.printStackTrace();
	        	        }
	        	        }
	        	        }).start();
	        	           		
	            	}        	
            	
            	
            }  catch (Exception e) {
            	e.printStackTrace();
            }
           
		}

		@Override
		public void onPostExecute(String data) {
			// Dismissed before parsing, so a parsing failure cannot leave the dialog on screen.
			mdialog.dismiss();
			FlurryAgent.onPageView();
			ProcessData(data);
		}

		@Override
		public String doInBackground(String... params) {
			String url = params[0];
			String retStr = null;
			
			try {
			
				URL dataUrl = new URL(url);
				ProxyUrlUtil pU=new ProxyUrlUtil();
				// Every exception is reported and swallowed, so the method then returns null and
				// ProcessData shows the connectivity message.
				retStr=pU.getProxyXML(dataUrl,BdayPredictionActivity.this);

			}  catch (MalformedURLException e) {
				e.printStackTrace();
				ReportError.OnErr("CommAct Url", e.getMessage(), e.getClass().toString());
			} catch (IOException e) {
				e.printStackTrace();
				ReportError.OnErr("CommAct IO", e.getMessage(), e.getClass().toString());
			} catch (Exception e) {
				e.printStackTrace();
				ReportError.OnErr("CommAct", e.getMessage(), e.getClass().toString());
			}
			return retStr;
		}
	}

	/**
	 * Pairs a text view with an image view for one share entry.
	 */
	static class ViewHolderShare {
		TextView shareText;
		ImageView shareImage;
	}

	private void show() {
		sharePannel.show();
	}
	
	
	@Override
	public void finish() {
		 super.finish();
		}
	
	@Override
	  	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
			// Only the first press of the back key (no repeats) goes to BdayListActivity with the
			// same extras, and returning true skips the default back handling.
			if((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)){ 

				Intent intent = new Intent(BdayPredictionActivity.this, BdayListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtras(getIntent().getExtras());
				startActivity(intent);
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
}
