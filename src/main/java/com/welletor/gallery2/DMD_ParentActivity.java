/*
 * Starts a FlurryAgent analytics session in onStart and ends it in onDestroy, for any activity
 * extending this class.
 */
package com.welletor.gallery2;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

public class DMD_ParentActivity extends Activity {
	@Override
	protected void onDestroy() {
		super.onDestroy();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.a();
		FlurryAgent.c();
		FlurryAgent.b();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
}
