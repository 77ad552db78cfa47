/*
 * Turns a small XML notification whose root is N into one NotificationItem. It uses android.sax,
 * where each direct child tag of N has a listener that copies the tag's text into a matching field
 * of the item. The stream comes from BaseFeedParser, from a URL or a string.
 */
package com.jalvovik.parser;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.jalvovik.messages.NotificationItem;
import com.jalvovik.util.LogSnap;
import com.jalvovik.util.ReportError;

import java.io.InputStream;

public class NotificationParser extends BaseFeedParser {

	static final String TICKER = "fD";

	public NotificationParser(String feedUrl) {
		super(feedUrl);

	}
	
	public NotificationParser(String feed,boolean sfeed) {
		super(feed,sfeed);
	}

	public NotificationItem parse() {

		// A new item is made on each call, so parse can run more than once, and in URL mode each
		// run fetches again.
		final NotificationItem currentMessage = new NotificationItem();
		RootElement root = new RootElement("N");
		 
		 
		LogSnap.d("root", root.toString());
		 
		// Only direct children of N match; deeper elements with the same names are ignored. If a
		// tag repeats, the last one wins. For example, <N><T>a</T><T>b</T></N> gives the title b.
		Element eID = root.getChild("ID");
		eID.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentMessage.setId(body);
			}
		});
		
		Element eEID = root.getChild("EID");
		eEID.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentMessage.setEventId(body);
			}
		});
		
		
		// The TY tag is stored as the section.
		Element eTY = root.getChild("TY");
		eTY.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentMessage.setSection(body);				
			}
		});
		
		
		Element eTitle = root.getChild("T");
		eTitle.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentMessage.setTitle(body);
			}
		});
		
		
		Element eThumb = root.getChild("TN");
		eThumb.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentMessage.setThumbUrl(body);
			}
		});
		
		
		Element eStamp = root.getChild("S");
		eStamp.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentMessage.setStamp(body);
			}
		});
	
	
		// This listener does nothing; the item is handed back only after Xml.parse has returned.
		root.setEndElementListener(new EndElementListener() {
			public void end() {
			}
		});
		

		// Any parse or stream error, including a null stream, returns null; tags absent from the
		// input leave their fields null.
		// The stream is closed once the parse ends, either way.
		try (InputStream in = this.getInputStream()) {
			Xml.parse(in, Xml.Encoding.UTF_8,
					root.getContentHandler());
		} catch (Exception me) {
			me.printStackTrace();
			ReportError.OnErr("NotificationParser", me.getMessage(), me
					.getClass().toString());
			return null;

		}
		return currentMessage;
	
	}
}
