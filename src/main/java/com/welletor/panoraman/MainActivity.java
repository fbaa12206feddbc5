package com.welletor.panoraman;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Surface;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.melnykov.fab.FloatingActionButton;
import com.welletor.panorama.R;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import app.nearme.AppSettings;
import app.nearme.Panorama;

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

		// A tap on the trending widget sends the panorama's public id as the data's query and the
		// panorama as JSON text.
		if (savedInstanceState == null && getIntent().getBooleanExtra("WIDGET", false) && getIntent().getData() != null) {
			Intent detail = new Intent(this, ImageDetailActivity.class).putExtra("is_local", false).putExtra("show_user_picture", true);
			try {
				startActivity(detail.putExtra("panorama_item", new Panorama(new JSONObject(getIntent().getStringExtra("panorama_json")))));
			} catch (JSONException e) {
				startActivity(detail.putExtra("panorama_item", new Panorama(new JSONObject(Collections.singletonMap("publicid", getIntent().getData().getEncodedQuery())))));
			}
		}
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
