/*
 * Runs as a started service that, on each start, schedules its next start through an alarm aimed
 * at BootReceiver and then launches one background thread to fetch a notification text from the
 * server. When a stored zodiac key is longer than two characters, PersonalThread fetches a daily
 * prediction for it; otherwise FetcherThread fetches a general notification item. Either thread
 * hands its result to showNotification, which posts it unless the same title was already shown
 * and, in set hours, adds a birthday alert built from DataHelper. Each thread clears its
 * inProgress flag when done and posts stopIfIdle to the main-thread handler, so the service stops
 * once no thread runs.
 */
package com.jalvovik.astroservice;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.jalvovik.astro.BdayListActivity;
import com.jalvovik.astro.LandingActivity;
import com.jalvovik.astro.R;
import com.jalvovik.database.DataHelper;
import com.jalvovik.messages.NotificationItem;
import com.jalvovik.parser.NotificationParser;
import com.jalvovik.util.ImageUtil;
import com.jalvovik.util.LogSnap;
import com.jalvovik.util.ProxyUrlUtil;
import com.jalvovik.util.ReportError;
import com.jalvovik.util.XMLUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class FetcherN extends Service
{
	/**
	 * Preference value "1" maps to a 60-minute interval in onStart; the interval preference is
	 * read as a string.
	 */
	public static final String DEFAULT_NOTIFY_INTERVAL = "1";
	/**
	 * Private preferences file holding the zodiac key, the user id and the titles last shown,
	 * separate from the default preferences that hold the on/off and interval settings.
	 */
	public static final String PREFS_NAME = "AstroPref";
	public static final boolean DEFAULT_NOTIFY_ENABLED = true;
	static final String LOG_TAG = "Astro Service";
	public static final String KEY_NOTIFY_ENABLED = "notify_enabled";
	public static final String KEY_NOTIFY_INTERVAL = "notify_interval";
	/**
	 * Both slots hold the system notification manager; slot 0 posts the fetched notification and
	 * slot 1 the birthday alerts.
	 */
	NotificationManager[] mNM = new NotificationManager[2];

	private FetcherThread fetcherThread;
	private DataHelper dh;
	/**
	 * Set in onStart and read by PersonalThread to build its request; a length over two selects
	 * that thread.
	 */
	private String Zodiac;
	private PersonalThread pThread;
	private SharedPreferences settings;
	/**
	 * Created in onCreate on the main thread, so runnables the worker threads post to it, such as
	 * stopIfIdle, run on the main thread.
	 */
	private Handler handler;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means the service cannot be bound; it runs only through startService.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		handler = new Handler();
    	mNM[0] = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	mNM[1] = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		LogSnap.d(LOG_TAG,"Service started.");
		
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Boolean NotificationStatus = preferences.getBoolean(KEY_NOTIFY_ENABLED, DEFAULT_NOTIFY_ENABLED);
		String NotificationInterval = preferences.getString(KEY_NOTIFY_INTERVAL, DEFAULT_NOTIFY_INTERVAL);
		
		// When disabled, no alarm is set, so nothing in this code starts the service again;
		// stopIfIdle still lets a running thread finish first.
		if(!NotificationStatus)
		{
			LogSnap.d(LOG_TAG,"Fetching disabled.");
			stopIfIdle();
		}
		else
		{
			// This local shadows the field but opens the same AstroPref file.
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			Zodiac = settings.getString("Zodiac", "");
			// A blank key is only logged; the empty string then falls through to FetcherThread
			// because its length is not over two.
			if (Zodiac==null||Zodiac.length()==0)
			{
				LogSnap.d(LOG_TAG,"Zodiac is blank");
			}
			String UserId = settings.getString("SUserId", "1234");
			LogSnap.d(LOG_TAG,UserId);
			
			LogSnap.d("Zodiac",Zodiac);
			
			AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);
			// The alarm sends a broadcast to BootReceiver, which starts this service again, so
			// each run schedules the next. Request code 0 and the same intent give an equal
			// PendingIntent each time, so setting it again replaces the pending alarm instead of
			// adding one.
			PendingIntent operation = PendingIntent.getBroadcast(this, 0,
					new Intent(this, BootReceiver.class), 0);
			
			// Minutes until the next run: "2" gives 240, "3" gives 480, and "1" or any other value
			// keeps 60; "4" skips scheduling.
			int interval = 60;
			if (NotificationInterval.equalsIgnoreCase("2"))
				interval = 240;
			if (NotificationInterval.equalsIgnoreCase("3"))
				interval = 480;
			
			if(!(NotificationInterval.equalsIgnoreCase("4")))
			{
				// Example: interval 240 gives 240 * 60 * 1000 = 14,400,000 ms, four hours on the
				// elapsed-realtime clock, which counts through sleep and wakes the device when
				// due.
				am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval * 60 * 1000,
						operation);
					LogSnap.d(LOG_TAG,"Scheduled next run.");
			}		
			else
				LogSnap.d(LOG_TAG,"NOT Scheduled next run.");
			
			Calendar calendar = Calendar.getInstance();
			long iTime = calendar.getTimeInMillis();
	        
	        long rTime = settings.getLong("iTime", 0);
	        // The division is on longs, so whole hours are kept before the float conversion:
	        // 9,000,000 ms logs 2.0, not 2.5.
	        LogSnap.d("Diff in hrs",Float.toString(((iTime - rTime)/(1000*60*60))));
		
	        if (Zodiac.length()>2){
				// Only one thread of each kind runs at a time; a start that arrives while one is
				// busy is logged and ignored, and that thread's own stopIfIdle call ends the
				// service later.
				if (pThread != null && pThread.inProgress())
				{
					LogSnap.d(LOG_TAG,"Refusing to start another fetcher because one is in progress.");
				}
				else
				{
					pThread = new PersonalThread();
					pThread.start();
				}
	        }
	        else
	        {
	         	if (fetcherThread != null && fetcherThread.inProgress())
				{
					LogSnap.d(LOG_TAG,"Refusing to start another fetcher because one is in progress.");
				}
				else
				{
					fetcherThread = new FetcherThread();
					fetcherThread.start();
				}
	        }
		}
	}

	/**
	 * Runs on a worker thread. Posts the fetched item unless its title matches, ignoring case, the
	 * title last stored; then, in two time windows, builds a birthday alert with its own
	 * stored-title check. bthumb may be null.
	 */
	private void showNotification(NotificationItem nItem, Bitmap bthumb)
	{
		LogSnap.i("Notification","Astro Window");
		String title = nItem.getTitle();
		Boolean alreadySet = false;
		try
		{
			 alreadySet = false;
			 // A stored flag plus an equal title means this text was already posted, so repeated
			 // fetches of the same item show it only once.
			 if (settings.getBoolean("NotificationSet", false))
			 {
				 String oldtitle = settings.getString("NotificationTitle", "");
				 if (oldtitle.equalsIgnoreCase(title))
					 alreadySet = true;
			 }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		Notification[] notification = new Notification[2];
		
		if (!alreadySet)
		{
			// The title is stored before posting, so the next fetch with the same title is
			// skipped.
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("NotificationSet", true);
			editor.putString("NotificationTitle", title);
			editor.commit();
			
			CharSequence text = getText(R.string.alarm_service_started);
	        notification[0] = new Notification(R.drawable.notifications, text,System.currentTimeMillis());
	        
			// Tapping opens LandingActivity, and FLAG_AUTO_CANCEL below removes the notification
			// on tap.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, LandingActivity.class), 0);
			
			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custnotification);
			if(bthumb==null)
				contentView.setImageViewResource(R.id.nimg, R.drawable.notifications);
			else
				contentView.setImageViewBitmap(R.id.nimg, bthumb);
			contentView.setTextViewText(R.id.ntitle, title);
		
			notification[0].contentView  = contentView;
			
	        notification[0].contentIntent = contentIntent;
			
			notification[0].flags |=Notification.FLAG_AUTO_CANCEL; 
	
	
	        // Posting under the same id each time replaces the previous fetched notification
	        // rather than stacking a new one.
	        mNM[0].notify(R.string.alarm_service_started, notification[0]);
		}

		
	    Calendar c = Calendar.getInstance(); 
		// Calendar.HOUR is the 12-hour field (0 to 11), so hour 10 with AM is the 10 o'clock
		// morning hour, and hour 6 with PM on day 1 is the 6 o'clock evening hour on the first of
		// the month; alerts are built only when a fetch lands in one of those hours.
		int hour = c.get(Calendar.HOUR); 
		int day = c.get(Calendar.DATE);
		
		int ampm=0;
		ampm= c.get(Calendar.AM_PM);
		if (hour==10 && ampm==Calendar.AM){
			dh= new DataHelper(this);	
			// The element at index 0 goes into the picture URL path and the element at index 1 is
			// the first name shown.
			List<String> names = dh.selectBirthDayToday();
			if(names.size()!=0){
				String textClean = "B'day alert: ";
				for(int i=0;i<names.size();i++){
					if(i==0){
						textClean=names.get(1);
						// Cuts the name after the letter following its first space and adds a dot:
						// "ab cd" has its space at h = 2, substring(0, 4) gives "ab c", result "ab
						// c.". A name with no space, or only a trailing one, stays whole since the
						// loop stops before the last character.
						for(int h=0;h<textClean.length()-1;h++){
							if(textClean.charAt(h)==' '){
								textClean = textClean.substring(0,h+2)+".";
								break;
							}
						}
						ProxyUrlUtil pU = new ProxyUrlUtil();
						try {
							// If building the URL or fetching the picture throws, bthumb keeps the
							// thumbnail passed in by the caller.
							URL iurl = new URL("http://graph.facebook.com/"+names.get(0)+"/picture");
							bthumb = pU.getImage(iurl, getApplicationContext());
							
						} catch (MalformedURLException e) {

						} catch (IOException e) {

						}
					}else if(i==3){
						// Index 3 supplies the second name, cut the same way; the break after it
						// limits the alert to two names.
						String tempText = names.get(3);
						for(int h=0;h<tempText.length()-1;h++){
							if(tempText.charAt(h)==' '){
								tempText = tempText.substring(0,h+2)+".";
								break;
							}
						}
						textClean=textClean+" & "+tempText;
						break;
					}
				}
				 // Example: one name "ab cd" gives "B'day alert: \nab c.\nClick 2 wish".
				 textClean= "B'day alert: \n"+textClean+"\nClick 2 wish";
				
				 alreadySet = false;
				 // Same duplicate check as the fetched item but under NotificationSet2 and
				 // NotificationTitle2, so each distinct daily text is posted once.
				 alreadySet =settings.getBoolean("NotificationSet2", false);
				 if (alreadySet)
				 {
					 String oldtitle = settings.getString("NotificationTitle2", "");
					 if (oldtitle.equalsIgnoreCase(textClean))
						 alreadySet = true;
					 else
						 alreadySet = false;
				 }
				else
					alreadySet = false;
				// Returning here ends showNotification, since nothing follows the birthday
				// branches.
				if (alreadySet)
					return;
				
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("NotificationSet2", true);
				editor.putString("NotificationTitle2", textClean);
				editor.commit();
			
				notification[1] = new Notification(R.drawable.notifications, textClean,System.currentTimeMillis());
		        
				// Request code 1 keeps this PendingIntent distinct from the LandingActivity one
				// (code 0) and the monthly one (code 2).
				PendingIntent contentIntent = PendingIntent.getActivity(this, 1,
						new Intent(this, BdayListActivity.class), 0);
				
				RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custnotification);
				if(bthumb==null)
					contentView.setImageViewResource(R.id.nimg, R.drawable.icon2);
				else
					contentView.setImageViewBitmap(R.id.nimg, bthumb);
				contentView.setTextViewText(R.id.ntitle, textClean);
			
				notification[1].contentView  = contentView;
				
		        notification[1].contentIntent = contentIntent;
				
				notification[1].flags |= Notification.FLAG_AUTO_CANCEL; 

		        // Both birthday branches post under the planet_prompt id, so a later birthday
		        // alert replaces an earlier one.
		        mNM[1].notify(R.string.planet_prompt, notification[1]);
			}
		} else if (hour==6 && day==1 && ampm==Calendar.PM){
			dh= new DataHelper(this);	
			List<String> names = dh.selectBirthDayMonth();
			if(names.size()!=0){
				String textClean = "B'day alert: ";
				for(int i=0;i<names.size();i++){
					if(i==0){
						textClean=names.get(1);
						for(int h=0;h<textClean.length()-1;h++){
							if(textClean.charAt(h)==' '){
								textClean = textClean.substring(0,h+2)+".";
								break;
							}
						}
						ProxyUrlUtil pU = new ProxyUrlUtil();
						try {
							URL iurl = new URL("http://graph.facebook.com/"+names.get(0)+"/picture");
							bthumb = pU.getImage(iurl, getApplicationContext());
							
						} catch (MalformedURLException e) {

						} catch (IOException e) {

						}
					}else if(i==3){
						String tempText = names.get(3);
						for(int h=0;h<tempText.length()-1;h++){
							if(tempText.charAt(h)==' '){
								tempText = tempText.substring(0,h+2)+".";
								break;
							}
						}
						textClean=textClean+" & "+tempText;
						break;
					}
				}
				 textClean= "B'day alert: \n"+textClean+"\nClick 2 wish";
				
				 alreadySet = false;
				 alreadySet =settings.getBoolean("NotificationSet3", false);
				 if (alreadySet)
				 {
					 String oldtitle = settings.getString("NotificationTitle3", "");
					 if (oldtitle.equalsIgnoreCase(textClean))
						 alreadySet = true;
					 else
						 alreadySet = false;
				 }
				else
					alreadySet = false;
				if (alreadySet)
					return;
				
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("NotificationSet3", true);
				editor.putString("NotificationTitle3", textClean);
				editor.commit();
			
				notification[1] = new Notification(R.drawable.notifications, textClean,System.currentTimeMillis());
		        
				PendingIntent contentIntent = PendingIntent.getActivity(this, 2,
						new Intent(this, BdayListActivity.class), 0);
				
				RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custnotification);
				if(bthumb==null)
					contentView.setImageViewResource(R.id.nimg, R.drawable.notifications);
				else
					contentView.setImageViewBitmap(R.id.nimg, bthumb);
				contentView.setTextViewText(R.id.ntitle, textClean);
			
				notification[1].contentView  = contentView;
				
		        notification[1].contentIntent = contentIntent;
				
				notification[1].flags |= Notification.FLAG_AUTO_CANCEL; 

		        mNM[1].notify(R.string.planet_prompt, notification[1]);
			}
		}
		
	}

	/**
	 * Stops the service only when neither thread reports inProgress; called from onStart when
	 * fetching is disabled and from each thread's finish runnable.
	 */
	private void stopIfIdle()
	{
		if ((fetcherThread != null && fetcherThread.inProgress()) || (pThread != null && pThread.inProgress()))
		{
			LogSnap.d(LOG_TAG,"Not stopping service because thread is running.");
		}
		else
		{
			LogSnap.d(LOG_TAG,"Stopping service.");
			this.stopSelf();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		LogSnap.d(LOG_TAG,"Service destroyed.");
	}

	/**
	 * Fetches one general notification item from the server and passes it to showNotification.
	 */
	private class FetcherThread extends Thread
	{
		/**
		 * Volatile because it is written on this worker thread and read on the main thread by
		 * onStart and stopIfIdle.
		 */
		private volatile boolean inProgress;

		FetcherThread()
		{
			super();
			// Set before start() is called, so a check made before the thread actually runs
			// already sees it busy.
			inProgress = true;
		}

		public boolean inProgress()
		{
			return inProgress;
		}

		public void fetch()
		{
			try
			{
				URL rssUrl = new URL("http://astro.service.example/GetNotification.php");
				
				NotificationItem Citem = null;
				
				ProxyUrlUtil pU = new ProxyUrlUtil();
				
				// The reply is XML as a string; when null, nothing is shown.
				String retStr = pU.getProxyXML(rssUrl, getApplicationContext());
				if (retStr != null)
				{
					
					if (retStr != null)
					{
						NotificationParser Cparser = new NotificationParser(retStr,false);
						Citem = Cparser.parse();
					}
					if (Citem != null)
					{
						Bitmap bthumb = null;
						if (Citem.getThumbUrl() != null)
						{
							URL iurl = new URL(Citem.getThumbUrl());
							bthumb = pU.getImage(iurl, getApplicationContext());
						}
						if (bthumb != null)
						{
							// Brings the thumbnail to the 48 by 48 size given to
							// ImageUtil.scaleAndFrame before it goes into the notification image
							// view.
							bthumb=ImageUtil.scaleAndFrame(bthumb, 48, 48);
						}
						showNotification(Citem, bthumb);
					}
				}
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
				// Each failure is printed and passed to ReportError with a tag naming its kind;
				// the thread then finishes normally.
				ReportError.OnErr("FetchN Url", e.getMessage(), e.getClass().toString());
			}
			catch (IOException e)
			{
				e.printStackTrace();
				ReportError.OnErr("FetchN IO", e.getMessage(), e.getClass().toString());
			}
			catch(Exception e)
			{
				e.printStackTrace();
				ReportError.OnErr("FetchN", e.getMessage(), e.getClass().toString());
			}
		}

		public void run()
		{
			try
			{
				fetch();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Cleared in finally so the flag drops even if fetch throws; stopIfIdle is posted
				// so the check and stopSelf run on the main thread.
				inProgress = false;
				handler.post(new Runnable()
				{
					public void run()
					{
						stopIfIdle();
					}
				});
			}
		}
	}
	
	/**
	 * Fetches the daily prediction for the stored zodiac key and shows its shortened text as the
	 * notification title.
	 */
	private class PersonalThread extends Thread
	{
		private volatile boolean inProgress;

		PersonalThread()
		{
			super();
			inProgress = true;
		}

		public boolean inProgress()
		{
			return inProgress;
		}

		public void fetch()
		{
			try
			{
				String Aprediction="";
				URL rssUrl = new URL("http://astro.service.example/getastrospeaks.php?key="+Zodiac+"&type=DAILY");
				ProxyUrlUtil pU = new ProxyUrlUtil();
				
				String retStr = pU.getProxyXML(rssUrl, getApplicationContext());
				if (retStr != null)
				{
					
					if (retStr != null)
					{
						try {
							Document doc = XMLUtil.stringToDocument(retStr);
							// Takes the text of the first sps element; a missing element or text
							// throws and is caught below.
							Node ENode = XMLUtil.findNamedElementNodeR(doc, "sps");
							LogSnap.d("Enode", ENode.toString());
							LogSnap.d("Enode", ENode.getFirstChild().getNodeValue());
							Aprediction = ENode.getFirstChild().getNodeValue();
							// Keeps at most 60 characters and always appends " ...": a
							// 100-character prediction becomes its first 60 characters plus "
							// ...", 64 in all.
							if (Aprediction.length()>60)
								Aprediction = Aprediction.substring(0,60);
							Aprediction = Aprediction+" ...";
						} catch (Exception e) {
							e.printStackTrace();
							// No prediction in the reply: no notification.
							return;
						}
						
						
					}
					Bitmap bthumb = null;
					// The image is always the app icon resource, scaled like the fetched
					// thumbnails.
					bthumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
					if (bthumb != null)
					{
						bthumb=ImageUtil.scaleAndFrame(bthumb, 48, 48);
					}
					// Only the title is set, which is all showNotification reads from the item.
					NotificationItem Citem = new NotificationItem();
					Citem.setTitle(Aprediction);							
					showNotification(Citem, bthumb);
				}
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
				ReportError.OnErr("FetchN Url", e.getMessage(), e.getClass().toString());
			}
			catch (IOException e)
			{
				e.printStackTrace();
				ReportError.OnErr("FetchN IO", e.getMessage(), e.getClass().toString());
			}
			catch(Exception e)
			{
				e.printStackTrace();
				ReportError.OnErr("FetchN", e.getMessage(), e.getClass().toString());
			}
		}

		public void run()
		{
			try
			{
				fetch();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Same finish sequence as FetcherThread: the flag clears in finally and stopIfIdle
				// runs on the main thread.
				inProgress = false;
				handler.post(new Runnable()
				{
					public void run()
					{
						stopIfIdle();
					}
				});
			}
		}
	}
}
