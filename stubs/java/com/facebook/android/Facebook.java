// Stand-in for the old Facebook Android SDK's Facebook class: a session token, a login "dialog"
// that grants a token at once, and Graph API GETs to http://graph.facebook.com/ through the
// JVM's proxy settings.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class Facebook {

	private String mAccessToken;
	private long mAccessExpires;

	// The app id is not needed by the stand-in.
	public Facebook(String appId) {
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	// A token that has not expired; an expiry of 0 means none.
	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authorize(activity, permissions, -1, listener);
	}

	// The login dialog: grants a one-hour session token at once.
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		long now = System.currentTimeMillis();
		// The SDK opens the Facebook app or a login web dialog instead, and calls the listener
		// only once the user finishes.
		mAccessToken = "stand-in-token-" + now;
		mAccessExpires = now + 60 * 60 * 1000;
		listener.onComplete(new Bundle());
	}

	// Nothing to finish: the stand-in dialog never returns through an activity result.
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	// GETs http://graph.facebook.com/<graphPath>?<params>&access_token=<token> and returns the body.
	// A 404 throws FileNotFoundException.
	public String request(String graphPath, Bundle params) throws MalformedURLException, IOException {
		StringBuilder url = new StringBuilder("http://graph.facebook.com/").append(graphPath).append('?');
		for (String key : params.keySet()) {
			url.append(URLEncoder.encode(key, "UTF-8")).append('=')
				.append(URLEncoder.encode(params.getString(key), "UTF-8")).append('&');
		}
		// The SDK adds the token only while the session is valid and uses https. This stub always
		// appends it, over http.
		url.append("access_token=").append(mAccessToken);

		InputStream in = new URL(url.toString()).openConnection().getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
