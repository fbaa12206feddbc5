/*
 * Schedules a broadcast to CheckForUpdatesReceiver roughly every half hour of elapsed real time,
 * the first after half an hour; the false extra keeps that receiver's own 30-minute check. Request
 * code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a repeat registration replaces the
 * alarm instead of adding one.
 */
package com.welletor.panorama.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent checkForUpdatesIntent = new Intent(context, CheckForUpdatesReceiver.class);
		checkForUpdatesIntent.putExtra("skip_time_validation", false);
		manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
			AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR,
			PendingIntent.getBroadcast(context, 0,
				checkForUpdatesIntent, PendingIntent.FLAG_UPDATE_CURRENT));
	}
	
}
