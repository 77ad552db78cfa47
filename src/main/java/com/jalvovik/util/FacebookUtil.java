package com.jalvovik.util;

import android.content.Context;

/**
 * Holds what the Facebook screens share.
 */
public class FacebookUtil {

	/**
	 * The context the session was saved with after the first successful login; null until then.
	 */
	public static Context FacebookSession = null;
}
