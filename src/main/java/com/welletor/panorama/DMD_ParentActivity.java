/*
 * A base activity that opens a Flurry analytics session in onStart, with logging, crash capture
 * and location reporting turned off, and ends that session in onDestroy.
 */
package com.welletor.panorama;

import android.app.Activity;

public class DMD_ParentActivity extends Activity {



	@Override
	protected void onDestroy() {
		super.onDestroy();
com.flurry.android.FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
com.flurry.android.FlurryAgent.Builder flurry = new com.flurry.android.FlurryAgent.Builder().withLogEnabled(false);
flurry.withCaptureUncaughtExceptions(false);
com.flurry.android.FlurryAgent.setReportLocation(false);
flurry.build(this, "YOUR_FLURRY_API_KEY");
com.flurry.android.FlurryAgent.onStartSession(this);
	}
	
	
}
