/*
 * Shows the Number Analysis screen, where two tabs, mobile number and vehicle number, share one
 * name input and one number input. Changing tab clears both inputs and swaps the second input's
 * label, keyboard and filter. The Go button checks the inputs and starts ResultActivity with the
 * raw entries, space-free copies, the current tab tag and the extras this activity was launched
 * with. Each start opens an analytics session and loads an ad. A background task can ask
 * ProxyUrlUtil for XML, show a progress dialog meanwhile and hand the result to ProcessData;
 * onPause cancels that task and closes the dialog.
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
import android.text.InputType;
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

public class NumberActivity extends Activity { 	
	
	private TabHost mTabHost;
	private ProgressDialog mdialog;
	private ImageButton mhomeButton;  
	private TextView textTitle;
	/**
	 * Extras of the launching intent, forwarded unchanged to both LandingActivity and
	 * ResultActivity.
	 */
	private Bundle bundleSET=null;
	
	/**
	 * Label and input for the name; the same label text is reused in the validation toasts.
	 */
	private TextView boss=null;
	private EditText bossEdit=null;
	
	/**
	 * Label and input for the number, whose label, filter and input type depend on the selected
	 * tab.
	 */
	private TextView emp=null;
	private EditText empEdit=null;
	
	private Button go=null;
	
	/**
	 * Cancelled in onPause if it is still running.
	 */
	private TickerDataTask mTickerDataTask=null;
	
	/**
	 * Initialises the tab host.
	 */
	private void setupTabHost() {
		// A TabHost found by id needs setup() before any tab is added or its tab widget is styled.
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Paired with onEndSession in onStop, so each visible period is one analytics session.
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
	     
	     // The task is cancelled only if it is not already cancelled; true lets a running download
	     // be interrupted.
	     if(   mTickerDataTask!=null && ! mTickerDataTask.isCancelled() ){
	    	 mTickerDataTask.cancel(true);
	     }
	     // Any exception from dismissing the dialog is printed and swallowed, so the rest of the
	     // pause still finishes.
	     try{
	     if ( mdialog != null && mdialog.isShowing()) {
	    	 mdialog.dismiss();
	     }
	     }catch (Exception e) {
	    	 e.printStackTrace();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Custom title bar
 		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
 		
		// Must follow requestWindowFeature, which Android accepts only before content is set;
		// setFeatureInt then applies the header layout as the custom title.
		setContentView(R.layout.number);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//called the titlebar screen		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
		
		//Resource setting
		
		textTitle=(TextView)findViewById(R.id.textTitleRelation);
		
		/**
		 * Tabs: mobile number / vehicle number
		 */
		setupTabHost();
		// Set after setupTabHost, because the tab widget exists only after setup().
		mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
		
		// The tag is both the tab label and the identifier sent as rela-type, so changing the text
		// changes what ResultActivity receives.
		setupTab(new TextView(this), "Mobile Number"); //first tag set and title set
		setupTab(new TextView(this), "Vehicle Number"); //second tag set and title set
		
		//getintent data
		Bundle bundle=getIntent().getExtras();		
		bundleSET=bundle;
		
		//home button initilization
		mhomeButton=(ImageButton)findViewById(R.id.homeButton);
		mhomeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// CLEAR_TOP brings an existing LandingActivity forward and finishes the activities
				// above it, instead of stacking a new one.
				Intent intent = new Intent(NumberActivity.this, LandingActivity.class);        			  		
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				intent.putExtras(bundleSET);
				startActivity(intent);
			}
		});
		
		// Relation object byID
		boss=(TextView)findViewById(R.id.text1);
		bossEdit=(EditText)findViewById(R.id.edit1);
						
		emp=(TextView)findViewById(R.id.text2);
		empEdit=(EditText)findViewById(R.id.edit2);
		
		go=(Button)findViewById(R.id.r1go);
				
		setTitle("Number Analysis");
		textTitle.setText("Number Analysis");		
		
		//mobile number only number input
		empEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		//bossedit only String input
		bossEdit.setFilters(new InputFilter[]{filterLetter});
		// filterDigit is set together with the number keyboard; the tab listener replaces both on
		// a tab change.
		empEdit.setFilters(new InputFilter[]{filterDigit});
		
		go.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in order: both empty, name empty, number empty, number too short. For
				// example, with both empty the toast reads "Your Name & Mobile Number Should not
				// be blank".
				if(bossEdit.getText().length()<1 && empEdit.getText().length()<1)
				{
					Toast.makeText(NumberActivity.this, 
							boss.getText()+" & "+emp.getText()+" Should not be blank", 
							Toast.LENGTH_SHORT).show();
				}
				else if(bossEdit.getText().length()<1)
				{
					Toast.makeText(NumberActivity.this, 
							boss.getText()+" Should not be blank", 
							Toast.LENGTH_SHORT).show();
				}
				else if(empEdit.getText().length()<1)
				{
					Toast.makeText(NumberActivity.this, 
							emp.getText()+" Should not be blank", 
							Toast.LENGTH_SHORT).show();
				}
				else if(empEdit.getText().length()<10 && getTitle().toString().equalsIgnoreCase("NUMBER ANALYSIS"))
				{
					Toast.makeText(NumberActivity.this, 
							emp.getText()+" Should not be less than 10 characters", 
							Toast.LENGTH_SHORT).show();
				}
				else
				{
					Intent intent = new Intent(NumberActivity.this,ResultActivity.class);        
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
					intent.putExtras(bundleSET);
					// The tag of the selected tab, for example "Vehicle Number".
					intent.putExtra("rela-type", mTabHost.getCurrentTabTag().toString());
					intent.putExtra("rela-first",bossEdit.getText().toString());
					intent.putExtra("rela-second",empEdit.getText().toString());
					
					//space remove
					StringBuffer firstRela=new StringBuffer(bossEdit.getText().toString());					
					StringBuffer secondRela=new StringBuffer(empEdit.getText().toString());
					
					// Deleting a space and stepping i back re-tests the same index, so runs of
					// spaces go too. Trace for "a b c": at i=1 the space goes, leaving "ab c", and
					// at i=2 the next space goes, leaving "abc".
					for(int i=0;i<firstRela.length();i++)
					{
						if(firstRela.indexOf(" ")==i)
						{
							firstRela.deleteCharAt(i--);
							
						}
					}
					for(int i=0;i<secondRela.length();i++)
					{
						if(secondRela.indexOf(" ")==i)
						{
							secondRela.deleteCharAt(i--);
						}
					}
					
					// The space-free copies go alongside the raw values sent under rela-first and
					// rela-second.
					intent.putExtra("rela-firstEncode",firstRela.toString());
					intent.putExtra("rela-secondEncode",secondRela.toString());
					startActivity(intent);
				}
			}
		});
		
		/**
		 * On tab change reset the labels, inputs and filters
		 */
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
		    
		    public void onTabChanged(String value) 
		    { 
		    	// Both inputs are cleared on every change, so no text entered under the other
		    	// tab's filter stays behind.
		    	LogSnap.i("******ANN CLICK TAB NUMBER","------"+mTabHost.getCurrentTab());
		    	if(mTabHost.getCurrentTab()==0){
		        	boss.setText("Your Name");
		        	emp.setText("Mobile Number");
		        	//Empty Values put
		        	bossEdit.setText("");
		        	empEdit.setText("");
		        	
		        	//bossedit only String input
					bossEdit.setFilters(new InputFilter[]{filterLetter});
					empEdit.setFilters(new InputFilter[]{filterDigit});
					
					//mobile number only number input
					empEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		        	
		        }
		        else if(mTabHost.getCurrentTab()==1){
		        	boss.setText("Your Name");
		        	emp.setText("Vehicle Number");
		        	bossEdit.setText("");
		        	empEdit.setText("");
		        	
		        	//bossedit only String input, vehicle number letters and digits
		        	bossEdit.setFilters(new InputFilter[]{filterLetter});
		        	// Vehicle numbers take letters, so the keyboard switches to text; tab 0
		        	// switches it back to the number keyboard.
		        	empEdit.setFilters(new InputFilter[]{filterLetterOrDigit});
		        	empEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
				}
		    }});
	        
			// Marks this screen's navigation button; onResume repeats it so the mark comes back
			// when the user returns here.
			JalvovikUtil.initNavButton(this,JalvovikUtil.button5);
			JalvovikUtil.button5.setImageResource(R.drawable.number);
			//Add Book Promotion.
			if ( AstroApp.apiLevel > 8){
		            {ImageView img = (ImageView)this.findViewById(R.id.img_banner_zodiac_2014);
								        // The banner opens the store listing through the market
								        // scheme and falls back to the web page when no activity
								        // handles that scheme.
								        img.setOnClickListener(new View.OnClickListener() {						
											@Override
											public void onClick(View v) {
												try {
											        startActivity(new Intent(Intent.ACTION_VIEW, 
										                    Uri.parse("market://details?id=com.gsbook2014&referrer=utm_source%3DExampleStudio%26utm_medium%3DBanner%26utm_content%3DBook%2520App%25202014%26utm_campaign%3D2014%2520Zodiac%2520Horoscope")));
											       	 } catch (ActivityNotFoundException anfe) {
											       		//No market app: open the store page in the browser
											       		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.gsbook2014&referrer=utm_source%3DExampleStudio%26utm_medium%3DBanner%26utm_content%3DBook%2520App%25202014%26utm_campaign%3D2014%2520Zodiac%2520Horoscope")));
												
											        }
									
											}
										});}
			}
			else{
				((ImageView)this.findViewById(R.id.img_banner_zodiac_2014)).setVisibility(View.GONE);
			}
	          	
	}
	
   	private void setupTab(final View view, final String tag) {
		// The tab's indicator is a view inflated from tabs_bg showing the tag text, while its
		// content is the view passed in.
		View tabview = createTabView(mTabHost.getContext(), tag);
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {

			public View createTabContent(String tag) {
				return view;
			}
		});
		mTabHost.addTab(tabSpec);
	}

	private static View createTabView(final Context context, final String text) {
		// With a null root, the layout parameters of the inflated root are not applied; the tab
		// widget sets its own.
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		JalvovikUtil.initNavButton(this,JalvovikUtil.button5);
		JalvovikUtil.button5.setImageResource(R.drawable.number);
		
	}
	
	//Relation ticker Part
	private class TickerDataTask extends UserTask<String, Void, String> {
		
		  //Progress Dialog Build
		  public void onPreExecute() {
			  
			  // A new dialog is created for each run and stored in the field, so onPause and
			  // onPostExecute close the most recent one.
			  mdialog = new ProgressDialog(NumberActivity.this);
			  mdialog.setMessage("Please wait while loading...");
			  mdialog.setIndeterminate(true);
			  mdialog.setCancelable(true);
			  mdialog.show();
		  }
		  
		  /**
		   * Closes the progress dialog, records a page view, then passes on the downloaded string,
		   * which may be null.
		   */
		  public void onPostExecute(String data) {
			  mdialog.dismiss();
			  FlurryAgent.onPageView();
			  ProcessData(data);
		  }
		 
		  /**
		   * params[0] must be a URL string. Any failure is reported with its exception class, and
		   * the method returns null, which ProcessData ignores.
		   */
		  @Override
		  public String doInBackground(String... params) {
			  
			  String retStr = null;

			  /* Pass the Url inserted by the user */
			  String url = params[0];
		        URL dataUrl=null;
		        
		  	try {
		  		dataUrl = new URL(url );		  		
		  		ProxyUrlUtil pU=new ProxyUrlUtil();
		  		
		  		retStr = pU.getProxyXML(dataUrl,NumberActivity.this);
		  			  		
		  	} catch (MalformedURLException e) {
		  		e.printStackTrace();				
				ReportError.OnErr("CommAct Url",e.getMessage(), e.getClass().toString());					

		  	}catch (IOException e) {
		  		e.printStackTrace();				
				ReportError.OnErr("CommAct IO",e.getMessage(), e.getClass().toString());
				
			}
		  	catch(Exception e)
		  	{
		  		e.printStackTrace();				
				ReportError.OnErr("CommAct",e.getMessage(), e.getClass().toString());
		  	}
		    return retStr;
		  }
		}	 
    

    /**
     * Process the data received from the server. 
     * 
     * @param data
     *          XML string received from the server
     */
    private void ProcessData(String data) {
    	
    	// Input that is null or under 10 characters is skipped without any message.
    	if(data!=null && data.length()>=10){
			String Aprediction="";
             
			try {
					Document doc = XMLUtil.stringToDocument(data);
				    // If there is no "sps" element or it has no child, the exception lands in the
				    // catch below and shows the error toast.
				    Aprediction=XMLUtil.findNamedElementNodeR(doc, "sps").getFirstChild().getNodeValue();
				
				// The ad is reloaded only after a successful parse.
				AdView adView = (AdView) this.findViewById(R.id.ad1);
			    adView.loadAd(new AdRequest.Builder().build());
				
			} catch (Exception e) {
				
				Toast.makeText(NumberActivity.this, "Error to Document", Toast.LENGTH_SHORT).show();				
				e.printStackTrace();
				
			} 
    	}
    	
    }
	
	//LETTER FILTERING: letters and spaces are accepted
    InputFilter filterLetter = new InputFilter() {  
        // Returning null keeps the inserted text as typed. A space passes; at any other non-letter
        // the source is returned without its characters that are neither letters nor spaces. For
        // a single keystroke that is an empty string, so the key is discarded.
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {  
            for (int i = start; i < end; i++) {  
                // Example: typing "ab1" in one insertion returns "ab", so the digit is dropped
                // while the letters stay.
                if (!Character.isLetter(source.charAt(i))) {  
                    if (source.charAt(i) == ' ') {  
                        continue;
                       
                    }
                    //drop the characters that are neither letters nor spaces
                    return source.subSequence(start, end).toString().replaceAll("[^\\p{L} ]", ""); 
                }  
            }  
            return null; 
                
        }  
    };
    
    InputFilter filterLetterOrDigit = new InputFilter() {  
        // Works like filterLetter, but letters, digits, spaces and hyphens pass, since vehicle
        // numbers may contain them.
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {  
            for (int i = start; i < end; i++) {  
                if (!Character.isLetterOrDigit(source.charAt(i))) {
                	//Vehicle no may contain " " and "-"
                	if(source.charAt(i) ==' '||source.charAt(i) =='-'){
                		continue;
                	}
                	else
                    return source.subSequence(start, end).toString().replaceAll("[^\\p{L}\\p{Nd} -]", ""); 
                }  
            }  
            return null; 
                
        }  
    };
    
    //Digit filter
    InputFilter filterDigit = new InputFilter() {  
        // Accepts only digits. At the first non-digit the inserted range loses its non-digits,
        // which discards a single typed key.
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {  
            for (int i = start; i < end; i++) {  
               if(!Character.isDigit(source.charAt(i))) {  
                 // Example: pasting "98-76" returns "9876", because \P{Nd} matches every character
                 // that is not a decimal digit.
                 return source.subSequence(start, end).toString().replaceAll("\\P{Nd}", ""); 
                }  
                   
            }  
            return null; 
        }  
    };
}
