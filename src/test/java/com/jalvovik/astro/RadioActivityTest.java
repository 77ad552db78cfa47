/*
 * Covers the radio screen: the play button streams into a cache file and plays it with a
 * MediaPlayer, the same button stops it, a failed stream lets the next tap play, and the volume
 * bar sets the music stream. Playback runs on Robolectric's ShadowMediaPlayer, so each test
 * registers the buffer file as a playable source and collects the shadows of the players the app
 * creates. Before each test, the static streaming thread left by an earlier test is interrupted
 * and cleared, so that test's stream cannot reach this one's players.
 */
package com.jalvovik.astro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import com.jalvovik.widget.VerticalSeekBar;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

public class RadioActivityTest extends StubServerTest {

	private RadioActivity mRadio;

	@Before
	public void openRadio() {
		// The streaming thread is held in a static field and outlives the activity, so a thread
		// from an earlier test may still be running.
		if (RadioActivity.audioStreamer != null)
			RadioActivity.audioStreamer.interrupt();
		RadioActivity.audioStreamer = null;
		Intent intent = new Intent().putExtra("Zodiac", "Leo").putExtra("ZType", "DAILY").putExtra("position", 4);
		mRadio = Robolectric.buildActivity(RadioActivity.class, intent).setup().get();
	}

	/**
	 * The file that streamed bytes are written to and played from; its name must match the one the
	 * app uses.
	 */
	private static File buffer() {
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), "streambuffer.dat");
	}

	/** The players the app creates, each playing a minute of the buffer file. */
	private static List<ShadowMediaPlayer> playersOfTheBuffer() {
		// Registers the buffer path as media lasting 60000 ms that prepares with no delay; without
		// this info the shadow player cannot prepare that source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(buffer().getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// The listener fires for every MediaPlayer created after this call, so the returned list
		// fills as the app makes players.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		return players;
	}

	@Test
	public void playStreamsIntoAPlayerAndStopInterruptsIt() {
		List<ShadowMediaPlayer> players = playersOfTheBuffer();
		ImageButton play = mRadio.findViewById(R.id.playradio);

		play.performClick();
		// The icon switches to stop at once, before any stream data arrives.
		assertEquals(R.drawable.stopbtn, shadowOf(play.getDrawable()).getCreatedFromResId());
		waitFor(() -> players.size() == 1 && players.get(0).getState() == State.STARTED);
		// Playback starts on the buffer file once the first part of the stream is in.
		assertTrue(buffer().length() > 0);

		play.performClick();
		assertEquals(R.drawable.playbtn, shadowOf(play.getDrawable()).getCreatedFromResId());
		// END is the state after release, so stopping must release the player, not just pause it.
		assertEquals(State.END, players.get(0).getState());
	}

	@Test
	public void theScreenOpenedAgainWhilePlayingShowsStopAndItsTapStops() {
		List<ShadowMediaPlayer> players = playersOfTheBuffer();
		mRadio.findViewById(R.id.playradio).performClick();
		waitFor(() -> players.size() == 1 && players.get(0).getState() == State.STARTED);

		// A second screen built while the stream runs must find it playing and show stop, and its
		// tap must stop the player that the first screen started.
		RadioActivity again = Robolectric.buildActivity(RadioActivity.class, mRadio.getIntent()).setup().get();
		ImageButton play = again.findViewById(R.id.playradio);
		assertEquals(R.drawable.stopbtn, shadowOf(play.getDrawable()).getCreatedFromResId());
		play.performClick();
		assertEquals(R.drawable.playbtn, shadowOf(play.getDrawable()).getCreatedFromResId());
		assertEquals(State.END, players.get(0).getState());
	}

	@Test
	public void afterAFailedStreamOneTapPlays() throws Exception {
		List<ShadowMediaPlayer> players = playersOfTheBuffer();
		ImageButton play = mRadio.findViewById(R.id.playradio);
		String port = System.getProperty("http.proxyPort");
		// Closing the socket at once leaves a port that refuses connections, so the stream fails
		// quickly.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
		}

		play.performClick();
		// After the failure, the icon must return to play on its own; the next single tap must
		// then start playing, with no extra tap needed to reset state.
		waitFor(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.playbtn);
		System.setProperty("http.proxyPort", port);

		play.performClick();
		assertEquals(R.drawable.stopbtn, shadowOf(play.getDrawable()).getCreatedFromResId());
		waitFor(() -> players.size() == 1 && players.get(0).getState() == State.STARTED);
	}

	@Test
	public void volumeBarSetsTheMusicStream() {
		mRadio.findViewById(R.id.volume).performClick();
		VerticalSeekBar bar = mRadio.findViewById(R.id.seekbar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Gives the bar a 40 by 200 size so that a touch's y position maps onto its range; a bar
		// that was never laid out has zero height.
		bar.layout(0, 0, 40, 200);
		AudioManager audio = mRadio.getSystemService(AudioManager.class);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// Top of the bar is full volume, bottom is silence.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 0, 0));
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 200, 0));
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
