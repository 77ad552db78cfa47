/*
 * Builds a plain-text ACTION_SEND intent from the last subject and texts given to setMessage and
 * shows it through a chooser titled Share via. The friend text replaces the main text only on a
 * panel made with a friend id.
 */
package com.jalvovik.panel;

import android.app.Activity;
import android.content.Intent;

/**
 * Shares what a screen shows through the system share chooser. Screens call setMessage again
 * after each load so the text stays in step with the screen.
 */
public class SharePannel {
	private Activity mActivity;
	/** Set only on the birthday forecast's panel. */
	private String mFacebookFriendId;
	private String mSubject;
	private String mText;
	private String mFriendText;

	public SharePannel(Activity activity) {
		this(activity, null);
	}

	public SharePannel(Activity activity, String facebookFriendId) {
		mActivity = activity;
		mFacebookFriendId = facebookFriendId;
	}

	public void setMessage(String subject, String text, String friendText) {
		mSubject = subject;
		mText = text;
		mFriendText = friendText;
	}

	public void show() {
		// Before any setMessage call, the subject and the text are both null.
		String text = mText;
		// A friend's panel shares the text meant for the friend when there is one.
		if (mFacebookFriendId != null && mFriendText != null)
			text = mFriendText;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		mActivity.startActivity(Intent.createChooser(intent, "Share via"));
	}
}
