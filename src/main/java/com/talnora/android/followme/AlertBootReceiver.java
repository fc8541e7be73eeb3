/*
 * Sets an inexact repeating wakeup alarm that starts AlertService about every fifteen minutes,
 * first firing one interval from now; installed records that this process set it.
 */
package com.talnora.android.followme;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Installs the repeating alarm that runs AlertService, at app start and again after a reboot.
 */
public class AlertBootReceiver extends BroadcastReceiver {
	static boolean installed = false;

	@Override
	public void onReceive(Context ctx, Intent intent) {
		installAlarm(ctx);
	}

	static void installAlarm(Context ctx) {
		// Request code 0 and no flags give an equal PendingIntent on each call, so AlarmManager
		// replaces the earlier alarm instead of adding another.
		PendingIntent service = PendingIntent.getService(ctx, 0, new Intent(ctx, AlertService.class), 0);
		AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, service);
		installed = true;
	}
}
