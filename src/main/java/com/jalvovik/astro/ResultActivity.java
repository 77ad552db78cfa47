/*
 * Shows a relationship or number analysis fetched from a web service. onCreate reads rela-type and
 * the name extras, fills the title and two header lines with HTML-escaped text, and builds the
 * request URL from the URL-encoded space-free copies. TickerDataTask downloads the response off
 * the UI thread. ProcessData then passes it to AstroParser along with this activity as its
 * CallBackXML, and setXMLResponse fills the description and the share text. onPause cancels an
 * unfinished request and onResume starts a new one from mCommUrl, so the URL is stored before the
 * first execute.
 */
package com.jalvovik.astro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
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
import com.jalvovik.util.ProxyUrlUtil;
import com.jalvovik.util.ReportError;
import com.jalvovik.util.JalvovikUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

public class ResultActivity extends Activity implements CallBackXML {
    
    private Bundle bundleSET = null;
    private ImageButton mhomeButton;
    private ImageButton back = null;
    private TextView Zadd = null;
    private TextView textTitleRelation = null;
    private TickerDataTask mTickerDataTask = null;
    /**
     * Kept so that onResume can repeat the request after onPause has cancelled it.
     */
    private String mCommUrl = null;
    private ProgressDialog mdialog;
    private TextView Zdesc = null;
    private TextView Zlupdate = null;
    /**
     * Holds the parser between ProcessData and its callback; both callbacks clear it.
     */
    private AstroParser parseme = null;
    public static final String PREFS_NAME = "AstroPref";


    
    
    private SharePannel sharePannel;
    private Button mShareButton;
    /**
     * Empty until the analysis arrives. The share text is the title followed directly by this
     * string.
     */
    private String descText = "";

	@Override
	public void onStart()
	{
		super.onStart();
        
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        AdView adView = (AdView)this.findViewById(R.id.ad1);
        adView.loadAd(new AdRequest.Builder().build());
	}
	 
	 @Override
	 public void onStop()
	 {
	        super.onStop();
	        
	        // stop the session for this activity
	        FlurryAgent.onEndSession(this);
	 }
	
	 @Override
	 public void onPause() {
	  super.onPause();
	 
	  // Checks the status rather than isCancelled, so only a task that has not finished is
	  // cancelled. That cancelled state is what onResume looks for to restart the request.
	  if(mTickerDataTask != null && mTickerDataTask.getStatus() != AsyncTask.Status.FINISHED)
	  {
	   mTickerDataTask.cancel(true);
	  }
	  
	  try
	  {
	  if(mdialog != null && mdialog.isShowing())
	   mdialog.dismiss();
	  }
	  catch (Exception e) 
	  {
		e.printStackTrace();
	  }
	 }
	 
	 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.result);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        Bundle b = this.getIntent().getExtras();
        bundleSET = b;
        
        this.mhomeButton = (ImageButton) findViewById(R.id.homeButton);
        mhomeButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                 // Home goes to ShowPredActivity, reusing an existing instance through CLEAR_TOP.
                 // It carries the incoming extras minus the two display names removed below.
                 Intent resultsIntent = new Intent(
                		 							ResultActivity.this,
                		 							ShowPredActivity.class
                                                  );
                 resultsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                 resultsIntent.putExtras(bundleSET);
                 startActivity(resultsIntent);
            }
        });
        
        this.back = (ImageButton) findViewById(R.id.backButton);
        this.back.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	 finish();
            }
        });
        this.textTitleRelation = (TextView)this.findViewById(R.id.textTitleRelation);
        this.Zadd = (TextView)this.findViewById(R.id.UAdd);
        this.Zdesc = (TextView)this.findViewById(R.id.desc1);
        this.Zlupdate = (TextView)this.findViewById(R.id.tlastupdate);
        this.Zdesc.setText("Fetching Ganesha forecast...");
        
        // Stays empty for any rela-type other than the four handled here. In that case new URL("")
        // throws MalformedURLException, the task returns null, and ProcessData shows the no-data
        // message.
        String CommUrl = "";
        if(((String)b.get("rela-type")).equalsIgnoreCase("BOSS"))
        {
        	this.textTitleRelation.setText("Boss-Employee Analysis");
        	String teString = (String)b.get("rela-first");
        	// Only this branch skips a missing name. The other branches pass it through htmlText,
        	// which shows "null".
        	if(teString != null)
        		this.Zadd.setText(Html.fromHtml("<b>Boss : </b><normal>"+htmlText(teString)+"</normal>"));
        	teString = (String)b.get("rela-second");
        	if(teString != null)
        		this.Zlupdate.setText(Html.fromHtml("<b>Employee : </b><normal>"+htmlText(teString)+"</normal>"));
        	// urlParam still encodes the space-free copies, so for example "Ann&Co" is sent as
        	// "Ann%26Co" and cannot split the query.
        	CommUrl = "http://horoscope-service.example/getastrodetails.php?type=boss-emp&boss="+urlParam(b.get("rela-firstEncode"))+"&employee="+urlParam(b.get("rela-secondEncode"));
        }
        else if(((String)b.get("rela-type")).equalsIgnoreCase("SAAS - BAHU"))
        {
        	this.textTitleRelation.setText("Saas-Bahu Analysis");
        	this.Zadd.setText(Html.fromHtml("<b>Saas : </b><normal>"+htmlText(b.get("rela-first"))+"</normal>"));
        	this.Zlupdate.setText(Html.fromHtml("<b>Bahu : </b><normal>"+htmlText(b.get("rela-second"))+"</normal>"));
        	CommUrl = "http://horoscope-service.example/getastrodetails.php?type=saas-bahu&saas="+urlParam(b.get("rela-firstEncode"))+"&bahu="+urlParam(b.get("rela-secondEncode"));
        }
        else if(((String)b.get("rela-type")).equalsIgnoreCase("MOBILE NUMBER"))
        {
        	this.textTitleRelation.setText("Mobile Number Analysis");
        	this.Zadd.setText(Html.fromHtml("<b>Name : </b><normal>"+htmlText(b.get("rela-first"))+"</normal>"));
        	this.Zlupdate.setText(Html.fromHtml("<b>Mobile No : </b><normal>"+htmlText(b.get("rela-second"))+"</normal>"));
        	CommUrl = "http://horoscope-service.example/getastrodetails.php?type=mobile-num&name="+urlParam(b.get("rela-firstEncode"))+"&cell="+urlParam(b.get("rela-secondEncode"));
        }
        else if(((String)b.get("rela-type")).equalsIgnoreCase("VEHICLE NUMBER"))
        {
        	this.textTitleRelation.setText("Vehicle Number Analysis");
        	this.Zadd.setText(Html.fromHtml("<b>Name : </b><normal>"+htmlText(b.get("rela-first"))+"</normal>"));
        	this.Zlupdate.setText(Html.fromHtml("<b>Vehicle No : </b><normal>"+htmlText(b.get("rela-second"))+"</normal>"));
        	CommUrl = "http://horoscope-service.example/getastrodetails.php?type=vehicle-num&name="+urlParam(b.get("rela-firstEncode"))+"&vehicle="+urlParam(b.get("rela-secondEncode"));
        }
        
        // Only the display names are dropped from bundleSET. The type and the encoded values stay
        // in it and are forwarded by the home button.
        bundleSET.remove("rela-first");
        bundleSET.remove("rela-second");
    
        // The request runs once per creation. onPause cancels it while it runs and onResume
        // starts it again.
        this.mCommUrl = CommUrl;
        this.mTickerDataTask = (TickerDataTask) new TickerDataTask().execute(CommUrl);
        
        sharePannel = new SharePannel(this);
        mShareButton = (Button) findViewById(R.id.share);
        // Set now with an empty descText so that Share works before the analysis arrives;
        // setXMLResponse replaces it later.
        sharePannel.setMessage("" + textTitleRelation.getText(),
                textTitleRelation.getText() + descText, null);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	 show();
            }
        });
        
          
        JalvovikUtil.initNavButton(this, JalvovikUtil.button4);
        JalvovikUtil.button4.setImageResource(R.drawable.relationship);
 
    }
	protected void onResume()
	{
		super.onResume();
		// onResume also runs right after onCreate, but that first task is not cancelled, so no
		// second request starts. A restart only follows a pause that cancelled a running task.
		if(mTickerDataTask != null && mTickerDataTask.isCancelled())
			mTickerDataTask = (TickerDataTask) new TickerDataTask().execute(mCommUrl);
		JalvovikUtil.initNavButton(this, JalvovikUtil.button4);
        JalvovikUtil.button4.setImageResource(R.drawable.relationship);
	}    
	
	 private class TickerDataTask extends UserTask<String, Void, String>
	 {
		@Override
		public void onPreExecute()
					{
						mdialog = null;
						mdialog=new ProgressDialog(ResultActivity.this);
						mdialog.setMessage("Please wait while loading...");
						mdialog.setIndeterminate(true);
						mdialog.setCancelable(true);
						mdialog.show();
					}
		
		@Override
		public void onPostExecute(String result) 
		{
			mdialog.dismiss();
			FlurryAgent.onPageView();
			ProcessData(result);
		}
		@Override
		public String doInBackground(String... params) 
		{
			String retStr = null;
			String url = params[0];
			try 
			{
				 URL dataUrl = new URL(url);
				 ProxyUrlUtil pU = new ProxyUrlUtil();
				 retStr = pU.getProxyXML(dataUrl, ResultActivity.this);
			} 
			catch (MalformedURLException e) 
			{
				e.printStackTrace();
				ReportError.OnErr("CommAct Url", e.getMessage(), e.getClass().toString());
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				ReportError.OnErr("CommAct IO", e.getMessage(), e.getClass().toString());
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				ReportError.OnErr("CommAct", e.getMessage(), e.getClass().toString());
			}
			return retStr;
		}
	}
		
	private void ProcessData(String result) 
	{
		// A null response, or one under 10 characters, shows the connectivity message. Otherwise
		// the parser is created with this activity as the target for setXMLResponse or
		// setXMLResponseError.
		if ( result != null && result.length() >= 10 )
		{
			parseme = new AstroParser(result, this);
		}
		else
			Zdesc.setText("No data. Please check Internet Connectivity");
	}

	@Override
	public void setXMLResponse(Vector<Object> bean) {

		if(parseme != null)
		parseme = null;
		// Only the first element of the vector is read, and it must be an AstroBean or the cast
		// fails.
		AstroBean b  = (AstroBean)bean.elementAt(0);
		
		try
		{
			AdView adView = (AdView)this.findViewById(R.id.ad1);
            adView.loadAd(new AdRequest.Builder().build());
		}
		catch(Exception e)
		{
			Toast.makeText(ResultActivity.this, "Error to Document", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		
		this.Zdesc.setText(Html.fromHtml("<b>Analysis : </b></br><br><normal>"+b.getC()+"</normal>"));
		// descText keeps the raw analysis text, so the share message becomes the title followed
		// directly by the analysis, with no separator.
		descText = b.getC();
		sharePannel.setMessage("" + textTitleRelation.getText(),
                textTitleRelation.getText() + descText, null);
		
	}

	@Override
	public void setXMLResponseError(Exception e, String sz) {
		// Clearing parseme here and in setXMLResponse drops the parser reference once either
		// outcome has been reported.
		parseme = null;
		Toast.makeText(ResultActivity.this, sz, Toast.LENGTH_SHORT).show();
		e.printStackTrace();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
			boolean retval = false;
			// A first back press finishes this screen and consumes the event. Repeats from a held
			// key fall through to the default handling.
			if( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 )
			{
					retval = true;
				finish();
			}
			else
			{
				retval = super.onKeyDown(keyCode, event);
			}
		
			return retval;
	}
	
	private void show() {
        sharePannel.show();

    }

	/**
	 * Escapes user text before it is passed to Html.fromHtml, so "A&B" becomes "A&amp;B".
	 * String.valueOf turns null into "null".
	 */
	private static String htmlText(Object value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	/**
	 * Applies UTF-8 form encoding, so "Ann Lee" becomes "Ann+Lee" and null becomes "null". Every
	 * Java platform must support UTF-8, so the fallback that returns the raw text is not reached
	 * in practice.
	 */
	private static String urlParam(Object value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

}
