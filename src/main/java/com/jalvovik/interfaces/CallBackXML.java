/*
 * Receives parsed XML results as a Vector, or an exception with message.
 */
package com.jalvovik.interfaces;

import java.util.Vector;

public interface CallBackXML {

	public void setXMLResponse(final Vector<Object> output) ;
	public void setXMLResponseError(final Exception e, final String msg);
}
