/*
 * Holds one notification's id, event id, title, section, thumbnail URL and stamp, and can be
 * serialized.
 */
package com.jalvovik.messages;

import java.io.Serializable;

public class NotificationItem implements Serializable {

	/**
	 * Java compares this value during deserialization, so changing it makes items serialized
	 * earlier unreadable.
	 */
	private static final long serialVersionUID = -4382654323427385L;
	
	/**
	 * All fields start as null and keep any value a setter is given, null included.
	 */
	private String Id;
	private String EventId;
	private String Title;
	private String Section;
	private String ThumbUrl;
	private String Stamp;
	
	
	
	public void setId(String id) {
		Id = id;
	}
	
	public String getId() {
		return Id;
	}
	
	public void setEventId(String eventId) {
		EventId = eventId;
	}
	
	public String getEventId() {
		return EventId;
	}
	
	public void setTitle(String title) {
		Title = title;
	}
	
	public String getTitle() {
		return Title;
	}
	
	
	public void setSection(String section) {
		Section = section;
	}
	
	public String getSection() {
		return Section;
	}
	
	public void setThumbUrl(String thumbUrl) {
		ThumbUrl = thumbUrl;
	}
	
	public String getThumbUrl() {
		return ThumbUrl;
	}
	
	
	public void setStamp(String stamp) {
		Stamp = stamp;
	}
	
	public String getStamp() {
		return Stamp;
	}

	
	
	
}
