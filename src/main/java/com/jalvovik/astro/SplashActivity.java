/*
 * Shows a splash screen while a background thread checks connectivity, updates visit data in the
 * shared "AstroPref" preferences and picks the next screen. For a returning user, the thread
 * compares now with either the stored first-run time or the last visit time, which sets _regScreen
 * or _popularScreen. After a wait that a touch can cut short, its finally block bumps the access
 * count, records this visit, and starts the signup or landing screen with optional extras. With no
 * network it posts a toast through mHandler and returns, but the finally block still runs and
 * navigates.
 */
package com.jalvovik.astro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalvovik.astroservice.FetcherN;
import com.jalvovik.util.LogSnap;
import com.jalvovik.util.ProxyUrlUtil;

import java.io.IOException;
import java.net.URL;
import java.util.Calendar;

public class SplashActivity extends Activity
{
	public static final String PREFS_NAME = "AstroPref";

	/**
	 * volatile because onTouchEvent clears it on the UI thread while the splash thread polls it.
	 */
	protected volatile boolean _active = true;
	/**
	 * Length of the splash wait in milliseconds, counted in steps of 100.
	 */
	protected int _splashTime = 1500;
	protected boolean _regScreen = false;
	protected boolean _popularScreen = false;

	private boolean _ftime=false;
	private SharedPreferences settings;
	/**
	 * The current time in milliseconds, saved as "iTime" on the first run and as "LastTime" on
	 * every run.
	 */
	private long iTime=0;
	private long iTimesA=0;
	public static final int TO_REG_DAYS = 3;//Shows Register screen if it isn't already registered after TO_REG_DAYS
	public static final int SHOW_POPULAR = 3;//Shows a message on the landing page if a registered user last accessed it more than SHOW_POPULAR days ago.
	public static final int TIMES_CHK_UPGRADE = 6;//Shows upgrade message after it has been accessed TIMES_CHK_UPGRADE times.
	 /**
	  * Created on the UI thread in onCreate, so the toast that the splash thread posts through it
	  * runs on the UI thread.
	  */
	 private Handler mHandler;

	 private void ShowToast()
		{
			Toast.makeText(this, "No Network Connection!", Toast.LENGTH_LONG).show();
		}

	 /**
	  * Reports only whether an active network exists; with none it returns false.
	  */
	 public static boolean isNetworkAvailable(Context cntxt)
	 {
		    ConnectivityManager cm = (ConnectivityManager)
		    		cntxt.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo netInfo = cm.getActiveNetworkInfo();
		    if (netInfo != null && netInfo.isAvailable())
		    { 
		        	return true;
		    }
		    return false;
	 }
	 public boolean isOnline()
	 {
		   // True only when there is an active network and a fixed URL returns a reply of at least
		   // 10 characters; an IOException counts as offline.
		   boolean FRet=false;
		 try
		 {
	        
		    if (isNetworkAvailable(getApplicationContext()))//Network Connection Exist ?
		    {
	           URL checkUrl = new URL("http://www.rediff.com");
	           ProxyUrlUtil pU= new ProxyUrlUtil();
	           String response=pU.getProxyXML(checkUrl, getApplicationContext());        
	           if(response!=null && response.length()>=10)
	           {
	        	   FRet=true;
	           }
	        }
		 }catch(IOException e){
	        e.printStackTrace();
	    }
		return FRet;
	 }
	 
	 private void PostCreate()
	{
		// thread for displaying the SplashScreen
		Thread splashTread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// The finally block reads settings, so this must be assigned before anything
					// else in the try block.
					settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
					_ftime=settings.getBoolean("FirstTime",true);	
					Calendar rightNow = Calendar.getInstance();
					iTime = rightNow.getTimeInMillis();
					
					if (!isOnline())//Check Internet Connectivity
					{
						mHandler.post(new Runnable() {
					        public void run() {
					        	ShowToast();
					        }
					     });
						return;
					}
					if(_ftime==true)
					{ 					  
						LogSnap.d("First Time","true") ;
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("FirstTime", false);

						editor.putLong("TimesAccessed", 0);
						editor.putLong("iTime", iTime);
						editor.putBoolean("IncrIndex", true);
						editor.commit();	
					}
					else
					{ 	
						boolean reg=settings.getBoolean("Registered", false);//check if Registered
						if (reg == false)
						{
							long rTime=settings.getLong("iTime",0);
							// The difference is in whole days, since the long division runs before
							// the float conversion; e.g. 3.9 days gives 3, which is not above 3,
							// so the signup screen needs at least 4 full days.
							float diff=(iTime-rTime)/86400000;
							Log.v("diff", "Reg. time diff:"+diff);
							LogSnap.d("In not Registered Diff", Float.toString(diff)) ;
							if(diff > Math.abs(TO_REG_DAYS))
							{
								_regScreen=true;//Show Register Screen
							}
						}
						else
						{
							long lTime=settings.getLong("LastTime",0);
							// The same whole-day rule, measured against the previous visit; a
							// missing LastTime defaults to 0 and gives a very large difference.
							float diff=(iTime-lTime)/86400000;
							LogSnap.d("In reg: Diff", Float.toString(diff)) ;
							if (diff > Math.abs(SHOW_POPULAR))//Show Popular Screen
								_popularScreen = true;
						}
					}
					int waited = 0;
					// The loop checks _active every 100 ms, so a touch ends the wait within one
					// more step.
					while(_active && (waited < _splashTime))
					{
						sleep(100);
						if(_active)
						{
							waited += 100;
						}
					}
				}
				catch(InterruptedException e)
				{
					// proceed to the next screen
				}
				finally
				{
					// On the first run the try block has just stored 0, so the count becomes 1.
					iTimesA=settings.getLong("TimesAccessed", 1);
					iTimesA=iTimesA+1;
					SharedPreferences.Editor editor = settings.edit();
					editor.putLong("TimesAccessed",iTimesA);		
					editor.putLong("LastTime", iTime);
					editor.commit();

					Intent intent;
					// A first launch always goes to the landing screen; otherwise signup takes
					// priority, and the popular and upgrade extras never appear together.
					if(_ftime==true)//First Time Access
					{ 					  
						intent = new Intent(SplashActivity.this, LandingActivity.class);
					}
					else if (_regScreen==true)//Not Registered for 3 days
					{
						intent = new Intent(SplashActivity.this, SignupActivity.class);
					}
					else
					{ 
						if (_popularScreen == true)
						{
							intent = new Intent(SplashActivity.this, LandingActivity.class);
							Bundle bundle = new Bundle();
							bundle.putBoolean("DisplayMsg",true);
							intent.putExtras(bundle);
						}
						else
						{
							intent = new Intent(SplashActivity.this, LandingActivity.class);
							// From the sixth access on, every plain launch carries the upgrade
							// extra.
							if (iTimesA >= TIMES_CHK_UPGRADE)
							{
								LogSnap.d("Splash", "Version check true");
								Bundle bundle = new Bundle();
								bundle.putBoolean("UpgradeMsg",true);
								intent.putExtras(bundle);
							}
						}
					}
					SplashActivity.this.finish();
					SplashActivity.this.startActivity(intent);
				}
			}
		};
		splashTread.start();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		LogSnap.disable();
		mHandler = new Handler();
		
		// The FetcherN service is started on every launch, before the splash thread.
		getApplicationContext().startService(new Intent(getApplicationContext(),  FetcherN.class));
		PostCreate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Any touch-down ends the splash wait early, and the event is always reported as consumed.
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			_active = false;
		}
		return true;
	}
}
