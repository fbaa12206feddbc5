/*
 * Shows one panorama at a time from a list of image paths passed in the intent, on a GL view with
 * previous, next and share buttons, a timer-driven tour, interstitial ads and an ad-free purchase.
 * Navigation changes imageIndex, shows a loading dialog and asks for a render.
 * GLViewListener.onDrawFrame sees that imageIndex differs from lastIndex and asks GLView to show
 * the image, passing updateTask, which when run dismisses the dialog and clears loadingShown.
 * While loadingShown is true, navigation clicks and tour frames are ignored. The timer, ads and
 * location updates start in onResume and stop in onPause, and the billing service is bound in
 * onCreate and unbound in onDestroy.
 */
package com.welletor.gallery2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.welletor.panorama.AdFlags;
import com.welletor.panorama.R;
import com.ixrarel.EquiViewerLib;
import com.fenredex.views.Renderer;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class EquiViewerActivity extends com.welletor.panorama.DMD_ParentActivity {
	public String logTag = "DMD_Pano_Free";
	/**
	 * The ids let one NavigationClickListener tell the two buttons apart by View.getId().
	 */
	private final int PREV_BUTTON_ID = 10, NEXT_BUTTON_ID = 11;

	final void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * File paths from the IMAGES_LIST extra; the share intent builds a file Uri from the entry at
	 * imageIndex.
	 */
	String[] imagesList;
	int[] degreesList;
	/**
	 * Index of the panorama asked for, kept in 0..imagesList.length-1 by NavigationClickListener;
	 * lastIndex holds the one last sent to the GL view.
	 */
	int imageIndex;
	private RelativeLayout rootLayout;
	com.fenredex.views.GLView glView;
	ScaleGestureDetector scaleDetector;
	GestureDetector gestureDetector;
	Button nextButton, previousButton;
	private Button shareButton;
	private Timer rotationTimer;
	/**
	 * Timer periods are in milliseconds, so RotationTimerTask runs about 200 times a second; it
	 * posts a frame only while the tour runs.
	 */
	private long timerPeriod = 5;
	/**
	 * adsDisabled becomes true once the interstitial has been presented; after that onPause,
	 * onResume and onReceiveAd leave the ad alone.
	 */
	boolean adsDisabled = false, tourStarted = false;
	com.google.ads.AdRequest adRequest;
	com.google.ads.InterstitialAd adView;
	private LocationManager locationManager;
	private LocationListener locationListener;
	private Display display;
	private DisplayMetrics metrics;
	/**
	 * loadingShown is true from showLoading until updateTask runs.
	 */
	boolean ready, loadingShown;
	AlertDialog loadingDialog;
	int lastIndex;
	boolean backPressed;
	Handler uiHandler;

	IInAppBillingService billingService;
	ServiceConnection billingConnection = new BillingServiceConnection(this);
	Dialog adFreeDialog;

	private OnClickListener shareClickListener = new ShareClickListener(this);

	private OnClickListener navClickListener = new NavigationClickListener(this);

	public final void cancelTimer() {
		if (rotationTimer != null) {
			// A cancelled Timer cannot schedule again, so the field is cleared and onResume
			// creates a new one.
			rotationTimer.cancel();
			rotationTimer = null;
		}
	}

	// Requests a buy intent for the ad-free item and starts the purchase flow
	static void launchAdFreePurchase(EquiViewerActivity activity) {
		try {
			// Request code 1001 brings the result back to onActivityResult. If the billing service
			// is not connected yet, billingService is null and the call throws
			// NullPointerException, which lands in the last catch and shows the same setup-error
			// toast.
			Bundle buyIntentBundle = activity.billingService.getBuyIntent(3, activity.getPackageName(), "iap_ad_free2", "inapp", EquiViewerLib.getParts());
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
		} catch (RemoteException e) {
			e.printStackTrace();
			activity.showToast(activity.getResources().getString(R.string.adfree_error_setup));
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
			activity.showToast(activity.getResources().getString(R.string.adfree_error_setup));
		} catch (NullPointerException e) {
			e.printStackTrace();
			activity.showToast(activity.getResources().getString(R.string.adfree_error_setup));
		}
	}

	// Shows the loading dialog and updates the navigation buttons for the current image
	static void showLoading(EquiViewerActivity activity) {
		try {
			// The dialog is built once and reused afterwards. A failure to show it is only logged,
			// so the buttons and loadingShown are still updated below.
			if (activity.loadingDialog == null) {
				activity.loadingDialog = new AlertDialog.Builder(activity).setMessage(R.string.popup_loading).show();
			} else {
				activity.loadingDialog.show();
			}
		} catch (Exception e) {
			Log.e(activity.logTag, e.getMessage());
		}
		// Example with three images: index 0 disables previous and enables next, index 1 enables
		// both, and index 2 enables previous and disables next.
		if (activity.previousButton != null) {
			if (activity.imageIndex == 0) {
				activity.previousButton.setEnabled(false);
			} else if (activity.imageIndex > 0) {
				activity.previousButton.setEnabled(true);
			}
		}
		if (activity.nextButton != null) {
			if (activity.imageIndex == activity.imagesList.length - 1) {
				activity.nextButton.setEnabled(false);
			} else if (activity.imageIndex < activity.imagesList.length - 1) {
				activity.nextButton.setEnabled(true);
			}
		}
		// Blocks NavigationClickListener and RotationTimerTask until UpdateRunnable clears it.
		activity.loadingShown = true;
	}

	static void showAdFreeDialog(EquiViewerActivity activity) {
		// A new dialog is built on each call: the positive button starts the purchase, the
		// negative one only dismisses.
		activity.adFreeDialog = new AlertDialog.Builder(activity).setTitle(R.string.adfree_dialog_title)
				.setMessage(R.string.adfree_dialog_message)
				.setPositiveButton(R.string.adfree_dialog_button_playstore, new AdFreeBuyClickListener(activity))
				.setNegativeButton(R.string.adfree_dialog_button_cancel, new AdFreeCancelClickListener(activity)).create();
		try {
			activity.adFreeDialog.show();
		} catch (Exception e) {
			// Failure to show the dialog is ignored
		}
	}

	Runnable rotateTask = new RotateRunnable(this);

	Runnable updateTask = new UpdateRunnable(this);

	float zoomScale = 1;
	int touchedIndex = -1;
	TouchState touchState = TouchState.TouchEnd;
	private OnTouchListener touchListener = new ViewerTouchListener(this);
	private Renderer glListener = new GLViewListener(this);

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		uiHandler = new Handler();
		display = getWindowManager().getDefaultDisplay();
		metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Stores the size of the natural orientation. A 720x1280 portrait display held in
		// landscape reports 1280x720 at ROTATION_90, and the swap gives width 720 and height 1280.
		if (display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180) {
			AdFlags.screenWidth = metrics.widthPixels;
			AdFlags.screenHeight = metrics.heightPixels;
		} else {
			AdFlags.screenWidth = metrics.heightPixels;
			AdFlags.screenHeight = metrics.widthPixels;
		}
		// The cast avoids integer division: 1280/720 in ints would give 1, while the double gives
		// about 1.78.
		AdFlags.aspectRatio = AdFlags.screenHeight / (double) AdFlags.screenWidth;
		backPressed = false;
		
		ready = true;
		rootLayout = new RelativeLayout(this);
		// -1 is MATCH_PARENT, and -2 below is WRAP_CONTENT.
		rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
		// The IMAGES_LIST extra must be present, since its length is read for the next button;
		// IMAGE_INDEX defaults to 0.
		imagesList = getIntent().getStringArrayExtra("IMAGES_LIST");
		degreesList = getIntent().getIntArrayExtra("DEGREES_LIST");
		imageIndex = getIntent().getIntExtra("IMAGE_INDEX", 0);
		scaleDetector = new ScaleGestureDetector(this, new ViewerScaleListener(this));
		gestureDetector = new GestureDetector(this, new ViewerGestureListener(this));
		glView = new com.fenredex.views.GLView(this, glListener);
		glView.setOnTouchListener(touchListener);
		glView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
		glView.init();
		rootLayout.addView(glView);
		// Navigation buttons
		previousButton = new Button(this);
		previousButton.setId(PREV_BUTTON_ID);
		previousButton.setOnClickListener(navClickListener);
		previousButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.previous), null, null, null);
		RelativeLayout.LayoutParams previousLayoutParams = new RelativeLayout.LayoutParams(-2, -2);
		previousLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		previousLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		previousLayoutParams.leftMargin = 10;
		previousLayoutParams.bottomMargin = 10;
		previousButton.setLayoutParams(previousLayoutParams);
		// Same enabling rule that showLoading applies after each move.
		if (imageIndex == 0)
			previousButton.setEnabled(false);
		rootLayout.addView(previousButton);
		nextButton = new Button(this);
		nextButton.setId(NEXT_BUTTON_ID);
		nextButton.setOnClickListener(navClickListener);
		nextButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.next), null);
		RelativeLayout.LayoutParams nextLayoutParams = new RelativeLayout.LayoutParams(-2, -2);
		nextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		nextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		nextLayoutParams.rightMargin = 10;
		nextLayoutParams.bottomMargin = 10;
		nextButton.setLayoutParams(nextLayoutParams);
		if (imageIndex == imagesList.length - 1)
			nextButton.setEnabled(false);
		rootLayout.addView(nextButton);
		// Share button
		shareButton = new Button(this);
		shareButton.setOnClickListener(shareClickListener);
		shareButton.setText(R.string.menu_viewer_share_text);
		// View.setAlpha exists only from API level 11, hence the guard.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			shareButton.setAlpha(0.75f);
		}
		shareButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_menu_share), null, null, null);
		RelativeLayout.LayoutParams shareLayoutParams = new RelativeLayout.LayoutParams(-2, -2);
		shareLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		shareLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		shareLayoutParams.bottomMargin = 10;
		shareButton.setLayoutParams(shareLayoutParams);
		rootLayout.addView(shareButton);
		// When showAds is false, adView and adRequest stay null; onPause and onResume test the
		// same flag before touching them.
		if (AdFlags.showAds) {
			adView = new com.google.ads.InterstitialAd(this, "YOUR_ADMOB_AD_UNIT_ID");
			adRequest = new com.google.ads.AdRequest();
			adView.loadAd(adRequest);
			adView.setAdListener(new InterstitialAdListener(this));
		}
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The listener is only registered in onResume, and only while ads are shown.
		locationListener = new ViewerLocationListener(this);
		// Ad-free billing
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
		setContentView(rootLayout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// billingConnection is assigned when the instance is created, so the check passes and the
		// binding made in onCreate is released.
		if (billingConnection != null)
			unbindService(billingConnection);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the tour timer so that no frames are posted while paused.
		cancelTimer();
		if (AdFlags.showAds) {
			if (!adsDisabled) {
				adView.stopLoading();
			}
			locationManager.removeUpdates(locationListener);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// cancelTimer clears the field in onPause, so each resume starts one timer, with a first
		// run after no delay.
		if (rotationTimer == null)
		{
			rotationTimer = new Timer();
			rotationTimer.schedule(new RotationTimerTask(this), 0, timerPeriod);
		}
		if (AdFlags.showAds) {
			if (!adsDisabled) {
				// The interstitial is reloaded on each resume until one has been presented.
				adView.loadAd(adRequest);
			}
			// A minimum time of 0 and a minimum distance of 0 ask for every update the network
			// provider gives.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		backPressed = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1001 matches the request code used in launchAdFreePurchase. RESPONSE_CODE falls back to
		// 0 when absent, and only 0 counts as success.
		if (requestCode == 1001) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String originalJson = data.getStringExtra("INAPP_PURCHASE_DATA");
			if (resultCode == Activity.RESULT_OK) {
				if (responseCode == 0) {
					try {
						JSONObject o = new JSONObject(originalJson);
						String sku = o.getString("productId");
						String developerPayload = o.getString("developerPayload");
						// The developer payload sent with getBuyIntent must pass
						// EquiViewerLib.validate; otherwise the setup-error toast is shown.
						boolean developerPayloadValidity = EquiViewerLib.validate(developerPayload);
						if (developerPayloadValidity) {
							// Only this item unlocks ad-free; a purchase of any other item does
							// nothing further.
							if (sku.equals("iap_ad_free2")) {
								SharedPreferences persistentInfo = getSharedPreferences("DMDPref", Context.MODE_PRIVATE);
								// Encrypt
								String encryptedString = "";
								try {
									TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
									// The DES key material is EquiViewerLib.getPart1(), the device
									// id and getPart2() joined together, and DESKeySpec uses only
									// its first 8 bytes. The cleartext is the item id followed by
									// the device id, stored as Base64.
									DESKeySpec keySpec = new DESKeySpec((EquiViewerLib.getPart1() + tm.getDeviceId() + EquiViewerLib.getPart2()).getBytes("UTF8"));
									SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
									SecretKey key = keyFactory.generateSecret(keySpec);
									byte[] cleartext = (sku + tm.getDeviceId()).getBytes("UTF8");
									Cipher cipher = Cipher.getInstance("DES");
									cipher.init(Cipher.ENCRYPT_MODE, key);
									encryptedString = Base64.encodeToString(cipher.doFinal(cleartext), Base64.DEFAULT);
								} catch (Exception e) {
									// If anything here throws, the error is logged and
									// encryptedString keeps its initial value, which is still
									// written below.
									Log.e(logTag, (e.getMessage() != null) ? e.getMessage() : "null");
								}
								// Write
								SharedPreferences.Editor editor = persistentInfo.edit();
								editor.putString("AdFree", encryptedString);
								// commit writes synchronously; its boolean result is not checked.
								editor.commit();
								// Set flags to disable ads
								AdFlags.showAds = false;
							}
						} else {
							showToast(getResources().getString(R.string.adfree_error_setup));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showToast(getResources().getString(R.string.adfree_error_setup));
					}
				} else
					showToast(getResources().getString(R.string.adfree_error_setup));
			}
		}
	}

	/**
	 * Set by ViewerTouchListener from the masked touch action.
	 */
	enum TouchState {
		TouchStart, TouchMove, TouchEnd
	}

	/** Billing: the service the ad-free purchase is asked of. */
	static class BillingServiceConnection implements ServiceConnection {
		private final EquiViewerActivity activity;

		BillingServiceConnection(EquiViewerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the binder in the billing interface used by launchAdFreePurchase.
			activity.billingService = IInAppBillingService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After a disconnect, a purchase attempt ends in the NullPointerException catch of
			// launchAdFreePurchase.
			activity.billingService = null;
		}
	}

	/** Shares the panorama shown. */
	static class ShareClickListener implements OnClickListener {
		private final EquiViewerActivity activity;

		ShareClickListener(EquiViewerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			com.flurry.android.FlurryAgent.logEvent("EQUI_VIEWER_SHARE");
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpg");
			shareIntent.putExtra(Intent.EXTRA_TEXT, "Created with Vistawide" + "\n"
					+ "http://play.google.com/store/apps/details?id=" + activity.getPackageName());
			// The stream is a file Uri built from the path of the panorama currently asked for.
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(activity.imagesList[activity.imageIndex])));
			activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_intent_msg)));
		}
	}

	/** Previous and next: shows the neighbouring panorama of the list. */
	static class NavigationClickListener implements OnClickListener {
		private final EquiViewerActivity activity;

		NavigationClickListener(EquiViewerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Clicks are ignored while loading, so the index cannot move again before the previous
			// image is shown.
			if (activity.loadingShown)
				return;
			// A move past either end returns early, without a dialog or a render, for example next
			// at the last index.
			if (v.getId() == activity.PREV_BUTTON_ID && activity.imageIndex > 0)
				activity.imageIndex--;
			else if (v.getId() == activity.NEXT_BUTTON_ID && activity.imageIndex < activity.imagesList.length - 1)
				activity.imageIndex++;
			else
				return;
			// The render call triggers onDrawFrame, which sees lastIndex differ from imageIndex
			// and loads the new image.
			showLoading(activity);
			activity.glView.requestRender();
		}
	}

	static class AdFreeBuyClickListener implements DialogInterface.OnClickListener {
		private final EquiViewerActivity activity;

		AdFreeBuyClickListener(EquiViewerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			launchAdFreePurchase(activity);
		}
	}

	static class AdFreeCancelClickListener implements DialogInterface.OnClickListener {
		AdFreeCancelClickListener(EquiViewerActivity activity) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** A frame of the tour. */
	static class RotateRunnable implements Runnable {
		private final EquiViewerActivity activity;

		RotateRunnable(EquiViewerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Posted on the UI thread by RotationTimerTask; each run asks the GL view for one
			// frame.
			activity.glView.requestRender();
		}
	}

	/** The panorama asked for is shown: the loading dialog goes. */
	static class UpdateRunnable implements Runnable {
		private final EquiViewerActivity activity;

		UpdateRunnable(EquiViewerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Clearing loadingShown lets navigation clicks and tour frames through again.
			if (activity.loadingDialog != null && activity.loadingDialog.isShowing())
				activity.loadingDialog.dismiss();
			activity.loadingShown = false;
		}
	}

	/** Asks for tour frames while the tour runs. */
	static class RotationTimerTask extends TimerTask {
		private final EquiViewerActivity activity;

		RotationTimerTask(EquiViewerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Runs on the Timer's own thread, so it only posts rotateTask to the UI handler rather
			// than touching the view directly.
			if (activity.tourStarted && activity.ready && !activity.loadingShown)
				activity.uiHandler.post(activity.rotateTask);
		}
	}

	/** Hands the touches to the gesture detectors; a touch stops the tour. */
	static class ViewerTouchListener implements OnTouchListener {
		private final EquiViewerActivity activity;

		ViewerTouchListener(EquiViewerActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Both detectors see every event before the state switch, and returning true consumes
			// the event so the rest of the gesture keeps arriving.
			activity.scaleDetector.onTouchEvent(event);
			activity.gestureDetector.onTouchEvent(event);
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				activity.touchState = TouchState.TouchStart;
				// Pointer id of the first finger; it is reset to -1 on up or cancel.
				activity.touchedIndex = event.getPointerId(0);
				activity.tourStarted = false;
				break;
			case MotionEvent.ACTION_MOVE:
				activity.touchState = TouchState.TouchMove;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				activity.touchState = TouchState.TouchEnd;
				activity.touchedIndex = -1;
				break;
			}
			return true;
		}
	}

	static class ViewerScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		private final EquiViewerActivity activity;

		ViewerScaleListener(EquiViewerActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Clamps the zoom to the range 1 to 4: 3.5 × 1.5 = 5.25 becomes 4, and 1.2 × 0.5 = 0.6
			// becomes 1.
			activity.zoomScale = Math.max(1f, Math.min(4f, activity.zoomScale * detector.getScaleFactor()));
			return true;
		}
	}

	/** A double tap starts or stops the tour. */
	static class ViewerGestureListener extends GestureDetector.SimpleOnGestureListener {
		private final EquiViewerActivity activity;

		ViewerGestureListener(EquiViewerActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			activity.tourStarted = !activity.tourStarted;
			return true;
		}
	}

	/** Shows the panorama asked for (imageIndex) when it is not the one shown. */
	static class GLViewListener implements Renderer {
		private final EquiViewerActivity activity;

		GLViewListener(EquiViewerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSurfaceCreated() {
			// -1 never equals a valid index, so the first frame on a new surface loads the current
			// image again.
			activity.lastIndex = -1;
			showLoading(activity);
		}

		@Override
		public void onSurfaceChanged(int width, int height) {
		}

		@Override
		public void onDrawFrame() {
			// Frames for the image already shown, such as tour frames, return here without
			// reloading.
			if (activity.lastIndex == activity.imageIndex)
				return;
			activity.lastIndex = activity.imageIndex;
			// updateTask is passed so that the loading dialog is dismissed once the image is
			// shown.
			activity.glView.showImage(activity.imagesList[activity.imageIndex], activity.updateTask);
		}
	}

	/** The interstitial shows once loaded; when it closes, the ad-free purchase is offered. */
	static class InterstitialAdListener implements com.google.ads.AdListener {
		private final EquiViewerActivity activity;

		InterstitialAdListener(EquiViewerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceiveAd(com.google.ads.Ad ad) {
			// Shows the ad only if none has been presented yet and the activity is not closing.
			if (!activity.adsDisabled && !activity.isFinishing())
				activity.adView.show();
		}

		@Override
		public void onPresentScreen(com.google.ads.Ad ad) {
			// Marks the ad as presented, which ends further showing and reloading.
			activity.adsDisabled = true;
		}

		@Override
		public void onDismissScreen(com.google.ads.Ad ad) {
			// Offers the ad-free purchase each time the interstitial is closed.
			showAdFreeDialog(activity);
		}
	}

	/** Location updates are asked for while ads show; nothing else needs them. */
	static class ViewerLocationListener implements LocationListener {
		ViewerLocationListener(EquiViewerActivity activity) {
		}

		@Override
		public void onLocationChanged(Location location) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}
}
