package com.welletor.panoraman;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Surface;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.melnykov.fab.FloatingActionButton;
import com.welletor.panorama.R;

import app.nearme.AppSettings;

/**
 * The launcher: a drawer whose pages DrawerFragment puts into content_frame, under a toolbar, with
 * the camera button.
 */
public class MainActivity extends AppCompatActivity {

	private DrawerLayout drawerLayout;
	private DrawerFragment.BackHandler backHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Configuration config = getResources().getConfiguration();
		AppSettings.isTablet = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
		// The natural orientation is landscape when the screen is landscape at rotation 0 or 180,
		// or portrait at rotation 90 or 270.
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		boolean upright = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
		AppSettings.defaultLandscape = upright == (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
		AppSettings.notificationId = getSharedPreferences(AppSettings.PREFS_NAME, MODE_PRIVATE)
				.getString("notification_id", null);

		setContentView(R.layout.main_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_camera);
		DrawerFragment drawerFragment = (DrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.drawer_fragment);
		backHandler = drawerFragment.setupDrawer(drawerLayout, toolbar, fab);
	}

	@Override
	public void onBackPressed() {
		if (backHandler != null && backHandler.onBackPressed())
			return;
		super.onBackPressed();
	}

	public void openDrawer() {
		drawerLayout.openDrawer(GravityCompat.START);
	}

	/**
	 * Opens the drawer with DrawerFragment's pendingFeed flag set, so the drawer puts the Feed page
	 * in place when it opens.
	 */
	public void openDrawerFlagged() {
		DrawerFragment.pendingFeed = true;
		openDrawer();
	}
}
