/*
 * Shows a full-screen OpenGL panorama viewer that pages through image paths passed in by the
 * starting intent, with previous, next and share buttons over it, an ad view and an ad-free in-app
 * purchase. onCreate measures the screen into AppConfig, builds the layout and listeners, and
 * binds the billing service. onResume starts a repeating timer and, while ads are on, requests
 * network location updates; onPause cancels both. Listener, runnable and timer helpers are each
 * constructed with this activity, whose package-private fields and small setters such as
 * clearBackPressed expose its state within the package. A validated purchase is stored as an
 * encrypted preference value and turns ads off.
 */
package com.welletor.gallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.welletor.panorama.DMD_ParentActivity;
import com.welletor.panorama.R;
import com.welletor.panorama.AppConfig;
import com.welletor.panorama.LogHelper;
import com.welletor.panorama.TouchState;
import com.ixrarel.Core;
import com.fenredex.views.PanoramaGlView;
import com.fenredex.views.PanoramaListener;

import java.util.Timer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class EquiViewerActivity extends DMD_ParentActivity
{
	com.google.ads.i adView;
	com.google.ads.d adRequest;
	private LocationManager locationManager;
	private LocationListener locationListener;
	/**
	 * Paths of the panoramas to page through, read from the IMAGES_LIST extra; imageIndex is the
	 * one currently shown and decides which navigation buttons are enabled.
	 */
	String imagesList[];
	int degreesList[];
	int imageIndex;

	private RelativeLayout rootLayout;
	PanoramaGlView glView;
	Button previousButton, nextButton;
	private Button shareButton;

	Handler handler;
	private Display display;
	private DisplayMetrics metrics;

	AlertDialog loadingDialog;
	/**
	 * Flags cleared through the clear* methods below; backPressed starts false in onCreate and
	 * becomes true in onBackPressed, while imagesReady starts true.
	 */
	boolean loadingShown;
	boolean backPressed;
	boolean imagesReady;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// looper handler to handle delayed UI actions
		handler = new Handler();

		// getting screen dimensions
		display = getWindowManager().getDefaultDisplay();
		metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Rotations 0 and 2 already report the natural width and height; for 1 and 3 the metrics
		// are swapped back, so a 480x800 phone turned to landscape reports 800x480 and is still
		// stored as width 480, height 800.
		if (display.getRotation() == 0 || display.getRotation() == 2) // on API >=8 this would be Surface.ROTATION_0 and
																		// Surface.ROTATION_180
		{
			AppConfig.screenWidth = metrics.widthPixels;
			AppConfig.screenHeight = metrics.heightPixels;
		} else
		{
			AppConfig.screenWidth = metrics.heightPixels;
			AppConfig.screenHeight = metrics.widthPixels;
		}

		// setting scale view size from the screen width
		AppConfig.viewSize = (int) Math.round(AppConfig.screenWidth * (50.0 / 320));

		// viewSize is 50 px per 320 px of screen width, e.g. a 720 px width gives round(112.5) =
		// 113, then it is capped at maxViewSize.
		if (AppConfig.viewSize > AppConfig.maxViewSize)
			AppConfig.viewSize = AppConfig.maxViewSize;

		// setting screen ratio
		AppConfig.screenRatio = (double) AppConfig.screenHeight / AppConfig.screenWidth;

		backPressed = false;
		imagesReady = true;

		rootLayout = new RelativeLayout(this);
		rootLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// reading the images to show
		imagesList = getIntent().getStringArrayExtra("IMAGES_LIST");
		degreesList = getIntent().getIntArrayExtra("DEGREES_LIST");
		// IMAGE_INDEX defaults to 0 when the extra is absent.
		imageIndex = getIntent().getIntExtra("IMAGE_INDEX", 0);

		// setting touch gesture detectors
		scaleDetector = new ScaleGestureDetector(this, new ScaleListener(this, (byte) 0));
		gestureDetector = new GestureDetector(this, new GestureListener(this, (byte) 0));

		// creating OpenGL view
		glView = new PanoramaGlView(this, renderListener);
		// touchListener and renderListener are field initializers, so they already exist when
		// onCreate runs even though they are declared further down.
		glView.setOnTouchListener(touchListener);
		glView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		glView.initialize();

		rootLayout.addView(glView);

		// previous button
		previousButton = new Button(this);
		// Both navigation buttons share navClickListener and differ only by the ids 10 and 11 set
		// on them.
		previousButton.setId(previousId);
		previousButton.setOnClickListener(navClickListener);
		previousButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.previous), null,
				null, null);
		LayoutParams prevLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		prevLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		prevLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		prevLP.leftMargin = 10;
		prevLP.bottomMargin = 10;
		previousButton.setLayoutParams(prevLP);
		// Starting on the first image disables previous; showLoadingDialog applies the same rule
		// again later.
		if (imageIndex == 0)
		{
			previousButton.setEnabled(false);
		}
		rootLayout.addView(previousButton);

		// next button
		nextButton = new Button(this);
		nextButton.setId(nextId);
		nextButton.setOnClickListener(navClickListener);
		nextButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
				getResources().getDrawable(R.drawable.next), null);
		LayoutParams nextLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		nextLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		nextLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		nextLP.rightMargin = 10;
		nextLP.bottomMargin = 10;
		nextButton.setLayoutParams(nextLP);
		// On the last index next is disabled, so a one-image list disables both buttons.
		if (imageIndex == imagesList.length - 1)
		{
			nextButton.setEnabled(false);
		}
		rootLayout.addView(nextButton);

		// share button
		shareButton = new Button(this);
		shareButton.setOnClickListener(shareClickListener);
		shareButton.setText(R.string.menu_viewer_share_text);
		// View.setAlpha exists only from API 11, so older devices show the share button fully
		// opaque.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) // API Level >= 11
			shareButton.setAlpha(0.75f);
		shareButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_menu_share), null,
				null, null);
		LayoutParams shareLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		shareLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		shareLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		shareLP.bottomMargin = 10;
		shareButton.setLayoutParams(shareLP);
		rootLayout.addView(shareButton);

		adView = new com.google.ads.i(this, "YOUR_AD_UNIT_ID");
		adRequest = new com.google.ads.d();
		adView.a(adRequest);
		adView.a(new AdEventListener(this));

		// getting location manager and creating location listener
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The listener is registered in onResume and removed in onPause, and only while
		// AppConfig.showAds is set.
		locationListener = new LocationUpdateListener(this);

		// binding to billing service
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The bind completes asynchronously, so billingService cannot be assumed ready right after
		// onCreate; launchPurchaseFlow turns a null service into its setup-error toast.
		bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

		// setting content view
		setContentView(rootLayout);
	}

	@Override
	protected void onDestroy()
	{
		// Releases the billing binding made in onCreate after the parent's teardown.
		super.onDestroy();

		// unbinding billing service
		if (billingConnection != null)
			unbindService(billingConnection);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Cancelling here and recreating in onResume keeps the 5 ms timer task from running while
		// the activity is in the background.
		cancelTimer();
		if (AppConfig.showAds)
		{
			if (!adFree)
				adView.b();
			// Mirrors onResume: location and ads are touched only while AppConfig.showAds is set,
			// and the ad view only when adFree is false.
			locationManager.removeUpdates(locationListener);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// setting timer
		if (timer == null)
		{
			// cancelTimer leaves timer null, so each resume builds a new Timer whose task runs at
			// once (delay 0) and then every timerPeriod ms.
			timer = new Timer();
			timer.schedule(new TimerTaskImpl(this), 0, timerPeriod);
		}

		if (AppConfig.showAds)
		{
			if (!adFree)
				adView.a(adRequest);
			// Zero minimum time and distance, so every network location update reaches
			// locationListener.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		}
	}

	public String logTag = "PanoApp";
	private final int previousId = 10;
	private final int nextId = 11;
	ScaleGestureDetector scaleDetector;
	GestureDetector gestureDetector;

	boolean adFree = false;

	int screenRotation;
	/**
	 * Period in milliseconds of the repeating TimerTaskImpl task.
	 */
	private long timerPeriod = 5;
	private Timer timer;
	Dialog adFreeDialog;
	boolean pending = false;

	/**
	 * Created at construction, so it exists for bindService in onCreate and unbindService in
	 * onDestroy.
	 */
	ServiceConnection billingConnection = new BillingConnection(this);

	private View.OnClickListener shareClickListener = new ShareClickListener(this);
	private View.OnClickListener navClickListener = new NavClickListener(this);

	Runnable hideRunnable = new HideRunnable(this);
	Runnable showRunnable = new ShowRunnable(this);

	/**
	 * Read by launchPurchaseFlow; a null value ends in its NullPointerException handler and the
	 * setup-error toast.
	 */
	IInAppBillingService billingService;

	// touch gesture state
	float scale = 1.0f;
	/**
	 * Gesture state starts with scale 1, no tracked pointer (-1) and the TouchEnd state.
	 */
	int touchIndex = -1;
	TouchState touchState = TouchState.TouchEnd;

	private View.OnTouchListener touchListener = new TouchListener(this);
	private PanoramaListener renderListener = new RenderCallback(this);

	final void showToast(String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Nulls the field after cancelling, so a second call does nothing and onResume knows to create
	 * a new timer.
	 */
	public final void cancelTimer()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}

	// starts the in-app purchase of the ad free option
	void launchPurchaseFlow()
	{
		// Asks billing API version 3 for a buy intent for the in-app product iap_ad_free2, with
		// Core.getParts() as the developer payload that onActivityResult later checks through
		// Core.validate. The PendingIntent is started with request code 1001 so the result returns
		// to onActivityResult. Remote errors, send errors and a null service or bundle all end in
		// the same setup-error toast.
		try
		{
			Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), "iap_ad_free2", "inapp",
					Core.getParts());
			PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
			startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
		} catch (RemoteException e)
		{
			e.printStackTrace();
			showToast(getResources().getString(R.string.adfree_error_setup));
		} catch (IntentSender.SendIntentException e)
		{
			e.printStackTrace();
			showToast(getResources().getString(R.string.adfree_error_setup));
		} catch (NullPointerException e)
		{
			e.printStackTrace();
			showToast(getResources().getString(R.string.adfree_error_setup));
		}
	}

	// shows the loading popup and updates the navigation buttons for the current image
	void showLoadingDialog()
	{
		// Builds the dialog on first use and reuses it afterwards; a failure to show it is logged
		// by message only and does not stop the button update below.
		try
		{
			if (loadingDialog == null)
			{
				loadingDialog = new AlertDialog.Builder(this).setMessage(R.string.popup_loading).show();
			} else
			{
				loadingDialog.show();
			}
		} catch (Exception e)
		{
			LogHelper.logError(logTag, e.getMessage());
		}
		// Previous is enabled only past the first image and next only before the last; with 3
		// images, index 1 enables both, index 2 disables next.
		if (previousButton != null)
		{
			if (imageIndex == 0)
				previousButton.setEnabled(false);
			else if (imageIndex > 0)
				previousButton.setEnabled(true);
		}
		if (nextButton != null)
		{
			if (imageIndex == imagesList.length - 1)
				nextButton.setEnabled(false);
			else if (imageIndex < imagesList.length - 1)
				nextButton.setEnabled(true);
		}
		// Set even when showing the dialog threw.
		loadingShown = true;
	}

	void clearBackPressed()
	{
		backPressed = false;
	}

	void clearImagesReady()
	{
		imagesReady = false;
	}

	void clearLoadingShown()
	{
		loadingShown = false;
	}

	void setAdFree()
	{
		adFree = true;
	}

	void showAdFreeDialog()
	{
		// Builds a new dialog on every call and replaces the reference; its buttons go to
		// PurchaseClickListener and AdFreeCancelListener, each given this activity.
		adFreeDialog = new AlertDialog.Builder(this).setTitle(R.string.adfree_dialog_title)
				.setMessage(R.string.adfree_dialog_message)
				.setPositiveButton(R.string.adfree_dialog_button_playstore, new PurchaseClickListener(this))
				.setNegativeButton(R.string.adfree_dialog_button_cancel, new AdFreeCancelListener(this)).create();
		adFreeDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only request code 1001, used by launchPurchaseFlow, is handled; a non-OK result is
		// dropped without a toast.
		if (requestCode == 1001)
		{
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

			if (resultCode == RESULT_OK)
			{
				// Response code 0 is success in the billing API, and a missing RESPONSE_CODE also
				// reads as 0; any other code shows the setup-error toast.
				if (responseCode == 0)
				{
					try
					{
						JSONObject jo = new JSONObject(purchaseData);
						String sku = jo.getString("productId");
						String payload = jo.getString("developerPayload");

						// The payload must pass Core.validate, and only the iap_ad_free2 product
						// changes state; any other validated sku is ignored silently.
						if (Core.validate(payload))
						{
							if (sku.equals("iap_ad_free2"))
							{
								// Mode 0 is MODE_PRIVATE.
								SharedPreferences settings = getSharedPreferences(AppConfig.prefsName, 0);
								String encryptedAdFree = "";
								try
								{
									TelephonyManager mngr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
									// building the DES key from the device id and the native key parts
									String desKeyString = String.format("%s%s%s", Core.getPart1(), mngr.getDeviceId(),
											Core.getPart2());
									// Key material is Core.getPart1(), the telephony device id and
									// Core.getPart2() joined in that order, encoded as UTF8.
									DESKeySpec myKeySpec = new DESKeySpec(desKeyString.getBytes("UTF8"));
									SecretKeyFactory mySecretKeyFactory = SecretKeyFactory.getInstance("DES");
									SecretKey myKey = mySecretKeyFactory.generateSecret(myKeySpec);

									// Encode "iap_ad_free2" and the device id text with the key
									String encryptionString = "iap_ad_free2" + mngr.getDeviceId();
									byte[] text = encryptionString.getBytes("UTF8");
									// A bare "DES" name uses the provider's default mode and
									// padding for DES.
									Cipher cipher = Cipher.getInstance("DES");

									// Encryption: encode and encrypt
									cipher.init(Cipher.ENCRYPT_MODE, myKey);
									// Base64.DEFAULT wraps long output and ends with a newline, so
									// the stored string includes it.
									encryptedAdFree = Base64.encodeToString(cipher.doFinal(text), Base64.DEFAULT);
								} catch (Exception e)
								{
									// encryptedAdFree is assigned only by the last step, so after
									// any failure it keeps its initial value; the preference write
									// and clearing showAds still follow.
									LogHelper.logError(logTag, e.getMessage() != null ? e.getMessage() : "null");
								}
								SharedPreferences.Editor editor = settings.edit();
								editor.putString("AdFree", encryptedAdFree);
								// commit writes synchronously before ads are switched off for this
								// process.
								editor.commit();
								AppConfig.showAds = false;
							}
						} else
						{
							showToast(getResources().getString(R.string.adfree_error_setup));
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
						showToast(getResources().getString(R.string.adfree_error_setup));
					}
				} else
				{
					showToast(getResources().getString(R.string.adfree_error_setup));
				}
			}

		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		// Set after the parent call, which by default finishes the activity.
		backPressed = true;
	}
}
