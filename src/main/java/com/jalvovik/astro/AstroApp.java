/*
 * Holds the device's Android API level as an application-wide constant.
 */
package com.jalvovik.astro;

import android.app.Application;
import android.os.Build;

public class AstroApp extends Application
{
	public static final int apiLevel = Build.VERSION.SDK_INT;
}
