package com.welletor.panorama.ui;

import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import app.nearme.AppSettings;
import com.flurry.android.FlurryAgent;

/**
 * Shows a PanoListFragment for the link passed in the extras, with an optional title.
 */
public class PanoBrowserActivity extends FragmentActivity {
	/**
	 * These keys are used both for the intent extras and for the saved state.
	 */
	public static String linkExtra = "extra_link";
	public static String titleExtra = "extra_title";
    private String pageTitle;
	private String linkUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The list fragment is built only on a fresh start. After recreation, only the link and
		// title are read back from the saved state.
		if (savedInstanceState == null) {
			linkUrl = getIntent().getExtras().getString(linkExtra);
			pageTitle = getIntent().getExtras().getString(titleExtra);

			PanoListFragment panoListFragment = new PanoListFragment();
			Bundle panoListBundle = new Bundle();
			panoListBundle.putString("link", linkUrl);
			panoListBundle.putBoolean("load_create", true);
			panoListBundle.putBoolean("show_favorite_user", true);
			panoListFragment.b(panoListBundle);

			e().a().a(android.R.id.content, panoListFragment).a();
		} else {
			AppSettings.isTablet = savedInstanceState.getBoolean("is_tablet");
			linkUrl = savedInstanceState.getString(linkExtra);
			pageTitle = savedInstanceState.getString(titleExtra);
		}
		
		// The title is shown only when one was supplied.
		if (pageTitle != null) {
			actionBar.setTitle(pageTitle);
			actionBar.setDisplayShowTitleEnabled(true);
		}
		
		// Tablets follow the sensor in landscape; everything else is locked to portrait.
		if (AppSettings.isTablet) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		new FlurryAgent.Builder().build(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onStartSession(this);
		
		FlurryAgent.logEvent("VIEW_USERPANOS");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("is_tablet", AppSettings.isTablet);
		outState.putString(linkExtra, linkUrl);
		outState.putString(titleExtra, pageTitle);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
			
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
}
