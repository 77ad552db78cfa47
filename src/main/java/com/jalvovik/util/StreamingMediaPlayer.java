/*
 * Streams audio by writing the download to a cache file on a background thread and, once enough is
 * written, playing that file on the main thread. The download thread and the main thread share
 * mInterrupted, which stops both sides. All player work and failure handling are posted to
 * mHandler so they run on the main looper. Each time playback reaches the end of what was
 * prepared, the player is built again on the larger file and resumed where it stopped.
 */
package com.jalvovik.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageButton;

import com.jalvovik.astro.R;
import com.jalvovik.astro.RadioActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Plays an audio stream while it downloads: the stream goes into a buffer file in the cache
 * folder, and a MediaPlayer starts on that file once the first seconds are in.
 */
public class StreamingMediaPlayer {

	// Seconds of audio buffered before playback starts.
	private static final long INITIAL_SECONDS = 10;

	// Fixed name, so each stream reuses the same buffer file.
	private static final String BUFFER_FILE = "streambuffer.dat";

	private Context mContext;
	private ImageButton mPlayButton;
	/**
	 * Bound to the main looper, so posts from the download thread reach the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private File mBufferFile;
	private MediaPlayer mMediaPlayer;
	private long mInitialKb;
	// Buffer size when the player was last prepared.
	private long mPreparedLength;
	/**
	 * volatile because the download thread polls it while the main thread sets it.
	 */
	private volatile boolean mInterrupted = false;

	public StreamingMediaPlayer(Context context, ImageButton playButton) {
		mContext = context;
		mPlayButton = playButton;
	}

	/**
	 * Starts downloading the stream on a background thread. The two lengths give the stream's
	 * expected size and duration, from which the size of the first part to buffer is taken (or
	 * the whole stream when it is smaller).
	 */
	public void startStreaming(final String mediaUrl, long mediaLengthInKb, long mediaLengthInSeconds)
			throws IOException {
		// Integer KB for the first INITIAL_SECONDS of audio; mediaLengthInSeconds must not be
		// zero. Example: 5000 KB over 500 s gives 100 KB.
		mInitialKb = mediaLengthInKb * INITIAL_SECONDS / mediaLengthInSeconds;
		mBufferFile = new File(mContext.getCacheDir(), BUFFER_FILE);
		// A new file, so a stream still being stopped keeps writing to its own.
		mBufferFile.delete();
		// Opened here, on the caller's thread, so a file that cannot be created throws to the
		// caller before any thread starts.
		final FileOutputStream out = new FileOutputStream(mBufferFile);

		new Thread(new Runnable() {
			public void run() {
				try {
					download(mediaUrl, out);
				} catch (IOException e) {
					LogSnap.e("StreamingMediaPlayer", "Download failed: " + e.getMessage());
					ReportError.OnErr("StreamingMediaPlayer", e.getMessage(), e.getClass().toString());
					// A stream already stopped leaves the button to its successor.
					if (!mInterrupted)
						mHandler.post(new Runnable() {
							public void run() {
								fail();
							}
						});
				}
			}
		}).start();
	}

	private void download(String mediaUrl, FileOutputStream out) throws IOException {
		URL url = new URL(mediaUrl);
		URLConnection cn = new ProxyUrlUtil().open(url);

		InputStream in = cn.getInputStream();
		byte[] buf = new byte[16384];
		long total = 0;
		boolean posted = false;
		try {
			int n;
			// The flag is checked between reads, so interrupt stops the download at the next
			// block. The finally still closes both streams.
			while (!mInterrupted && (n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				total += n;
				// Example: with mInitialKb at 100, playback is posted once total reaches 102400
				// bytes.
				if (!posted && total / 1024 >= mInitialKb) {
					posted = true;
					postStart();
				}
			}
		} finally {
			in.close();
			out.close();
		}
		// The whole stream was smaller than the first part.
		if (!posted && !mInterrupted)
			postStart();
	}

	private void postStart() {
		mHandler.post(new Runnable() {
			public void run() {
				// Checked again on the main thread, since interrupt may run between the post and
				// this.
				if (!mInterrupted)
					startPlayer(0);
			}
		});
	}

	/**
	 * Prepares a player on the buffer file as it is now and plays it from msec on; at the end
	 * of that part it starts again on what has been buffered since.
	 */
	private void startPlayer(int msec) {
		try {
			// Released first so only one player holds the file and the audio output.
			if (mMediaPlayer != null)
				mMediaPlayer.release();
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Taken before prepare so the completion check can tell whether the file has grown
			// since.
			mPreparedLength = mBufferFile.length();
			mMediaPlayer.setDataSource(mBufferFile.getAbsolutePath());
			mMediaPlayer.prepare();
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					// Example: prepared at 300 KB and ended at 30 s with the file now at 450 KB, a
					// new player is prepared on the 450 KB file and seeks to 30 s.
					if (!mInterrupted && mBufferFile.length() > mPreparedLength)
						startPlayer(mp.getCurrentPosition());
				}
			});
			if (msec > 0) {
				// Nothing new to play yet.
				if (mMediaPlayer.getDuration() <= msec)
					return;
				mMediaPlayer.seekTo(msec);
			}
			mMediaPlayer.start();
		} catch (Exception e) {
			LogSnap.e("StreamingMediaPlayer", "Playback failed: " + e.getMessage());
			ReportError.OnErr("StreamingMediaPlayer", e.getMessage(), e.getClass().toString());
			// Any failure here, including prepare on a file too short to parse, stops everything
			// through fail.
			fail();
		}
	}

	private void fail() {
		// Stops the download and the player before resetting the button, so nothing restarts
		// playback afterwards.
		interrupt();
		// The radio screen takes a failed streamer as none, so its next tap plays.
		if (RadioActivity.audioStreamer == this)
			RadioActivity.audioStreamer = null;
		mPlayButton.setImageResource(R.drawable.playbtn);
	}

	/** True once stopped (or failed). */
	public boolean isInterrupted() {
		return mInterrupted;
	}

	/** The button that a failure resets: the one of the radio screen that shows now. */
	public void setPlayButton(ImageButton playButton) {
		mPlayButton = playButton;
	}

	/**
	 * Stops the download and the playback. Called on the main thread.
	 */
	public void interrupt() {
		mInterrupted = true;
		// The download thread is not waited for; it notices the flag at its next read.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
}
