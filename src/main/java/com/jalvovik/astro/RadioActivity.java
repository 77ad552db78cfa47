package com.jalvovik.astro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.TouchDelegate;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jalvovik.util.LogSnap;
import com.jalvovik.util.JalvovikUtil;
import com.jalvovik.util.StreamingMediaPlayer;
import com.jalvovik.widget.VerticalSeekBar;

import java.io.IOException;

/**
 * Plays a live audio stream with a play/stop toggle and shows a vertical volume bar that drives
 * the music stream directly.
 */
public class RadioActivity extends Activity {
	private TextView textTitle;
	private ImageButton mhomeButton;

	public boolean playFlag;

	private ImageButton volumeButton;
	private ImageButton playButton;

	private VerticalSeekBar seekbarVol;
	private View vSeekBarHide;
	
	private AudioManager audioManager = null;
	
	/**
	 * Because it is static, the streamer outlives this activity instance while playFlag does not.
	 * A new instance takes playFlag, its button icon and the streamer's button from the streamer.
	 */
	public static StreamingMediaPlayer audioStreamer;
	
	Context context = this;

	@Override
	public void onStart()
	{
		super.onStart();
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.radio);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,	WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The hardware volume keys then change the same stream that the seek bar controls.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LogSnap.i("In RadioActivity.....","In RadioActivity.....");

		final Bundle bundleSET = getIntent().getExtras();

		vSeekBarHide = findViewById(R.id.seekBarHide);
						
		playButton = (ImageButton)findViewById(R.id.playradio);
		
		textTitle = (TextView) findViewById(R.id.textTitleRelation);
        textTitle.setText("Astrology FM");
		
		vSeekBarHide = findViewById(R.id.seekBarHide);
        seekbarVol = (VerticalSeekBar)findViewById(R.id.seekbar);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        
        // The bar's range equals the stream's number of volume steps, so progress is used as the
        // volume index with no scaling.
        seekbarVol.setMax(maxStreamVolume);
        seekbarVol.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        
        // finds a view that represents the button's parent. 
        parent = findViewById(R.id.fmframe4);

        // finds the button we want the hit area to represent.
        delegateButton = findViewById(R.id.volume);
        
        // post a runnable to the parent layout, to run once the UI has been
        // laid out and the dimensions of the button are available
        parent.post(getTouchDelegateAction(parent, delegateButton, 30, 50, 50, 50));
        
        //home button initilization
		mhomeButton=(ImageButton)findViewById(R.id.homeButton);
		mhomeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RadioActivity.this, LandingActivity.class);        			  		
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				intent.putExtras(bundleSET);
				startActivity(intent);
			}
		});
		
		// This is the same view as delegateButton, whose touch area onCreate enlarges.
		volumeButton = (ImageButton)findViewById(R.id.volume);
		
		volumeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                if(vSeekBarHide.getVisibility() == View.VISIBLE) {
                	// The placeholder and the seek bar always swap, so exactly one of them shows.
                	vSeekBarHide.setVisibility(View.GONE);
					seekbarVol.setVisibility(View.VISIBLE);
				} else {
					vSeekBarHide.setVisibility(View.VISIBLE);
					seekbarVol.setVisibility(View.GONE);
				}
				
			}
		});
		
		setTitle("Astrology FM");
		JalvovikUtil.initNavButton(this,JalvovikUtil.button2);
		JalvovikUtil.button2.setImageResource(R.drawable.fm);
		initControls();
		//Add Book Promotion.
		if ( AstroApp.apiLevel > 8){
            {ImageView img = (ImageView)this.findViewById(R.id.img_banner_zodiac_2014);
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
						});
            }
		}
		else{
			((ImageView)this.findViewById(R.id.img_banner_zodiac_2014)).setVisibility(View.GONE);
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		JalvovikUtil.initNavButton(this,JalvovikUtil.button2);
		JalvovikUtil.button2.setImageResource(R.drawable.fm);
		
	}
		
	private void initControls() {
		
		// A stream still playing from an earlier instance of this screen shows as playing here.
		playFlag = audioStreamer != null && !audioStreamer.isInterrupted();
		if (audioStreamer != null)
			audioStreamer.setPlayButton(playButton);
		playButton.setImageResource(playFlag ? R.drawable.stopbtn : R.drawable.playbtn);
		playButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				//When get error than streamer was nullified.
				if(audioStreamer != null) {
					//If already started 
					try {
						// A true playFlag means a stream was started, so this tap stops it. Any
						// exception resets the icon and nulls the streamer, so the next tap takes
						// the fresh-start branch.
						if(playFlag) {
							playFlag = false;
							playButton.setImageResource(R.drawable.playbtn);
							audioStreamer.interrupt();
							playButton.setEnabled(true);
						} 
						else {
							playFlag = true;
							playButton.setImageResource(R.drawable.stopbtn);
							startStreamingAudio();
							playButton.setEnabled(true);
						}
					} catch(Exception e) {
						//When any error the just change the button .
						playButton.setImageResource(R.drawable.playbtn);
						audioStreamer = null;
						playButton.setEnabled(true);
					}
				}
				else {
					// There is no streamer yet, or the last one failed, so the tap is always
					// treated as play.
					playFlag = true;
					playButton.setImageResource(R.drawable.stopbtn);
					try {
						startStreamingAudio();
						playButton.setEnabled(true);
					} catch(Exception e) {
						//When any error the just change the button .
						playButton.setImageResource(R.drawable.playbtn);
						audioStreamer = null;
						playButton.setEnabled(true);
					}
				}
			}
		});
   		
		try {
			seekbarVol.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() { 
	            @Override
	            public void onStopTrackingTouch(VerticalSeekBar seekBar)
	            { 
	            } 
	            @Override
	            public void onStartTrackingTouch(VerticalSeekBar seekBar) 
	            {
	            }         
	            @Override
	            public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) 
	            { 
	            	 // Flags 0 change the volume without showing the system volume panel or
	            	 // playing a sound.
	            	 audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
	            }
	         });
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void startStreamingAudio() {
		try {
			// The previous streamer is interrupted before a new one replaces it, so the old one is
			// told to stop first.
			if(audioStreamer != null) {
				audioStreamer.interrupt();
			}
			audioStreamer = new StreamingMediaPlayer(getApplicationContext(), playButton);
			audioStreamer.startStreaming("http://radio.astrology.fm:8000/;livestream.mp3", 1000L, 100L);

		} catch (IOException e) {
			LogSnap.e(getClass().getName(), "Error starting to stream audio.", e);
			// The tap's own error handling resets the button and the streamer.
			throw new IllegalStateException(e);
		}

	}
	/**
     * Get a Runnable that will call {@link View#setTouchDelegate(TouchDelegate)}
     * on the parent View to act as a delegate for the a child's Views click area.
     * 
     * @param parent the clickable View's parent
     * @param delegate the clickable View
     * @param topPadding extra pixels that should be clickable above the View
     * @param bottomPadding extra pixels that should be clickable below the View.
     * @param leftPadding extra pixels that should be clickable left of the View.
     * @param rightPadding extra pixels that should be clickable right of the View.
     * @return a Runnable that will set a TouchDelegate containing the combined
     * 	click area on the parent View
     */
    private static Runnable getTouchDelegateAction(final View parent,
	    final View delegate,
	    final int topPadding,
	    final int bottomPadding,
	    final int leftPadding,
	    final int rightPadding) {

	// This runs after layout, when getHitRect returns real bounds in the parent's coordinates.
	// Negative paddings are clamped to 0. With onCreate's 30, 50, 50, 50, a hit rect of
	// (100,200)-(160,260) grows to (50,170)-(210,310).
	return new Runnable() {
	    public void run() { 

		final Rect touchRect = new Rect();
		
		delegate.getHitRect(touchRect);
	
		touchRect.top -= Math.max(0, topPadding); 
		touchRect.bottom += Math.max(0, bottomPadding); 
		touchRect.left -= Math.max(0, leftPadding); 
		touchRect.right += Math.max(0, rightPadding);
		
		final TouchDelegate touchDelegate = new TouchDelegate(touchRect, delegate);

		// A view holds a single TouchDelegate, so this replaces any earlier one on the parent.
		parent.setTouchDelegate(touchDelegate);
	    }  
	};
    }
    /**
     * Both are assigned in onCreate before the touch delegate runnable is posted.
     */
    View delegateButton, parent;


    public void cmdClickMe_OnClick(View target) {
        Toast.makeText(this, "You clicked me. Go and save the cheerleader or do something more sensible.", Toast.LENGTH_SHORT).show();
    }
}
