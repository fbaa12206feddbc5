package com.welletor.panorama;

import android.app.Activity;

/**
 * Base activity; subclasses get these onStart and onDestroy calls only if they call super.
 */
public class DMD_ParentActivity extends Activity {



	@Override
	protected void onDestroy() {
		super.onDestroy();
com.flurry.android.e.a(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
com.flurry.android.e.a();
com.flurry.android.e.c();
com.flurry.android.e.b();
com.flurry.android.e.a(this, "YOUR_FLURRY_API_KEY");
	}
	
	
}
