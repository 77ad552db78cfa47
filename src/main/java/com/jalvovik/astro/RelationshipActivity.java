/*
 * Collects two names for a compatibility reading and hands them to ResultActivity. onCreate builds
 * two tabs whose tags ("Boss", "Saas - Bahu") become the relationship type. Each tab change
 * relabels the two fields, and input in those fields is limited to letters and spaces. The Go
 * button checks both fields, makes space-free copies for the request and starts ResultActivity
 * with the incoming extras plus five new entries. The lifecycle methods open and close an
 * analytics session and load the banner ad. On pause they cancel a running TickerDataTask and
 * dismiss the progress dialog, which the task's callbacks and onPause share through mdialog.
 */
package com.jalvovik.astro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jalvovik.ethreads.UserTask;
import com.jalvovik.util.LogSnap;
import com.jalvovik.util.ProxyUrlUtil;
import com.jalvovik.util.ReportError;
import com.jalvovik.util.JalvovikUtil;
import com.jalvovik.util.XMLUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class RelationshipActivity extends Activity {

	// FOR TAB
	private TabHost mTabHost;

    private TextView boss = null;
    private EditText bossEdit = null;
    private TextView emp = null;
    private EditText empEdit = null;
    private Button go = null;
    private ImageButton mhomeButton;
    /**
     * Holds the extras this activity was started with. Both the home button and Go forward them,
     * so whatever the launching screen supplied travels on to the next screen.
     */
    private Bundle bundleSET = null;
    private TextView textTitle;
    private TickerDataTask mTickerDataTask = null;
    /**
     * Created in TickerDataTask.onPreExecute and dismissed either in onPostExecute or in onPause,
     * whichever runs first.
     */
    private ProgressDialog mdialog;

    

    /**
     * Letters and spaces pass. A chunk holding any other character is kept without those
     * characters, so a single such keystroke is discarded. Returning null keeps the input as typed.
     */
    InputFilter filterLetter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            for (int i = start; i < end; i++) {
                if (!Character.isLetter(source.charAt(i)) && source.charAt(i)!=' '){
                   // Example: pasting "Ann3 Lee!" yields "Ann Lee", because the regex keeps only
                   // letters and spaces.
                   return source.subSequence(start, end).toString().replaceAll("[^\\p{L} ]", "");
                }

            }

            return null;
        }

    };
    
    /**
     * Same rule as filterLetter, except that digits, spaces and '-' pass.
     */
    InputFilter filterLetterOrDigit = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            for (int i = start; i < end; i++) {
                if (!Character.isLetterOrDigit(source.charAt(i)) && source.charAt(i)!=' ' && source.charAt(i)!='-'){
                   return source.subSequence(start, end).toString().replaceAll("[^\\p{L}\\p{Nd} -]", "");
                }

            }

            return null;
        }

    };

    /**
     * setup() must run before any tab is added, which is why onCreate calls this before setupTab.
     */
    private void setupTabHost() {
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();
    }

	@Override
	public void onStart()
	{
		super.onStart();
        
        // The session opened here is closed in onStop. Each start also requests a fresh banner ad.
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
	 
	  // Cancelling with true allows an in-flight fetch to be interrupted. The dialog is dismissed
	  // separately below, because inside the task only onPostExecute dismisses it.
	  if(mTickerDataTask != null && mTickerDataTask.isCancelled() == false)
	  {
	   mTickerDataTask.cancel(true);
	  }
	  
	  // Any exception from dismissing is printed and swallowed, so onPause always completes.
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
        
        // Android requires requestWindowFeature before setContentView and throws otherwise.
        // setFeatureInt with the header layout comes after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.relationship);
		
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
        
        textTitle = (TextView)findViewById(R.id.textTitleRelation);
        
        setupTabHost();
        // Tabs are added in this order, so index 0 is "Boss" and index 1 is "Saas - Bahu".
        // onTabChanged relies on these indexes, and ResultActivity relies on these tags.
        mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
        setupTab(new TextView(this), "Boss");
        setupTab(new TextView(this), "Saas - Bahu");
        
        Bundle b = this.getIntent().getExtras();
        bundleSET = b;
        
        this.mhomeButton = (ImageButton) findViewById(R.id.homeButton);
        mhomeButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                 Intent resultsIntent = new Intent(
                		 							RelationshipActivity.this,
                		 							LandingActivity.class
                                                  );
                 // CLEAR_TOP returns to an existing LandingActivity in the back stack and finishes
                 // the screens above it, instead of stacking another copy.
                 resultsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                 resultsIntent.putExtras(bundleSET);
                 startActivity(resultsIntent);
            }
        });
        
        this.boss = (TextView)this.findViewById(R.id.text1);
        this.bossEdit = (EditText)this.findViewById(R.id.edit1);
        this.emp = (TextView)this.findViewById(R.id.text2);
        this.empEdit = (EditText)this.findViewById(R.id.edit2);
        this.go = (Button)this.findViewById(R.id.r1go);
        
        // Only filterLetter is installed, so digits and '-' are stripped from both name fields.
        bossEdit.setFilters(new InputFilter[]{filterLetter});
        empEdit.setFilters(new InputFilter[]{filterLetter});
        
        setTitle("Compatibility Analysis");
        textTitle.setText("Compatibility Analysis");
        JalvovikUtil.initNavButton(this, JalvovikUtil.button4);
        JalvovikUtil.button4.setImageResource(R.drawable.relationship);
        
        go.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View arg0) 
            {
            	// The check for both fields being blank comes first. If only the first field is
            	// empty, for example, the second branch runs and names only the first label.
            	if(bossEdit.getText().length() < 1 && empEdit.getText().length() < 1)
            	{
            		Toast.makeText(RelationshipActivity.this, 
    						boss.getText()+" & "+emp.getText()+" Should not be blank", 
    						Toast.LENGTH_SHORT).show();
            	}
            	else if(bossEdit.getText().length() < 1 )
            	{
            		Toast.makeText(RelationshipActivity.this, 
    						boss.getText()+" Should not be blank", 
    						Toast.LENGTH_SHORT).show();
            	}
            	else if(empEdit.getText().length() < 1 )
            	{
            		Toast.makeText(RelationshipActivity.this, 
    						emp.getText()+" Should not be blank", 
    						Toast.LENGTH_SHORT).show();
            	}
            	else
            	{
            		StringBuffer firstRela=new StringBuffer(bossEdit.getText().toString());
            		StringBuffer secondRela=new StringBuffer(empEdit.getText().toString());
            		
            		// strip spaces for the request parameters
            		for(int i=0 ; i< firstRela.length(); i++){
            			if(firstRela.indexOf(" ") == i)
            				firstRela.deleteCharAt(i--);
            		}
            		for(int j=0 ; j< secondRela.length(); j++){
            			if(secondRela.indexOf(" ") == j)
            				secondRela.deleteCharAt(j--);
            		}
            		
	                Intent detailsIntent = new Intent(
	                                                RelationshipActivity.this,
	                                                ResultActivity.class
	                                              );
	                
	                detailsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                detailsIntent.putExtras(bundleSET);
	                // The tab tag becomes rela-type, which ResultActivity matches
	                // case-insensitively against "BOSS" and "SAAS - BAHU". Renaming a tab breaks
	                // that match.
	                detailsIntent.putExtra("rela-type", mTabHost.getCurrentTabTag().toString());
	                // The original text, spaces included, goes out for display. The Encode extras
	                // carry the space-free copies that are used in the request URL.
	                detailsIntent.putExtra("rela-first", bossEdit.getText().toString());
	                detailsIntent.putExtra("rela-second", empEdit.getText().toString());
	                detailsIntent.putExtra("rela-firstEncode", firstRela.toString());
	                detailsIntent.putExtra("rela-secondEncode", secondRela.toString());
	                startActivity(detailsIntent);
            	}
            }
        });
        
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
			public void onTabChanged(String arg0) 
			{
				LogSnap.i("******ANN CLICK TAB NUMBER","------"+mTabHost.getCurrentTab());
				// Switching tabs relabels the two fields and clears anything already typed.
				if(mTabHost.getCurrentTab() == 0)
				{
					boss.setText("Boss's Name");
					emp.setText("Employee's Name");
					bossEdit.setText("");
					empEdit.setText("");
					
				}
				else if(mTabHost.getCurrentTab() == 1)
				{
					boss.setText("Saas's Name");
					emp.setText("Bahu's Name");
					bossEdit.setText("");
					empEdit.setText("");
					
				}
			}
        });
		// On API level 9 and above, the banner opens the market: link and falls back to the https
		// listing when no app handles that scheme. On older levels the banner is hidden.
		if(AstroApp.apiLevel > 8)
		{
			((ImageView) this.findViewById(R.id.img_banner_zodiac_2014)).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Showing Market
			        try
			        {
			        	startActivity(new Intent(
			                Intent.ACTION_VIEW,
			                Uri.parse("market://details?id=com.gsbook2014&referrer=utm_source%3DJalvovik%26utm_medium%3DBanner%26utm_content%3DBook%2520App%25202014%26utm_campaign%3D2014%2520Zodiac%2520Horoscope")));
			        }
			        catch (ActivityNotFoundException anfe)
			        {
			        	// Showing web page
			        	startActivity(new Intent(
					        Intent.ACTION_VIEW,
					        Uri.parse("https://play.google.com/store/apps/details?id=com.gsbook2014&referrer=utm_source%3DJalvovik%26utm_medium%3DBanner%26utm_content%3DBook%2520App%25202014%26utm_campaign%3D2014%2520Zodiac%2520Horoscope")));
			        }
				}
			});
		}
		else
		{
			((ImageView) this.findViewById(R.id.img_banner_zodiac_2014)).setVisibility(View.GONE);
		}
    }
    
    

   /**
    * Each tab's content is the view passed in, an empty TextView from onCreate, returned whatever
    * tag is asked for. What the tab really contributes is its tag and its inflated indicator.
    */
   private void setupTab(final View view, final String tag) {
	   View tabview = createTabView(mTabHost.getContext(), tag);

	   TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag)
									.setIndicator(tabview)
									.setContent(new TabHost.TabContentFactory() {
							              public View createTabContent(String tag) 
							              {
							            	  
							                  return view;
							              }
							          });

	   mTabHost.addTab(tabSpec);
   }
   /**
    * Inflates the tabs_bg layout without a parent view and writes the label into its tabsText
    * view.
    */
   private static View createTabView(final Context context, final String text) {
       View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
       TextView tv = (TextView) view.findViewById(R.id.tabsText);
       tv.setText(text);
       return view;
   }
   
   /**
    * The static JalvovikUtil.button4 is also set by other screens, so this screen's image is
    * reapplied on every resume.
    */
   protected void onResume()
   {
   	super.onResume();
       JalvovikUtil.initNavButton(this, JalvovikUtil.button4);
       JalvovikUtil.button4.setImageResource(R.drawable.relationship);
   }    
    
	 /**
	  * Fetches the text at params[0] through ProxyUrlUtil off the UI thread and hands it to
	  * ProcessData. The shared progress dialog is shown while it runs.
	  */
	 private class TickerDataTask extends UserTask<String, Void, String>
	 {
		@Override
		public void onPreExecute()
					{
						mdialog = null;
						mdialog=new ProgressDialog(RelationshipActivity.this);
						mdialog.setMessage("Please wait while loading...");
						mdialog.setIndeterminate(true);
						mdialog.setCancelable(true);
						mdialog.show();
					}
		
		@Override
		public void onPostExecute(String result) 
		{
			// Runs after doInBackground, so the dialog created in onPreExecute exists here.
			mdialog.dismiss();
			FlurryAgent.onPageView();
			ProcessData(result);
		}
		@Override
		public String doInBackground(String... params) 
		{
			// Any caught exception is reported through ReportError and leaves retStr null, which
			// ProcessData treats as no response.
			String retStr = null;
			String url = params[0];
			try 
			{
				 URL dataUrl = new URL(url);
				 ProxyUrlUtil pU = new ProxyUrlUtil();
				 retStr = pU.getProxyXML(dataUrl, RelationshipActivity.this);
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
		String Aprediction = "";
		// A null response, or one shorter than 10 characters, is ignored. Otherwise the text of
		// the first child of the element named sps is read. If that element or child is missing,
		// the exception lands in the catch and shows a toast.
		if ( result != null && result.length() >= 10 )
		{
			Document xmlContent = null;
			try
			{
				xmlContent = XMLUtil.stringToDocument(result);
				Node ENode = XMLUtil.findNamedElementNodeR(xmlContent, "sps");
				Aprediction = ENode.getFirstChild().getNodeValue();
				
				AdView adView = (AdView)this.findViewById(R.id.ad1);
                adView.loadAd(new AdRequest.Builder().build());
			}
			catch(Exception e)
			{
				Toast.makeText(RelationshipActivity.this, "Error to Document", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	}

}
