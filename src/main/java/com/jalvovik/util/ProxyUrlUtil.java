/*
 * Opens HTTP connections through the system proxy when one is set and offers three reads on top:
 * the body as text, a redirect target and a decoded picture. Each method opens its own connection
 * and disconnects it in finally, and the Context arguments are not used.
 */
package com.jalvovik.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Fetches from the app's servers, through the device's HTTP proxy setting when one is set
 * (android.net.Proxy reads http.proxyHost and http.proxyPort), else directly. Called from
 * background threads.
 */
public class ProxyUrlUtil {

	/** Through the proxy setting when one is set, else direct; StreamingMediaPlayer uses it too. */
	HttpURLConnection open(URL url) throws IOException {
		String host = android.net.Proxy.getDefaultHost();
		int port = android.net.Proxy.getDefaultPort();
		// A port of zero or less, as when no proxy is set, means a direct connection.
		if (host != null && port > 0)
			return (HttpURLConnection) url.openConnection(
					new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
		return (HttpURLConnection) url.openConnection();
	}

	/** The reply body as UTF-8 text; an error reply or no connection throws. */
	public String getProxyXML(URL url, Context context) throws IOException {
		HttpURLConnection conn = open(url);
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// Reads 4 KB at a time until end of stream. The bytes are decoded as UTF-8 only at the
			// end, so a character split across two reads stays whole.
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/** Where a redirect from url points (not followed), or null when there is none. */
	public URL getRedirectedUrl(URL url, Context context) throws IOException {
		HttpURLConnection conn = open(url);
		conn.setInstanceFollowRedirects(false);
		try {
			// Reading a header makes the connection send the request, and with redirects off a 3xx
			// reply keeps its Location.
			String location = conn.getHeaderField("Location");
			if (location == null)
				return null;
			return new URL(url, location);
		} finally {
			conn.disconnect();
		}
	}

	/** The reply decoded as a picture, redirects followed; null when it is not an image. */
	public Bitmap getImage(URL url, Context context) throws IOException {
		HttpURLConnection conn = open(url);
		try {
			InputStream in = conn.getInputStream();
			// decodeStream gives null for data it cannot decode, which the caller sees as no
			// picture.
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			return bmp;
		} finally {
			conn.disconnect();
		}
	}
}
