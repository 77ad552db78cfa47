/*
 * Holds one birthday entry's id, title, two names and thumbnail reference, and can duplicate
 * itself.
 */
package com.jalvovik.messages;

public class BdayBean {

	private static final long serialVersionUID = -4113826543207097385L;

	/**
	 * Unlike the title and thumbnail, these fields have no explicit initial value, but all five
	 * start as null.
	 */
	private String Id;
	private String title = null;
	private String SName;
	private String Name;
	private String Thumbnail = null;

	/**
	 * The setters store whatever they get, null included, so any getter may return null.
	 */
	public void setId(String id) {
		Id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getId() {
		return Id;
	}
	
	public void setSName(String sName) {
		SName = sName;
	}

	public String getSName() {
		return SName;
	}
	
	public void setName(String name) {
		Name = name;
	}
	
	public String getName() {
		return Name;
	}
	
	public void setThumbnail(String thumbnail) {
		Thumbnail = thumbnail;
	}
	public String getThumbnail() {
		return Thumbnail;
	}
	
	
	
	/**
	 * Later setter calls on either object do not affect the other one.
	 */
	public BdayBean copy( ) {
		BdayBean copy = new BdayBean();
		copy.Id = Id;
		copy.title = title;
		copy.Name = Name;
		copy.SName = SName;
		copy.Thumbnail = Thumbnail;
		
		return copy;
	}

}
