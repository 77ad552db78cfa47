/*
 * Holds four text values, t, p1, p2 and c, read from an XML reply, and can duplicate itself.
 */
package com.jalvovik.messages;

public class AstroBean {

	/**
	 * Every field starts as an empty string and each setter ignores null, so the getters never
	 * return null.
	 */
	private String t="";
	private String p1="";
	private String p2="";
	private String c="";
	
	public String getT() {
		return t;
	}
	public void setT(String t) {
		if (t != null) {
			this.t = t;
		}
	}
	public String getP1() {
		return p1;
	}
	public void setP1(String p1) {
		if (p1 != null) {
			this.p1 = p1;
		}
	}
	public String getP2() {
		return p2;
	}
	public void setP2(String p2) {
		if (p2 != null) {
			this.p2 = p2;
		}
	}
	public String getC() {
		return c;
	}
	public void setC(String c) {
		if (c != null) {
			this.c = c;
		}
	}
	
	/**
	 * The copy shares the same String objects, which is harmless because strings cannot change.
	 */
	public AstroBean copy( ) {
		AstroBean copy = new AstroBean();
		copy.t = t;
		copy.p1 = p1;
		copy.p2 = p2;
		copy.c = c;
		return copy;
	}
	
}
