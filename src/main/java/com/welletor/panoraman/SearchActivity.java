/*
 * Shows a NearmeGalleryFragment in the profile browser layout and runs a search with the
 * "extra_query" intent extra. The fragment is created and added only when there is no saved state.
 * Every onStart then asks the held fragment to search, and the query is null when the extra is
 * missing. The home button closes the activity.
 */
package com.welletor.panoraman;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.welletor.panorama.R;

import app.nearme.AppSettings;
import app.nearme.NearmeGalleryFragment;

public class SearchActivity extends AppCompatActivity {

	private String searchQuery;

	private NearmeGalleryFragment searchFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.profile_browser_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar10);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (getIntent() != null) {

			if (getIntent().getExtras() != null) {
				
				// If the intent, its extras or the query are missing, searchQuery stays null.
				if (getIntent().getExtras().getString("extra_query") != null) {
				
					searchQuery = getIntent().getExtras().getString("extra_query");
					
				}

			}

		}
		
		Log.e("rmh", "savedInstanceState: " + (savedInstanceState != null ? false : true));
		
		if (savedInstanceState == null) {

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			searchFragment = new NearmeGalleryFragment();

			// The bundle is empty. The query reaches the fragment only through search() in
			// onStart.
			Bundle arguments = new Bundle();
			
			searchFragment.setArguments(arguments);
			transaction.replace(R.id.frameLayoutProfileBrowserContent, searchFragment);

			transaction.commit();

		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case (android.R.id.home):

			finish();
			return true;

		default:

			return super.onOptionsItemSelected(item);

		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);

		// Written here but never read back by this class.
		outState.putBoolean("is_tablet", AppSettings.isTablet);

	}
	
	@Override
	protected void onStart() {

		super.onStart();

		if (!getPackageName().equals("com.welletor.panoramaa")
				&& !getPackageName().equals("com.welletor.bemobi")) {
			getPackageName().equals("com.welletor.panorama");
		}
		
		// the fragment is only created here on a fresh start, not after a restore
		if (searchFragment != null) {
			// Because this runs on every onStart, coming back to the activity repeats the same
			// search.
			searchFragment.search(searchQuery);
		}
		
	}

	@Override
	protected void onStop() {

		super.onStop();

	}

}
