/*
 * Shows Vaastu tips in three tabs (Home, Office, Shop) and fetches the text for the selected tab
 * in the background. Each fetch runs as a TickerDataTask: its raw result goes to ProcessData,
 * which hands it to an AstroParser with this activity as the CallBackXML, and setXMLResponse then
 * fills the description, date line and share text. mTickerDataTask holds the newest fetch and
 * mCommUrl its URL, so a tab change or onPause can cancel it and onResume can start it again.
 * Analytics sessions start and end with onStart and onStop.
 */
package com.jalvovik.astro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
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
import java.util.Date;
import java.util.Vector;

public class VaastuActivity extends Activity implements CallBackXML 
{

	 public static final String PREFS_NAME = "AstroPref";
	 /**
	  * Replaced by every onPreExecute, so it always refers to the newest fetch's dialog, which
	  * onPause dismisses.
	  */
	 private ProgressDialog mdialog;
	 private TickerDataTask mTickerDataTask = null;
	 /**
	  * The last URL sent to a fetch; onResume reuses it to repeat a fetch that onPause cancelled.
	  */
	 private String mCommUrl = null;
	 private TextView Zdesc = null;
     private TextView Zlupdate = null;
     private String mZodiac;
     private String mZodiacType;
     private SharePannel sharePannel;
     private Button mShareButton;
    
     private ImageButton mhomeButton;
   
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The custom title feature must be requested before setContentView, or the window rejects
		// it; setFeatureInt then sets the header layout after the content is in place.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView( R.layout.vaastu );
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
		
		 setupTabHost();
         mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
         
         
         textTitle = (TextView) findViewById( R.id.textTitleRelation );
         

            // setup the tabs
            setupTab(new TextView(this), "Home" );
            setupTab(new TextView(this), "Office" );
            setupTab(new TextView(this), "Shop" );
         
         		// The same extras are passed on to the landing screen when the home button is
         		// pressed.
         		final Bundle bundleSET = getIntent().getExtras();
         		
         	   mhomeButton = (ImageButton) findViewById(R.id.homeButton);
   	        	mhomeButton.setOnClickListener(new View.OnClickListener() 
   	    		{

   	    			@Override
   	    			public void onClick(View v) 
   	    			{
   	    				Intent intent = new Intent(VaastuActivity.this,LandingActivity.class);
   	   				    	// With CLEAR_TOP, an existing LandingActivity instance is brought
   	   				    	// forward and the activities above it, this one included, are closed.
   	   				    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   	   				    	intent.putExtras(bundleSET);
   	   						startActivity(intent);
   	    			}
   	    			
   	    			
   	    		});
   	        		
         
          mZodiac = bundleSET.getString("Zodiac");
          mZodiacType = bundleSET.getString("ZType");
         
         
         
         // If either extra is missing, both are reset together, so the pair stays consistent.
         if( mZodiac == null || mZodiacType == null )
         {
        	 mZodiac = "Taurus";
             mZodiacType = "DAILY";
         }
         
         String CommUrl = "http://astro.content.example/getastrodetails.php?type=vastutips&key=VASTUHOME";
         
         // The assignment inside the call records the URL in mCommUrl while the task starts; the
         // first tab is selected at creation, so its key is fetched first.
         mTickerDataTask = (TickerDataTask) new TickerDataTask().execute(mCommUrl = CommUrl);
         
 		 Zdesc = (TextView)findViewById(R.id.desc1);
  		 Zlupdate = (TextView)findViewById(R.id.tlastupdate);
		        
  				setTitle( "Vaastu Tips");
  				textTitle.setText("Vaastu Tips");

          JalvovikUtil.initNavButton( this, JalvovikUtil.button1 );
          
          JalvovikUtil.button1.setImageResource( R.drawable.vaastu );

          sharePannel = new SharePannel( this );
          
          mShareButton = ( Button ) findViewById( R.id.share );
          
          // This is only placeholder share text from the layout's initial description;
          // setXMLResponse replaces it once tips arrive.
          sharePannel.setMessage( "Tips","Tips : " + Zdesc.getText(), null );
          
          mShareButton.setOnClickListener( new View.OnClickListener() 
          {
  			
  			@Override
  			public void onClick( View v ) 
  			{
  				show();
  				
 			}
  		});
          
        
          // Every tab change cancels the earlier fetch, starts a new one and stores it in
          // mTickerDataTask, which onPause cancels.
          mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
  			@Override
  			public void onTabChanged(String tabId) 
  			{
  				LogSnap.i("******ANN CLICK TAB NUMBER", "------"+mTabHost.getCurrentTab());
  				if (mTickerDataTask != null)
  					mTickerDataTask.cancel(true);
  				
  				String CommUrl = "";
  				  // Tab index 0, 1 and 2 map to the HOME, OFFICE and SHOP keys; any other index
  				  // cancels the old fetch without starting a new one.
  				  if (mTabHost.getCurrentTab() == 0) 
  		            {
  		            	Zdesc.setText("Fetching Ganesha forecast...");
  		            	CommUrl = "http://astro.content.example/getastrodetails.php?type=vastutips&key=VASTUHOME";
  		                mTickerDataTask = (TickerDataTask) new TickerDataTask().execute(mCommUrl = CommUrl);
  		            } 
  		            else if (mTabHost.getCurrentTab() == 1) 
  		            {
  		            	Zdesc.setText("Fetching Ganesha forecast...");
  		            	CommUrl = "http://astro.content.example/getastrodetails.php?type=vastutips&key=VASTUOFFICE";
  		                mTickerDataTask = (TickerDataTask) new TickerDataTask().execute(mCommUrl = CommUrl);
  		            }	
  		            else if (mTabHost.getCurrentTab() == 2) 
    		            {
    		            	Zdesc.setText("Fetching Ganesha forecast...");
    		            	CommUrl = "http://astro.content.example/getastrodetails.php?type=vastutips&key=VASTUSHOP";
    		                mTickerDataTask = (TickerDataTask) new TickerDataTask().execute(mCommUrl = CommUrl);
    		            }


  			    }
  	         });
   		
   		// On API levels above 8 the banner opens a store listing; otherwise it is hidden.
   		if(AstroApp.apiLevel > 8){
   			ImageView ivBook2014 = ((ImageView) this.findViewById(R.id.img_banner_zodiac_2014));
   		 	ivBook2014.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 try {
							// The market: scheme needs a store app to handle it; if none is
							// installed, ActivityNotFoundException sends the same listing to a
							// browser over https instead.
							startActivity(new Intent(Intent.ACTION_VIEW,
						                Uri.parse("market://details?id=com.gsbook2014&referrer=utm_source%3DExampleStudio%26utm_medium%3DBanner%26utm_content%3DBook%2520App%25202014%26utm_campaign%3D2014%2520Zodiac%2520Horoscope")));
						    } catch (ActivityNotFoundException anfe) {
						    	startActivity(new Intent(Intent.ACTION_VIEW,
						                Uri.parse("https://play.google.com/store/apps/details?id=com.gsbook2014&referrer=utm_source%3DExampleStudio%26utm_medium%3DBanner%26utm_content%3DBook%2520App%25202014%26utm_campaign%3D2014%2520Zodiac%2520Horoscope")));
						    }
				}
			});
   		}else
   		{
   			ImageView ivBook2014 = ((ImageView) this.findViewById(R.id.img_banner_zodiac_2014));
   			ivBook2014.setVisibility(View.GONE);
   		}
	}
	
	
	private TabHost mTabHost;
    private TextView textTitle;
    
    private void setupTabHost() 
    {
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();
    }
	
	/**
	 * The fetch task: onPreExecute shows a blocking dialog, doInBackground downloads the text for
	 * one URL, and onPostExecute closes the dialog and passes the text to ProcessData.
	 */
	private class TickerDataTask extends UserTask<String, Void, String> {
        @Override 
        public void onPreExecute() {
        	
              mdialog = new ProgressDialog(VaastuActivity.this);
              
              mdialog.setMessage("Please wait while loading..."); 
              mdialog.setIndeterminate(true); 
              mdialog.setCancelable(true); 
              
              mdialog.show(); 
        }
        @Override
        public void onPostExecute(String result) {
			
              mdialog.dismiss();

        	FlurryAgent.onPageView();
        	ProcessData(result);
        }
        @Override
        public String doInBackground(String... params)
        {
			
			
            // Only the first parameter is read; each execute call passes one URL.
            String url = params[0];
			String retStr = null;
			
            try {
                URL dataUrl = new URL(url);
                
               ProxyUrlUtil pU = new ProxyUrlUtil();
               retStr =  pU.getProxyXML(dataUrl,VaastuActivity.this);
                
            } catch (MalformedURLException e) {
                e.printStackTrace();
                ReportError.OnErr("CommAct Url", e.getMessage(), e.getClass().toString());
            } catch (IOException e) {
                e.printStackTrace();
                ReportError.OnErr("CommAct IO", e.getMessage(), e.getClass().toString());
            }
            catch (Exception e) {
                e.printStackTrace();
                ReportError.OnErr("CommAct", e.getMessage(), e.getClass().toString());
            }
			
            return retStr;
        }
    }
	
	@Override
    public void onStart()
    {
        super.onStart();
        
        
        // Starts the analytics session that onStop ends, so the two calls stay paired over each
        // visible period.
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    	
		AdView adView = (AdView)findViewById(R.id.ad1) ;
		AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
        
    }
    @Override
    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
	
	
	 @Override
	    public void onPause() {
	        super.onPause();
	        
	        
	        // Cancelling stops a fetch started by this screen from delivering after it leaves the
	        // foreground; onResume starts it again. The dialog is dismissed so it does not outlive
	        // the window.
	        if (mTickerDataTask != null && mTickerDataTask.getStatus() != AsyncTask.Status.FINISHED) {
	            mTickerDataTask.cancel(true); // If the task is already running, interrupt the thread
	        }
	        
	        try
	        {
	        	
		 		if(mdialog != null )
		 		{
		 			if( mdialog.isShowing())
		 			{
		 				mdialog.dismiss();
		 			}
		 		}
	        }
	        catch(Exception e)
	        {
	        	e.printStackTrace();
	        }
	        
	    }
	 
	
	
	private void setupTab(final View view, final String tag)
	{
        // The tag is used both as the tab id and as the label on the inflated indicator view.
        View tabview = createTabView(mTabHost.getContext(), tag);
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) 
            {
                return view;
            }
        });
        mTabHost.addTab(tabSpec);
    }

    private static View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        // Only a cancelled task is restarted, so a fetch that finished before the pause is not
        // repeated. A tab change replaces the cancelled task at once, so this check sees the
        // newest fetch.
        if (mTickerDataTask != null && mTickerDataTask.isCancelled())
            mTickerDataTask = (TickerDataTask) new TickerDataTask().execute(mCommUrl);
        JalvovikUtil.initNavButton( this, JalvovikUtil.button1 );
        JalvovikUtil.button1.setImageResource( R.drawable.vaastu );
    }

    private AstroParser parseme = null;

    /**
     * Text shorter than ten characters, or null from a failed fetch, counts as no data; anything
     * longer is parsed, and the result comes back through the CallBackXML methods below.
     */
    private void ProcessData( String DataString )
	{
	    	
		    if( DataString != null && DataString.length() >= 10 )
			{
			   
		       parseme = new AstroParser( DataString, this );
			   
			}
			else
			{
				Zdesc.setText("No data. Please check Internet Connectivity");
			}
		
	}
	
   
    /**
     * result must hold at least one element, with the first being an AstroBean; elementAt throws
     * on an empty Vector.
     */
    @Override
	public void setXMLResponse(Vector<Object> result) 
    {
		
		if(parseme!=null)
			{
			  // Drops the reference to the finished parser.
			  parseme=null;
			}
			
			AstroBean astroBean = (AstroBean) result.elementAt(0);
       
        try
        {
        		AdView adView = (AdView)findViewById(R.id.ad1) ;
				AdRequest adRequest = new AdRequest.Builder().build();
		        adView.loadAd(adRequest);
			    
        }
        catch(Exception e)
        {
			
			Toast.makeText(this, "Error to Document",Toast.LENGTH_SHORT).show();
    		e.printStackTrace();
        }
        
		Date c = new Date();
		
             // getMonth is 0-based and getDay counts from 0 for Sunday; the JalvovikUtil helpers
             // turn these indexes into names. For example, day index 2 and date 5 produce "<day
             // name>, 5 <month name>".
             int mMonth  = c.getMonth(); 
		     int mDay    = c.getDate();
		     int DayofWeek = c.getDay();
		
		     String Month = JalvovikUtil.getMonth(mMonth);

		     LogSnap.d("ShowPred", Integer.toString(DayofWeek));
		
		     String weekday = JalvovikUtil.getDay(DayofWeek);
			
	   	Zdesc.setText(astroBean.getC());
		Zlupdate.setText(weekday + ", "  + Integer.toString(mDay) + " " + Month);
		
		String temp = "";
		
		// The share title follows the tab showing when the response arrives: 0 is Home, 1 is
		// Office, and any other index is Shop.
		if( mTabHost.getCurrentTab() == 0)
		{
			temp = "Home Tips";
		}
		else if( mTabHost.getCurrentTab() == 1)
		{
			temp = "Office Tips";
		}
		
		else
			
		{
			temp = "Shop Tips";
		}
		
		sharePannel.setMessage(temp, temp + " : " + Zdesc.getText(), null );
				
		
}

	@Override
	public void setXMLResponseError(Exception e, String message) {
		
		// Clears the parser on failure as well, so the next fetch starts without a stale parser.
		parseme = null;

		
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		e.printStackTrace();
		
	}
    
	
	private void show() 
	{
		sharePannel.show();
	} 
	
}
