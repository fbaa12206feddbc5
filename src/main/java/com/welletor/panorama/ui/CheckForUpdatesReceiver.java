/*
 * Starts a feed check from the last public feed ID stored in the "DMDPref" preferences, at most
 * once per 30 minutes of wall-clock time, unless the intent asks to skip that time check.
 */
package com.welletor.panorama.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import app.nearme.FeedCheckTask;

public class CheckForUpdatesReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences softwarePreferences = context.getSharedPreferences(
			"DMDPref", Context.MODE_PRIVATE
		);
		String lastPublicFeedID = softwarePreferences.getString("LastPublicFeedID", "0");
		long lastTimeCheckedForUpdate = softwarePreferences.getLong(
			"LastTimeCheckedForUpdate", 0
		);
		boolean skipTimeValidation = intent != null ? intent.getBooleanExtra(
			"skip_time_validation", false
		) : false;
		// min30 is 1,800,000 ms. With the last check at 1,000,000 and now at 2,500,000, delta is
		// 1,500,000 and nothing runs; a missing timestamp defaults to 0, so the first call always
		// checks.
		long min30 = 30 * 60 * 1000;
		long now = System.currentTimeMillis();
		long delta = now - lastTimeCheckedForUpdate;
		
		// Check the feed at most every 30 minutes unless forced
		if (skipTimeValidation || delta >= min30) {
			// The time is stored before the task starts, so a second broadcast arriving while it
			// runs is throttled.
			softwarePreferences.edit().putLong("LastTimeCheckedForUpdate", now).apply();
			// The stored ID, "0" by default, must parse as a decimal int for Integer.valueOf.
			new FeedCheckTask(context).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, Integer.valueOf(lastPublicFeedID)
			);
		}
	}
	
}
