/*
 * Supplies the raw XML for feed parsers, either from a URL or from a string held in memory. The
 * constructor that is chosen sets the source, and subclasses call getInputStream to read it.
 */
package com.jalvovik.parser;

import com.jalvovik.util.ReportError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public abstract class BaseFeedParser {

	private URL feedUrl = null;
	private boolean mUseUrl = true;
	private String mfeed = null;

	/**
	 * Element names kept for subclasses in this package.
	 */
	static final String ITEM = "item";
	static final String PUB_DATE = "datetime";
	static final String DESCRIPTION = "description";
	static final String LINK = "link";
	static final String TITLE = "title";

	static final String CHANNEL = "channel";

	protected BaseFeedParser(String feedUrl) {
		try {
			this.feedUrl = new URL(feedUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			ReportError.OnErr("BaseFeedParser", e.getMessage(), e.getClass()
					.toString());

		}
	}

	/**
	 * Only choosing this overload matters; the value of sfeed is never read.
	 */
	protected BaseFeedParser(String feed, boolean sfeed) {
		mfeed = feed;
		mUseUrl = false;
	}

	/**
	 * In URL mode every call opens a new connection. In string mode the text is encoded as UTF-8.
	 * If an IOException is raised, it is reported and null is returned. The caller must close the
	 * stream.
	 */
	protected InputStream getInputStream() {
		InputStream in = null;
		URLConnection con;

		try {
			if (mUseUrl) {
				con = feedUrl.openConnection();
				in = con.getInputStream();

			} else {
				in = new ByteArrayInputStream(mfeed.getBytes("UTF-8"));

			}

		}

		catch (IOException e) {
			e.printStackTrace();
			ReportError.OnErr("BaseFeedParser", e.getMessage(), e.getClass()
					.toString());
		}

		return in;

	}
}
