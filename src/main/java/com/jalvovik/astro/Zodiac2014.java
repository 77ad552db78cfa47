/*
 * Opens the 2014 zodiac book's store listing inside a full-screen WebView with JavaScript enabled.
 * Load progress is shown in the title bar, and load errors appear as short toasts.
 */
package com.jalvovik.astro;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class Zodiac2014 extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Activity activity = this;
        
        // Window features must be requested before setContentView, so the progress feature comes
        // first.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        	WebView webview = new WebView(this);
            setContentView(webview);

            // Enable javascript support
            webview.getSettings().setJavaScriptEnabled(true);

            // Allow you to view the current progress of the load to set it on title bar.
            webview.setWebChromeClient(new WebChromeClient() {
               @Override
               public void onProgressChanged(WebView view, int progress) 
               {
                   // Activities and WebViews measure progress with different scales.
                	activity.setProgress(progress * 100);
               }
            });
            webview.setWebViewClient(new WebViewClient() {
               @Override
               public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                  // Only the error description is shown; the page stays on whatever the WebView
                  // could render.
                  Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
               }
            });

            webview.loadUrl("https://play.google.com/store/apps/details?id=com.gsbook2014&referrer=utm_source%3DExampleStudio%26utm_medium%3DBanner%26utm_content%3DBook%2520App%25202014%26utm_campaign%3D2014%2520Zodiac%2520Horoscope");
    }
	
	 
}
