/*
 * Shows a horoscope for one zodiac sign: a period prediction (daily, weekly, monthly or yearly)
 * or, from a birth date, a zodiac profile, each fetched from a web service into an image, name,
 * date range and description. The spinner listener picks the period and builds the request URL.
 * Its zodiac entry instead opens a date picker, and updateDisplay turns the chosen date into a
 * birthDate query. TickerDataTask fetches the XML through ProxyUrlUtil and hands it to
 * ProcessData, which reads the "sps" element itself or, when zodiacFlag is set, gives the text to
 * AstroParser with this activity as its CallBackXML receiver. The fields mpos, mZodiac, type and
 * position carry state between these steps; onPause cancels a running fetch, and onResume selects
 * the first spinner entry again.
 */
package com.jalvovik.astro;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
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
import com.jalvovik.util.XMLUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.w3c.dom.Node;

public class ShowPredActivity extends Activity implements CallBackXML {
    static final int DATE_DIALOG_ID = 1;
    /**
     * Parallel to mNames and mZdates: all three arrays list the twelve signs in the same order, so
     * one index (mpos) picks the matching icon, name and date range.
     */
    private static Integer[] mThumbIds = {
                    R.drawable.aries,    R.drawable.taurus,      R.drawable.gemini,      R.drawable.cancer,
                    R.drawable.leo,      R.drawable.virgo,       R.drawable.libra,      R.drawable.scorpio,
                    R.drawable.sagi,   R.drawable.capri,     R.drawable.aquarius, R.drawable.pisces
    };

    private static String[] mNames = {
            "Aries","Taurus","Gemini","Cancer",
            "Leo","Virgo","Libra","Scorpio",
            "Sagittarius","Capricorn","Aquarius","Pisces"
        };
    private static String[] mZdates = {
            "Mar 21 - Apr 19","Apr 20 - May 20","May 21 - Jun 20",
            "Jun 21 - Jul 22","Jul 23 - Aug 22","Aug 23 - Sep 22",
            "Sep 23 - Oct 22", "Oct 23 - Nov 21","Nov 22 - Dec 21",
            "Dec 22 - Jan 19","Jan 20 - Feb 18","Feb 19 - Mar 20"
        };
    
    /**
     * Intent extras as received, passed on unchanged whenever the home button or back key starts
     * LandingActivity.
     */
    private Bundle bundleSET;
    private TickerDataTask mTickerDataTask = null;
    private ImageView Zimage=null;
    private TextView Ztitle=null;
    private TextView Zdate=null;
    private TextView Zdesc=null;
    private TextView Zlupdate=null;
    private TextView Zadd=null;
    /**
     * Index into the three sign arrays; it must stay within 0..11, since ProcessData indexes the
     * arrays with it without a check.
     */
    private int mpos;
    private String mZodiac;
    private String mZodiacType;
    /**
     * Set only while a birth-date request is pending, so ProcessData sends that response to
     * AstroParser instead of reading "sps".
     */
    private boolean zodiacFlag=false;
    private Spinner spinner=null;
    private AstroParser parseme=null;
    private Button mShareButton;
    private SharePannel sharePannel;
    /**
     * Spinner index of the last period selected (Daily 0 to Yearly 3); the date dialog's cancel
     * button uses it to select that entry again.
     */
    private int position=0;
    /**
     * Period label used in the window title and the share text; for a birth-date request it holds
     * the formatted date.
     */
    private String type="";
    private ImageButton mhomeButton;
    private Context conte;
    
    /**
     * One progress dialog shared by all fetches; each TickerDataTask replaces it in onPreExecute
     * and dismisses it in onPostExecute.
     */
    private ProgressDialog mdialog;
    /**
     * mYear, mMonth and mDay start as today's date and then hold the last birth date picked;
     * mMonth is 0-based, as in Calendar and DatePicker.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private TextView textTitle;
    private DatePickerDialog dpckr;
    
    /*******************************************************************
    *   FlurryAgent Layer
    * *****************************************************************/
   @Override
   public void onStart(){
        super.onStart();
        // Flurry onStartSession
        FlurryAgent.onStartSession(ShowPredActivity.this, "YOUR_FLURRY_API_KEY");
        
        // A new banner ad request is made every time the activity becomes visible.
        AdView adView = (AdView)this.findViewById(R.id.ad1);
      	AdRequest ar = new AdRequest.Builder().build();
      	
      	adView.loadAd(ar);
   }
   @Override
    public void onStop(){
         super.onStop();
         FlurryAgent.onEndSession(ShowPredActivity.this);
    }
   /*******************************************************************
    *   FlurryAgent Layer...end
    * *****************************************************************/
    @Override
    public void onPause(){
        super.onPause();
        // Stops a fetch that is still running so its result does not arrive while the activity is
        // paused; onResume uses the cancelled state to load again.
        if(mTickerDataTask!=null)
        {
            if(mTickerDataTask.getStatus() != AsyncTask.Status.FINISHED)
                    mTickerDataTask.cancel(true);
        }
        // Dismissal is guarded because the dialog's window may already be gone; any exception here
        // is only logged.
        try{
        	 if(mdialog!=null)
             {
                 if(mdialog.isShowing())
                     mdialog.dismiss();
             }
        }
        catch(Exception e){
        	e.printStackTrace();
        }       
    }    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showpredict);
        this.conte = this;
        LogSnap.i("IN ShowPredActivity...", "IN ShowPredActivity...");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
        // Values given by the caller: the sign name, the period, and the sign's index into the
        // sign arrays.
        Bundle bundle = getIntent().getExtras();
        textTitle = (TextView)findViewById(R.id.textTitleRelation);
        mZodiac = bundle.getString("Zodiac");
        mZodiacType = bundle.getString("ZType");
        mpos=bundle.getInt("position", 0);
        // If either extra is missing, both are replaced, so the sign and period always come as a
        // pair, and mpos follows the sign.
        if(mZodiac==null || mZodiacType==null)
        {
            mZodiac= "Taurus";
            mZodiacType= "DAILY";
            mpos= 1;
        }
        
        // Kept so that later navigation back to LandingActivity gets the same extras this activity
        // was started with.
        this.bundleSET = bundle;
        
        this.mhomeButton =(ImageButton)findViewById(R.id.homeButton);
        	this.mhomeButton.setOnClickListener(new OnClickListener(){
        		@Override
        		public void onClick(View arg0) {
        			Intent intent = new Intent(ShowPredActivity.this,LandingActivity.class);
        			// CLEAR_TOP reuses an existing LandingActivity instance in the task instead of
        			// stacking another copy on top of this one.
        			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			intent.putExtras(bundleSET);
        			startActivity(intent);
        		}
        	});  

        
        	// Seeds the date picker with today's date until the user picks a birth date.
        	final Calendar c = Calendar.getInstance();
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
        // layout views...
        Zimage=(ImageView)findViewById(R.id.img1);
        Ztitle=(TextView)findViewById(R.id.title1);
        Zdate=(TextView)findViewById(R.id.title2);
        Zdesc=(TextView)findViewById(R.id.desc1);
        Zlupdate=(TextView)findViewById(R.id.tlastupdate);
        Zadd=(TextView)findViewById(R.id.UAdd);
        spinner = (Spinner) findViewById(R.id.spinner);
        // Spinner entries come from the planets_array resource; the listener matches their text,
        // ignoring case, against DAILY, WEEKLY, MONTHLY, YEARLY and ZODIAC.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.planets_array, R.layout.my_spinner_text);
         
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
        // Starts with a Daily title whatever period came in ZType; the listener changes it once
        // the data arrives.
        this.setTitle(" " + mZodiac + " : Daily");
        textTitle.setText(" " + mZodiac + " : Daily");
        JalvovikUtil.initNavButton(this, JalvovikUtil.button1);
        sharePannel = new SharePannel(this);
        // set action button event...
        mShareButton = (Button) findViewById(R.id.share);
        // Sets initial share text before any data has loaded, built from the layout's default
        // title text and an empty type; ProcessData and setXMLResponse set it again after each
        // load.
        sharePannel.setMessage(Ztitle.getText() + " : " + type, 
                Ztitle.getText() + " : " + type + Zdesc.getText(), null);
        this.mShareButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ShowPredActivity.this.show();
            }
        });
        
        // Add Zodiac 2014 Banner //
        if (AstroApp.apiLevel > 8) {
        	ImageView mImgBanner = (ImageView) findViewById(R.id.img_banner_zodiac_2014);
            mImgBanner.setOnClickListener(new OnClickListener() {
    			
    			@Override
    			public void onClick(View arg0) {
    				try {
    		    		startActivity(new Intent(Intent.ACTION_VIEW,
    		    				Uri.parse("market://details?id=com.gsbook2014&referrer=utm_source%3DExampleVendor%26utm_medium%3DBanner%26utm_content%3DBook%2520App%25202014%26utm_campaign%3D2014%2520Zodiac%2520Horoscope")));
    				}
    				catch(ActivityNotFoundException e) {
    					// no market app installed, open the store page in a browser
    					startActivity(new Intent(Intent.ACTION_VIEW,
    							Uri.parse("https://play.google.com/store/apps/details?id=com.gsbook2014&referrer=utm_source%3DExampleVendor%26utm_medium%3DBanner%26utm_content%3DBook%2520App%25202014%26utm_campaign%3D2014%2520Zodiac%2520Horoscope")));
    				}
    				
    			}
    		});
		}
		else
			((ImageView) findViewById(R.id.img_banner_zodiac_2014)).setVisibility(View.GONE);
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Resets position to match the spinner's first entry, so a cancelled date dialog returns
        // to that entry after a resume. A fetch that onPause cancelled loads again: through this
        // selection, or, when the first entry is already selected, by selecting it once more.
        position=0;
        if(mTickerDataTask!=null && mTickerDataTask.isCancelled() && spinner.getSelectedItemPosition()==0)
            new MyOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
        this.spinner.setSelection(0);
        JalvovikUtil.initNavButton(this, JalvovikUtil.button1);
        
    }
    
    /**
     * Maps a sign name, ignoring case, to the greeting form used after "Dear"; a name not in the
     * list gives an empty string.
     */
    private String ZodiacTitle(String Zodiac)
    {
        String Zadd="";
        if (Zodiac.equalsIgnoreCase("Aries"))
                Zadd="Arian";
        else if (Zodiac.equalsIgnoreCase("Taurus"))
                Zadd="Taurean";
        else if (Zodiac.equalsIgnoreCase("Gemini"))
                Zadd="Geminian";
                else if (Zodiac.equalsIgnoreCase("Cancer"))
                Zadd="Cancerian";
                else if (Zodiac.equalsIgnoreCase("Leo"))
                Zadd="Leonian";
                else if (Zodiac.equalsIgnoreCase("Virgo"))
                Zadd="Virgoan";
                else if (Zodiac.equalsIgnoreCase("Libra"))
                Zadd="Libran";
                else if (Zodiac.equalsIgnoreCase("Scorpio"))
                Zadd="Scorpio";
                else if (Zodiac.equalsIgnoreCase("Sagittarius"))
                Zadd="Saggitarian";
                else if (Zodiac.equalsIgnoreCase("Capricorn"))
                Zadd="Capricorn";
                else if (Zodiac.equalsIgnoreCase("Aquarius"))
                Zadd="Aquarian";
                else if (Zodiac.equalsIgnoreCase("Pisces"))
                Zadd="Piscean";      

        return Zadd;
    }
    
        
    private void ProcessData(String data) {
        	// check data is valid or not???
        if(data==null || data.length()<10)
        	Zdesc.setText("No data. Please check Internet Connectivity");
        else
        {
            if(zodiacFlag)
            {
                // Gives the raw XML to AstroParser; the result reaches setXMLResponse or
                // setXMLResponseError, and both clear parseme.
                parseme =new AstroParser(data, this);
                zodiacFlag=false;
            }
            else
            {
                String Aprediction = "";
                
                try {
    	            // Expects the period text as the first child of the first "sps" element; if
    	            // parsing fails, the toast appears, Aprediction stays empty and the ad is not
    	            // reloaded.
    	            Node containerNode = XMLUtil.stringToDocument(data) ;
    	            Node itemNode = XMLUtil.findNamedElementNodeR(containerNode, "sps");
    	            Aprediction= itemNode.getFirstChild().getNodeValue();
    	            AdView adView = (AdView)this.findViewById(R.id.ad1);
    	          	AdRequest ar = new AdRequest.Builder().build();
    	          	
    	          	adView.loadAd(ar);
                } catch (Exception e) {
    	            Toast.makeText(this,"Error to Document",Toast.LENGTH_SHORT ).show();
    	            e.printStackTrace();
                }
                
                // Date.getMonth is 0-based and getDay counts from 0 for Sunday; both are passed
                // unchanged to JalvovikUtil.
                Date c = new Date();
                int mMonth=c.getMonth();
                int mDay = c.getDate();
                int DayofWeek=c.getDay();
                String Month=JalvovikUtil.getMonth(mMonth);
                	LogSnap.d("ShowPred", Integer.toString(DayofWeek));
                String weekday=JalvovikUtil.getDay(DayofWeek);
                this.setTitle(" " +  mZodiac + " : "+ type);
                // The display is filled even after a parse error, so the description can end up
                // blank while the sign fields and date are refreshed.
                Zimage.setImageResource(mThumbIds[mpos]);
                Ztitle.setText(mNames[mpos]);
                Zdate.setText(mZdates[mpos]);
                Zdesc.setText(Aprediction);
                // Shows today's weekday, day and month name, as returned by JalvovikUtil, as the
                // last-update line.
                Zlupdate.setText(weekday + ", " + Integer.toString(mDay) + " " + Month);
                Zadd.setText("Dear "+ ZodiacTitle(mNames[mpos]));
                sharePannel.setMessage(Ztitle.getText()+ " : " + type
                        , Ztitle.getText()+ " : " + type 
                        + Zdesc.getText(), null);
            }
        }
    }
    
    // date of birth picker dialog //
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DATE_DIALOG_ID:
            // The picker opens with mYear, mMonth and mDay; picking a date calls mDateSetListener.
            this.dpckr = new DatePickerDialog(this, mDateSetListener, 
            		mYear, mMonth, mDay);
            // Cancel selects the last period entry again, and that selection runs the listener,
            // which clears zodiacFlag and loads that period.
            dpckr.setButton(DialogInterface.BUTTON_NEGATIVE,
            		getString(android.R.string.cancel),
            		new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_NEGATIVE) 
								ShowPredActivity.this.spinner.setSelection(ShowPredActivity.this.position);
						}
					});
            TextView textTitle = new TextView(this);
            textTitle.setTextSize(17);
            textTitle.setPadding(10, 5, 5, 5);
            textTitle.setText(Html.fromHtml("<b>  Enter your Date of Birth</b>"));
            dpckr.setCustomTitle(textTitle);
            
            return dpckr;
        }
        // Any other dialog id gets no dialog.
        return null;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DATE_DIALOG_ID:
            // showDialog reuses the dialog made in onCreateDialog, so the date is set again here
            // and the picker reopens on the last date picked.
            dpckr.updateDate(mYear, mMonth, mDay);
            TextView textTitle = new TextView(this);
            textTitle.setPadding(10,5, 5, 5);
            textTitle.setTextSize(17);
            textTitle.setText(Html.fromHtml("<b>  Enter your Date of Birth</b>"));
            dpckr.setCustomTitle(textTitle);
            break;
        }
    }

    /**
     * Stores the picked date, month still 0-based, and starts the birth-date fetch through
     * updateDisplay.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, 
                int monthOfYear, int dayOfMonth) {
        	// set title of dialog
        	TextView textTitle = new TextView(ShowPredActivity.this.conte);
        	textTitle.setPadding(10,5, 5, 5);
        	textTitle.setTextSize(17);
        	textTitle.setText(Html.fromHtml("<b>  Enter your Date of Birth</b>"));
            dpckr.setCustomTitle(textTitle);
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            updateDisplay();
        }
     };

    /**
     * Builds the birth-date request as ddMMyyyy. For example, 5 March 1990 arrives as mDay 5,
     * mMonth 2, mYear 1990; it gives day "05", mM "03", birthDate=05031990, and type "Zodiac for
     * Date of Birth 05-Mar-1990".
     */
    private void updateDisplay() {
        String mM;
        TextView textTitle = new TextView(this);
        textTitle.setPadding(10,5, 5, 5);
    	textTitle.setTextSize(17);
    	textTitle.setText(Html.fromHtml("<b>  Enter your Date of Birth</b>"));
        dpckr.setCustomTitle(textTitle);
        // Shifts to a 1-based month only to format it with two digits, then shifts back so mMonth
        // stays 0-based for the next time the picker opens.
        this.mMonth=this.mMonth+1;
        mM=Integer.toString(mMonth);
	   if (mMonth<10) //for mm
	   	mM="0"+mM;
	   this.mMonth=this.mMonth-1;
	   String day=Integer.toString(mDay);
	   if (mDay<10)//for dd
	      day="0"+day;
   		type = " Zodiac for Date of Birth " + day + mM + this.mYear;
   		String CommUrl="http://astro.example/getastrodetails.php?type=zodiac&birthDate="+day+ mM + this.mYear;
   		// mM now changes from the two-digit number to a month abbreviation used only in the
   		// display label; the URL has already been built with the number.
   		switch (this.mMonth+1)
   		{
   	    case 1:
   	        mM="Jan";
   	        break;
   	    case 2:
   	        mM="Feb";
   	        break;
   	    case 3:
   	        mM="Mar";
   	        break;
   	    case 4:
   	        mM="Apr";
   	        break;
   	    case 5:
   	        mM="May";
   	        break;
   	    case 6:
   	        mM="Jun";
   	        break;
   	    case 7:
   	        mM="Jul";
   	        break;
   	    case 8:
   	        mM="Aug";
   	        break;
   	    case 9:
   	        mM="Sep";
   	        break;
   	    case 10:
   	        mM="Oct";
   	        break;
   	    case 11:
   	        mM="Nov";
   	        break;
   	    case 12:
   	        mM="Dec";
   	        break;    
   		}      
   		// Replaces the label set above with the dashed form shown in the title and share text.
   		type = "Zodiac for Date of Birth " + day + "-" + mM + "-" + this.mYear;
   		// zodiacFlag is still true from the spinner's ZODIAC selection, so ProcessData sends this
   		// response to AstroParser.
   		mTickerDataTask = (TickerDataTask) new TickerDataTask().execute(CommUrl);
    }//updateDisplay
    
    @Override
    public void setXMLResponse(Vector<Object> bean) {
       if(parseme!=null)
             parseme=null;
       // Uses only the first bean, which must be an AstroBean.
       AstroBean b = (AstroBean) bean.elementAt(0);
       
       try {
    	   AdView adView = (AdView)this.findViewById(R.id.ad1);
       	AdRequest ar = new AdRequest.Builder().build();
       	
       	adView.loadAd(ar);
        } catch (Exception e) {
            Toast.makeText(this,"Error to Document",Toast.LENGTH_SHORT ).show();
            e.printStackTrace();
        }
       Date c = new Date();
       int mMonth=c.getMonth();
       int DayofWeek=c.getDay();
       JalvovikUtil.getMonth(mMonth);
       	LogSnap.d("ShowPred", Integer.toString(DayofWeek));
       JalvovikUtil.getDay(DayofWeek);
       // Finds the sign named by getP2 in mNames, ignoring case; if no name matches, pos stays 0,
       // so Aries is shown.
       String SZodiac = b.getP2();
       int pos = 0;
       for (int i=0; i<mNames.length; i++) {
    	   if (mNames[i].equalsIgnoreCase(SZodiac)) {
    		   pos = (i);
    		   break;
    	   }
       }
    	// Updating mpos and mZodiac makes later period selections ask for the sign returned by the
    	// profile instead of the one passed in.
    	mpos=pos;
    	mZodiac = mNames[pos];
        this.setTitle(" " + mZodiac + " : "+ "Zodiac Profile");
        Zimage.setImageResource(mThumbIds[pos]);
        Ztitle.setText(mNames[pos]);
        Zdate.setText(mZdates[pos]);
        Zdesc.setText(b.getC());
        // A profile has no last-update date, so the line is cleared.
        Zlupdate.setText("");
        Zadd.setText("Dear "+ZodiacTitle(mNames[mpos]));
        sharePannel.setMessage(Ztitle.getText()+ " : " + type
                , Ztitle.getText()+ " : " + type 
                + Zdesc.getText(), null);
    }

    @Override
    public void setXMLResponseError(Exception e,String emsg) {
        // Clears the parser reference and shows the parser's message; the screen keeps its
        // previous contents.
        this.parseme=null;
        Toast.makeText(this,emsg,Toast.LENGTH_SHORT ).show();
        e.printStackTrace();

        
    }
    /**
     * Fetches one URL, given as params[0], and passes the response text, or null on any error, to
     * ProcessData.
     */
    private class TickerDataTask extends  UserTask<String, Void, String> {

        public void onPreExecute(){
       	 mdialog = new ProgressDialog(ShowPredActivity.this);
       	 	mdialog.setMessage("Please wait while loading...");
       	 	mdialog.setIndeterminate(true);
       	 	// Cancelling the progress dialog by the user only closes it; the fetch keeps running,
       	 	// and its result is still shown.
       	 	mdialog.setCancelable(true);
       	 	mdialog.show();
        }  

		@Override
		public void onPostExecute(String data){
			// Closes this task's progress dialog before the response is shown; onPause may have
			// closed it already.
			mdialog.dismiss();
	        FlurryAgent.onPageView();
			ProcessData(data);
		}

		@Override
		public String doInBackground(String... params) {
			URL dataUrl;
			String retStr = null;
			String url=params[0];
			try{
				LogSnap.i("Zodiac DOB URL ", url);
				dataUrl = new URL(url);
				ProxyUrlUtil pU = new ProxyUrlUtil();
				// ProxyUrlUtil reads the URL's content with this activity as context; retStr stays
				// null if it throws.
				retStr = pU.getProxyXML(dataUrl, ShowPredActivity.this);
                
			}
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                ReportError.OnErr("CommAct Url", e.getMessage(),e.getClass().toString());

            }
            catch (IOException e)
            {
                e.printStackTrace();
                ReportError.OnErr("CommAct IO", e.getMessage(),e.getClass().toString());

            }
            catch (Exception e)
            {
                e.printStackTrace();
                ReportError.OnErr("CommAct", e.getMessage(),e.getClass().toString());

            }
			return retStr;
		}

		
    }    
    
    
    private void show() {
    	    sharePannel.show();
    }

    /**
     * Chooses what to load from the selected entry's text. Each period entry records its index in
     * position and starts a fetch for mZodiac at once, while ZODIAC opens the date picker and
     * waits; text matching none of these does nothing.
     */
    public class MyOnItemSelectedListener implements OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, 
                View view, int pos, long id) {
        String CommUrl;
        // Clears any birth-date request left pending by a cancelled or dismissed picker, so a
        // period response is not sent to AstroParser.
        zodiacFlag=false;
        
		if(parent.getItemAtPosition(pos).toString().equalsIgnoreCase("DAILY")){
			type="Daily";
			position=0;
			// mZodiac goes into the query string as is; the sign names in mNames are plain
			// letters.
			CommUrl="http://astro.example/getastrospeaks.php?key="+mZodiac+"&type=DAILY";
			mTickerDataTask = (TickerDataTask) new TickerDataTask().execute(CommUrl);
		}
        else if(parent.getItemAtPosition(pos).toString().equalsIgnoreCase("WEEKLY"))
        {
        	type="Weekly";
        	position=1;
        	CommUrl="http://astro.example/getastrospeaks.php?key="+mZodiac+"&type=WEEKLY";
    		mTickerDataTask = (TickerDataTask) new TickerDataTask().execute(CommUrl);

        }
        else if(parent.getItemAtPosition(pos).toString().equalsIgnoreCase("MONTHLY"))
        {
        	  type="Monthly";
        	  position=2;
          	CommUrl="http://astro.example/getastrospeaks.php?key="+mZodiac+"&type=MONTHLY";
      		mTickerDataTask = (TickerDataTask) new TickerDataTask().execute(CommUrl);

        }
                else if(parent.getItemAtPosition(pos).toString().equalsIgnoreCase("YEARLY"))
                {
                  	  type="Yearly";
                  	  position=3;
                	CommUrl="http://astro.example/getastrospeaks.php?key="+mZodiac+"&type=YEARLY";
            		mTickerDataTask = (TickerDataTask) new TickerDataTask().execute(CommUrl);

                }
                else if(parent.getItemAtPosition(pos).toString().equalsIgnoreCase("ZODIAC"))
                {
                    type= "Zodiac";
                    // The fetch begins only after a date is picked; until then, zodiacFlag marks
                    // the next response as a profile.
                    zodiacFlag=true;
                                    showDialog(DATE_DIALOG_ID);
                }
        }

        public void onNothingSelected(AdapterView<?> parent) {
          // Do nothing.
        }
    }
    
    @Override
    public void onBackPressed(){
    	// super finishes this activity; LandingActivity is then started with CLEAR_TOP and the
    	// original extras, as the home button does.
    	super.onBackPressed();
    	Intent intent = new Intent(this,LandingActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundleSET);
    	startActivity(intent);
    }
}
