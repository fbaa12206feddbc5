/*
 * Shows a panorama's location as a pin on a Google map and returns the result to the caller; with
 * allow_edit the user can also change it. The starting coordinates come from the intent extras, or
 * from the saved bundle after a restart. While editing, GPS and network listeners keep the
 * device's position in the original fields, which the get-location button and the altitude rule
 * use. Taps, drags and the pin buttons set locationChanged. On back or home,
 * updateLocationFromMarker copies the pin into the result fields and returnResult sends them with
 * RESULT_OK, or RESULT_CANCELED if nothing changed.
 */
package com.welletor.panoraman;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toolbar;

import app.nearme.AppSettings;
import com.welletor.panorama.R;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class LocationEditActivity extends Activity {
	// Views
	GoogleMap map;
	ImageButton getLocationButton;
	ImageButton centerPinButton;
	ImageButton removePinButton;
    private ImageButton mapModeButton;
	Marker marker;

	// Helpers
	boolean locationChanged;
	boolean mapLoaded;
	/**
	 * hasMarker and marker are kept in step: both are set when a pin is added and cleared together
	 * when it is removed.
	 */
	boolean hasMarker;

	private boolean allowEdit;
	/**
	 * Time of the latest GPS fix in ms; network fixes are taken only when it is more than 60000 ms
	 * old.
	 */
	long lastUpdate;
	double latitude;
	double longitude;
	private double altitude;
	/**
	 * Device position from the location listeners; all three stay 0 until the first fix.
	 */
	double originalLatitude;
	double originalLongitude;
	double originalAltitude;

	private LocationManager locationManager;
	private LocationListener gpsListener;
	private LocationListener networkListener;

    @SuppressWarnings("ResourceType")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(9);

		setContentView(R.layout.map_view);
		setActionBar((Toolbar) findViewById(R.id.toolbarMapView));
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState != null) {
            AppSettings.isTablet = savedInstanceState.getBoolean("is_tablet");
            allowEdit = savedInstanceState.getBoolean("allow_edit");
           	latitude = savedInstanceState.getDouble("extra_latitude");
            longitude = savedInstanceState.getDouble("extra_longitude");
            altitude = savedInstanceState.getDouble("extra_altitude");
		} else {
			allowEdit =  getIntent().getBooleanExtra("allow_edit", false);
			latitude = getIntent().getDoubleExtra("extra_latitude", 0);
			longitude = getIntent().getDoubleExtra("extra_longitude", 0);
			altitude = getIntent().getDoubleExtra("extra_altitude", 0);
		}
		
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		gpsListener = new GpsLocationListener(this);
		networkListener = new NetworkLocationListener(this);
		
		map = ((MapFragment)getFragmentManager().findFragmentById(R.id.map)).getMap();
		map.getUiSettings().setZoomControlsEnabled(false);
		map.setOnMarkerDragListener(new MarkerDragListener(this));

		getLocationButton = (ImageButton)findViewById(R.id.imageButtonGetLocation);
		centerPinButton = (ImageButton)findViewById(R.id.imageButtonCenterPin);
		removePinButton = (ImageButton)findViewById(R.id.imageButtonRemovePin);
        mapModeButton = (ImageButton)findViewById(R.id.imageButtonMapMode);

		// In edit mode map taps are handled only once a pin exists, so with no starting pin the
		// user first drops one with the pin button or get location.
		if (allowEdit) {
			// A value of exactly 0 in either coordinate is treated as no location, and no pin is
			// made.
			if (latitude != 0 && longitude != 0) {
				MarkerOptions option = new MarkerOptions();
				option.position(new LatLng(latitude, longitude));
				option.draggable(true);

                marker = map.addMarker(option);

                zoomToLocation(latitude, longitude, true);
				map.setOnMapClickListener(new MapClickListener(this));	

				hasMarker = true;	
			}
		} else {
			if (latitude != 0 && longitude != 0) {
				MarkerOptions option = new MarkerOptions();
				option.position(new LatLng(latitude, longitude));
				option.draggable(false);

                marker = map.addMarker(option);

                zoomToLocation(latitude, longitude, true);

                hasMarker = true;		
			}
			
			getLocationButton.setVisibility(View.INVISIBLE);
			centerPinButton.setVisibility(View.INVISIBLE);
			removePinButton.setVisibility(View.INVISIBLE);
		}

		getLocationButton.setOnClickListener(new GetLocationClick(this));
		centerPinButton.setOnClickListener(new CenterPinClick(this));
		removePinButton.setOnClickListener(new RemovePinClick(this));
        mapModeButton.setOnClickListener(new MapModeClick(this));
		
		// With no pin, the remove button becomes a drop-pin button and centering is disabled.
		if (!hasMarker) {
			removePinButton.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_add));
			removePinButton.setContentDescription(getResources().getString(R.string.drop_pin));
			centerPinButton.setEnabled(false);
		}
		
		// The original fields are filled only by the location listeners, which register in
		// onResume, so here they are still 0 and the button starts disabled until the first fix.
		if (originalLongitude == 0 && originalLatitude == 0) {
			getLocationButton.setEnabled(false);
		}

		if (AppSettings.isTablet) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("is_tablet", AppSettings.isTablet);
		outState.putBoolean("allow_edit", allowEdit);
		outState.putDouble("extra_latitude", latitude);
		outState.putDouble("extra_longitude", longitude);
		outState.putDouble("extra_altitude", altitude);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (allowEdit) {
			// Only in edit mode, updates are asked for every 60000 ms with no minimum distance;
			// onPause removes them again.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, gpsListener);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 0, networkListener);

			// The last GPS fix is fed in at once so get location works before a new fix. Passing
			// it through gpsListener also stamps lastUpdate, which holds off network fixes for the
			// next minute.
			Location lastFix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (lastFix != null) {
				gpsListener.onLocationChanged(lastFix);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	
		if (allowEdit) {
			locationManager.removeUpdates(gpsListener);
			locationManager.removeUpdates(networkListener);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		new FlurryAgent.Builder().build(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onStartSession(this);
		
		FlurryAgent.logEvent("VIEW_MAP");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onBackPressed() {
		// The pin is copied only when something changed. setResult must come before super, which
		// finishes the activity and delivers the result.
		if (allowEdit && locationChanged) {
			updateLocationFromMarker();
		}
		
		returnResult();
		
		super.onBackPressed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			if (allowEdit && locationChanged) {
				updateLocationFromMarker();
			}
			
			// The same steps as back, then finish.
			returnResult();
			
			finish();
			break;
		
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
	
	/**
	 * Copies the pin into latitude and longitude, or zeroes all three values when there is no pin.
	 * The 100 m altitude check applies only when the original altitude and both original
	 * coordinates are non-zero; otherwise altitude is left unchanged.
	 */
	private void updateLocationFromMarker() {
		if (marker != null && hasMarker) {
			latitude = marker.getPosition().latitude;
			longitude = marker.getPosition().longitude;

			// Keep the device altitude only if the pin is within 100 m of the device location
			if (originalAltitude != 0 && originalLatitude != 0 && originalLongitude != 0) {	
				float[] dist = new float[1];
				Location.distanceBetween(latitude, longitude, originalLatitude, originalLongitude, dist);

				// For example, with an original altitude of 300 m, a pin 50 m away keeps 300 and
				// one 150 m away gets 0.
				if (Math.abs(dist[0]) <= 100) {
					altitude = originalAltitude;
				} else {
					altitude = 0;
				}
			}
		} else {
			latitude = 0;
			longitude = 0;
			altitude = 0;
		}
	}
	
	private void returnResult() {
		// Without a change the caller gets RESULT_CANCELED with no extras.
		if (locationChanged) {
			Intent returnLocation = new Intent();
			returnLocation.putExtra("extra_latitude", latitude);
			returnLocation.putExtra("extra_longitude", longitude);
			returnLocation.putExtra("extra_altitude", altitude);	
			setResult(Activity.RESULT_OK, returnLocation);		
		} else {
			setResult(Activity.RESULT_CANCELED);
		}
	}

	public void moveCameraTo(double latitude, double longitude) {		
		CameraPosition cameraPosition = map.getCameraPosition();
		// Both points are floored to two decimals and the camera moves only if either differs. For
		// 48.1234 against 48.1299 both give 48.12, so it stays; 48.1299 against 48.1301 give 48.12
		// and 48.13, so it moves. Flooring lowers negative values, so -0.001 gives -0.01.
		if ((Math.floor(cameraPosition.target.latitude * 100) / 100.0) != (Math.floor(latitude * 100) / 100.0) || 
			(Math.floor(cameraPosition.target.longitude * 100) / 100.0) != (Math.floor(longitude * 100) / 100.0)) {
			// The callback ignores both the end and the cancel of the move.
			map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)), new CameraMoveCallback(this));
		}
	}

	/**
	 * When animating and the compared value is below 15, CameraUpdateFactory.zoomTo(15) runs first and
	 * the coordinates are handed to CameraZoomCallback instead of moving now.
	 */
	public void zoomToLocation(final double latitude, final double longitude, boolean animate) {
		if (animate) {
			if (map.getCameraPosition().zoom < 15) {
				map.animateCamera(CameraUpdateFactory.zoomTo(15), new CameraZoomCallback(this, latitude, longitude));
			} else {
				moveCameraTo(latitude, longitude);
			}
		} else {
			moveCameraTo(latitude, longitude);
		}
	}
	
	/**
	 * Keeps the device's GPS fix as the original location, which "get location" moves the pin to
	 * and whose altitude updateLocationFromMarker keeps for a pin placed nearby.
	 */
	static class GpsLocationListener implements LocationListener {
		private final LocationEditActivity host;
		
		GpsLocationListener(LocationEditActivity host) {
			this.host = host;
		}
		
		@Override
		public void onLocationChanged(Location location) {
			// The time is stamped first, so NetworkLocationListener defers to this fix.
			host.lastUpdate = System.currentTimeMillis();
			host.setDeviceLocation(location);
		}
	}
	
	/**
	 * Takes a network fix only when no GPS fix came within the last update interval, since GPS is
	 * the more exact of the two.
	 */
	static class NetworkLocationListener implements LocationListener {
		private final LocationEditActivity host;
		
		NetworkLocationListener(LocationEditActivity host) {
			this.host = host;
		}
		
		@Override
		public void onLocationChanged(Location location) {
			// lastUpdate starts at 0, so network fixes are taken until GPS reports. After a GPS
			// fix at time t, a network fix at t+30 s is ignored and one at t+61 s is taken.
			if (System.currentTimeMillis() - host.lastUpdate > 60000) {
				host.setDeviceLocation(location);
			}
		}
	}
	
	void setDeviceLocation(Location location) {
		originalLatitude = location.getLatitude();
		originalLongitude = location.getLongitude();
		// A fix without altitude stores 0, which turns off the 100 m altitude check in
		// updateLocationFromMarker.
		originalAltitude = location.hasAltitude() ? location.getAltitude() : 0;
		// The first fix from either listener enables get location.
		getLocationButton.setEnabled(true);
	}
	
	/**
	 * Puts a pin at {@code point}: moves the current one, or drops a new one and turns the drop
	 * button back into a remove button.
	 */
	void placePin(LatLng point) {
		if (marker != null && hasMarker) {
			marker.setPosition(point);
		} else {
			MarkerOptions option = new MarkerOptions();
			option.position(point);
			option.draggable(true);
			marker = map.addMarker(option);
			hasMarker = true;
			// Tap handling is set up when a pin is first dropped, so from then on taps move the
			// pin, also after it has been removed again.
			map.setOnMapClickListener(new MapClickListener(this));
			removePinButton.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_delete));
			removePinButton.setContentDescription(getResources().getString(R.string.remove_pin));
			centerPinButton.setEnabled(true);
		}
		// Set in both branches, so any placed pin is returned on leaving.
		locationChanged = true;
	}
	
	/** A tap on the map moves the pin there. */
	static class MapClickListener implements GoogleMap.OnMapClickListener {
		private final LocationEditActivity host;
		
		MapClickListener(LocationEditActivity host) {
			this.host = host;
		}
		
		@Override
		public void onMapClick(LatLng point) {
			host.placePin(point);
		}
	}
	
	/** A pin dragged to a new place is a change, as a tap that moves it is. */
	static class MarkerDragListener implements GoogleMap.OnMarkerDragListener {
		private final LocationEditActivity host;
		
		MarkerDragListener(LocationEditActivity host) {
			this.host = host;
		}
		
		@Override
		public void onMarkerDragStart(Marker marker) {
		}
		
		@Override
		public void onMarkerDrag(Marker marker) {
		}
		
		@Override
		public void onMarkerDragEnd(Marker marker) {
			// Only the drag end matters; the pin's position is read from the marker when leaving.
			host.locationChanged = true;
		}
	}
	
	/** Moves the pin to the device's location and the camera with it. */
	static class GetLocationClick implements View.OnClickListener {
		private final LocationEditActivity host;
		
		GetLocationClick(LocationEditActivity host) {
			this.host = host;
		}
		
		@Override
		public void onClick(View v) {
			// The button is enabled only after a fix, so these are the device's coordinates.
			host.placePin(new LatLng(host.originalLatitude, host.originalLongitude));
			host.zoomToLocation(host.originalLatitude, host.originalLongitude, true);
		}
	}
	
	/** Brings the pin back into the middle of the map. */
	static class CenterPinClick implements View.OnClickListener {
		private final LocationEditActivity host;
		
		CenterPinClick(LocationEditActivity host) {
			this.host = host;
		}
		
		@Override
		public void onClick(View v) {
			if (host.marker != null && host.hasMarker) {
				LatLng position = host.marker.getPosition();
				host.zoomToLocation(position.latitude, position.longitude, true);
			}
		}
	}
	
	/**
	 * Removes the pin, which leaves the panorama without a location, or with no pin drops one in
	 * the middle of the map.
	 */
	static class RemovePinClick implements View.OnClickListener {
		private final LocationEditActivity host;
		
		RemovePinClick(LocationEditActivity host) {
			this.host = host;
		}
		
		@Override
		public void onClick(View v) {
			if (host.marker != null && host.hasMarker) {
				host.marker.remove();
				host.marker = null;
				host.hasMarker = false;
				host.removePinButton.setImageDrawable(host.getResources().getDrawable(android.R.drawable.ic_menu_add));
				host.removePinButton.setContentDescription(host.getResources().getString(R.string.drop_pin));
				host.centerPinButton.setEnabled(false);
				// Counts as a change: leaving now returns 0 for latitude, longitude and altitude.
				host.locationChanged = true;
			} else {
				// A dropped pin lands at the camera's center.
				host.placePin(host.map.getCameraPosition().target);
			}
		}
	}
	
	/** Switches between the plain map and the satellite view with roads. */
	static class MapModeClick implements View.OnClickListener {
		private final LocationEditActivity host;
		
		MapModeClick(LocationEditActivity host) {
			this.host = host;
		}
		
		@Override
		public void onClick(View v) {
			// Any map type other than normal switches to normal.
			host.map.setMapType(host.map.getMapType() == GoogleMap.MAP_TYPE_NORMAL ?
				GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
		}
	}
	
	/** A move needs nothing after it ends. */
	static class CameraMoveCallback implements GoogleMap.CancelableCallback {
		CameraMoveCallback(LocationEditActivity host) {
		}
		
		@Override
		public void onFinish() {
		}
		
		@Override
		public void onCancel() {
		}
	}
	
	/** Once zoomed in, moves the camera to the coordinates zoomToLocation was given. */
	static class CameraZoomCallback implements GoogleMap.CancelableCallback {
		private final LocationEditActivity host;
		private final double latitude;
		private final double longitude;
		
		CameraZoomCallback(LocationEditActivity host, double latitude, double longitude) {
			this.host = host;
			this.latitude = latitude;
			this.longitude = longitude;
		}
		
		@Override
		public void onFinish() {
			// Runs only when the zoom animation finishes; a cancelled zoom leaves the camera where
			// it stopped.
			host.moveCameraTo(latitude, longitude);
		}
		
		@Override
		public void onCancel() {
		}
	}
}
