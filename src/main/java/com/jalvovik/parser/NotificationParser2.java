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

public class NotificationParser2 extends BaseFeedParser {

	static final String TICKER = "fD";

	public NotificationParser2(String feedUrl) {
		super(feedUrl);

	}
	
	public NotificationParser2(String feed,boolean sfeed) {
		super(feed,sfeed);
	}

	public NotificationItem parse() {

		// Only four fields are set. ThumbUrl and Stamp always stay null.
		final NotificationItem currentMessage = new NotificationItem();
		RootElement root = new RootElement("I");
		 
		 
		LogSnap.d("root", root.toString());
		 
		// The tag names do not match the item fields: T goes into Id, P1 into EventId, P2 into
		// Section and C into Title. For example, <I><T>x</T></I> gives getId() the value x.
		Element eID = root.getChild("T");
		eID.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentMessage.setId(body);
			}
		});
		
		Element eEID = root.getChild("P1");
		eEID.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentMessage.setEventId(body);
			}
		});
		
		
		Element eTY = root.getChild("P2");
		eTY.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentMessage.setSection(body);				
			}
		});
		 
		Element eTitle = root.getChild("C");
		eTitle.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentMessage.setTitle(body);
			}
		});
	
	
		// An empty end listener, so nothing happens when the root closes.
		root.setEndElementListener(new EndElementListener() {
			public void end() {
			}
		});
		

		// Failures are reported under the NotificationParser tag, and then null is returned.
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
