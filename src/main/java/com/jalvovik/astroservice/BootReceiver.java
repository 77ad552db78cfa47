/*
 * Starts the FetcherN service whenever this receiver gets a broadcast, including the alarm
 * FetcherN sets for its next run.
 */
package com.jalvovik.astroservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvovik.util.LogSnap;

public class BootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, Intent intent)
	{
		 		// Launch the service
		LogSnap.d("AstroService 9999999999999999999","Boot Receiver");
        Intent i = new Intent(context, FetcherN.class);       
        context.startService(i);
	}
}
