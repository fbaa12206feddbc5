/*
 * Displays a captured panorama through PanoramaViewer and lets the user save it as a JPEG, share
 * it, discard its data folder or go back. Saving sets pendingAction and posts ShareRunnable, which
 * then shares or finishes depending on that action. Pressing back first saves with
 * SAVE_AND_FINISH. When ShareRunnable calls back in with hasSavedCopy set, the data folder is
 * copied to the gallery in the background and the activity leaves. While AdFlags.showAds is set,
 * an interstitial is shown once, and closing it offers an ad-free purchase through the billing
 * service. A validated purchase stores an encrypted marker in preferences and clears
 * AdFlags.showAds.
 */
package com.welletor.panorama;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welletor.dmd_lib.PanoramaViewer;
import com.welletor.dmd_lib.ViewerListener;
import com.ixrarel.EquiViewerLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import app.nearme.AppSettings;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewerActivity extends DMD_ParentActivity {

	/**
	 * Created in onCreate and paused or resumed together with the activity.
	 */
	PanoramaViewer panoramaEngine;
	View renderView;
	private RelativeLayout rootLayout;
	/**
	 * Created on the UI thread in onCreate. The discard dialog uses it to post finishRunnable.
	 */
	Handler handler;

	// Billing
	com.android.vending.billing.IInAppBillingService billingService;
	/**
	 * Sets billingService when the bind in onCreate connects. Until then billingService is null,
	 * and purchaseAdFree catches the resulting NullPointerException.
	 */
	ServiceConnection billingConnection = new BillingServiceConnection2(this);

	// Menu Dialog
	private AlertDialog.Builder discardDialogBuilder;
	private DialogInterface.OnClickListener discardListener;

	// Save
	String dataFolderPath;
	File externalFilesDir;
	String savedPath;
	/**
	 * True from savePanorama until ShareRunnable runs. While it is set, onBackPressed does
	 * nothing.
	 */
	boolean saving;
	/**
	 * Once true, share reuses savedPath instead of saving again, and back goes on to copy the data
	 * and leave.
	 */
	boolean hasSavedCopy;
	String panoramaName;
	/**
	 * Records what should follow the save that is in progress. ShareRunnable reads it, then resets
	 * it to SAVE_FOR_DEFAULT.
	 */
	int pendingAction = SAVE_FOR_DEFAULT;
	final static int SAVE_FOR_DEFAULT = 0x01, SAVE_AND_FINISH = 0x02,
			SAVE_AND_SHARE = 0x03;
	private Display display;
	private DisplayMetrics metrics;
	PopupWindow loadingPopup;
	Dialog adFreeDialog;

	Runnable finishRunnable = new FinishRunnable(this);

	private ViewerListener panoramaListener = new PanoramaEventListener(this);

	// Advertising
	com.google.ads.InterstitialAd interstitialAd;
	private com.google.ads.AdRequest adRequest;
	/**
	 * After the interstitial has been shown, onPause and onResume stop touching the ad.
	 */
	boolean interstitialShown = false, adRequested = false;

	@Override
	protected void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		savedState.putString("PanoramaDataFolderPath", dataFolderPath);
		savedState.putString("PanoramaName", panoramaName);
	}

	/**
	 * For a panoramaName of "beach", this writes to <external storage>/Panoramas/beach.jpg and
	 * creates the folder first if needed. ShareRunnable is posted to the view's queue instead of
	 * being run directly, so it runs on the UI thread after this call returns.
	 */
	private void savePanorama() {
		File file;
		file = new File(Environment.getExternalStorageDirectory()
				+ "/Panoramas/");
		if (!file.exists()) {
			file.mkdirs();
		}
		savedPath = Environment.getExternalStorageDirectory()
				+ "/Panoramas/" + panoramaName + ".jpg";
		panoramaEngine.saveImage(savedPath);
		saving = true;
		renderView.post(new ShareRunnable(this));
	}

	/**
	 * Logs an analytics event, then offers the image through a chooser as a file URI, along with a
	 * text line that links to this package's store page.
	 */
	final void shareFile(String path) {
		com.flurry.android.FlurryAgent.logEvent("VIEWER_SHARE");
		Intent shIntent = new Intent(Intent.ACTION_SEND);
		shIntent.setType("image/jpg");
		shIntent.putExtra(Intent.EXTRA_TEXT,
				"Created with " + "Horizon Snap" + "\n"
						+ "http://play.google.com/store/apps/details?id="
						+ this.getPackageName());
		shIntent.putExtra(Intent.EXTRA_STREAM,
				Uri.fromFile(new File(path)));
		startActivity(Intent.createChooser(shIntent,
				getString(R.string.share_intent_msg)));
	}

	final void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The static setters in this block are how the nested helper classes change the activity's
	 * fields.
	 */
	static void clearSaving(ViewerActivity activity) {
		activity.saving = false;
	}

	static void markSaved(ViewerActivity activity) {
		activity.hasSavedCopy = true;
	}

	static void resetPendingAction(ViewerActivity activity) {
		activity.pendingAction = SAVE_FOR_DEFAULT;
	}

	static void markInterstitialShown(ViewerActivity activity) {
		activity.interstitialShown = true;
	}

	/**
	 * The store button starts the purchase flow and the cancel button only dismisses the dialog.
	 */
	static void showAdFreeDialog(ViewerActivity activity) {
		activity.adFreeDialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.adfree_dialog_title)
				.setMessage(R.string.adfree_dialog_message)
				.setPositiveButton(R.string.adfree_dialog_button_playstore,
						new AdFreeStoreClickListener(activity))
				.setNegativeButton(R.string.adfree_dialog_button_cancel,
						new AdFreeCancelClickListener(activity)).create();
		try {
			activity.adFreeDialog.show();
		} catch (Exception e) {
			// the window may no longer be valid
		}
	}

	/**
	 * Asks billing API version 3 for a buy intent for the in-app product "iap_ad_free2", passing
	 * the native getParts string as developer payload. It then launches the intent with request
	 * code 1001, which onActivityResult matches. All three caught failures show the same
	 * setup-error toast. The NullPointerException case covers a service that is not yet bound and
	 * a missing BUY_INTENT.
	 */
	static void purchaseAdFree(ViewerActivity activity) {
		try {
			activity.startIntentSenderForResult(((PendingIntent) activity.billingService
					.getBuyIntent(3, activity.getPackageName(), "iap_ad_free2",
							"inapp", EquiViewerLib.getParts())
					.getParcelable("BUY_INTENT")).getIntentSender(), 1001,
					new Intent(), 0, 0, 0);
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Only the purchase flow started by purchaseAdFree is handled here.
		if (requestCode != 1001) {
			return;
		}

		// A missing RESPONSE_CODE extra reads as 0, which is the billing API's success code.
		int responseCode = intent.getIntExtra("RESPONSE_CODE", 0);
		String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
		// A cancelled or failed result returns without any toast.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (responseCode == 0) {
			try {
				JSONObject jo = new JSONObject(purchaseData);
				String sku = jo.getString("productId");
				// If native validation rejects the payload, the user sees the setup error and
				// nothing is stored.
				if (EquiViewerLib.validate(jo.getString("developerPayload"))) {
					String product = sku;
					// Only this product sets the flag. Any other validated product returns without
					// a change.
					if (product.equals("iap_ad_free2")) {
						SharedPreferences sp = getSharedPreferences("DMDPref",
								MODE_PRIVATE);
						String saved = "";
						try {
							// The DES key is built from the native first part, the device ID and
							// the native second part. DESKeySpec uses only the first 8 bytes of
							// that. The product ID followed by the device ID is encrypted,
							// Base64-encoded and stored under "AdFree" in DMDPref.
							TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
							String deviceId = tm.getDeviceId();
							DESKeySpec keySpec = new DESKeySpec((EquiViewerLib.getPart1()
									+ deviceId + EquiViewerLib.getPart2()).getBytes("UTF8"));
							SecretKeyFactory keyFactory = SecretKeyFactory
									.getInstance("DES");
							SecretKey key = keyFactory.generateSecret(keySpec);

							String id = sku + deviceId;
							byte[] cleartext = id.getBytes("UTF8");

							Cipher cipher = Cipher.getInstance("DES");
							cipher.init(Cipher.ENCRYPT_MODE, key);
							saved = Base64.encodeToString(cipher.doFinal(cleartext),
									Base64.DEFAULT);
						} catch (Exception e) {
							// On any failure an empty marker is stored, but AdFlags.showAds is
							// still cleared below.
							Log.e(
									"",
									e.getMessage() != null ? e.getMessage()
											: "null");
							saved = "";
						}
						SharedPreferences.Editor ed = sp.edit();
						ed.putString("AdFree", saved);
						// commit writes synchronously before ads are switched off.
						ed.commit();
						AdFlags.showAds = false;
					}
					// Returning here skips the error toast at the end.
					return;
				} else {
					showToast(getResources().getString(R.string.adfree_error_setup));
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Reached on a nonzero response code or when the purchase JSON fails to parse.
		showToast(getResources().getString(R.string.adfree_error_setup));
	}

	@Override
	public void onBackPressed() {
		// Back press has three cases. During a save it is ignored. With no saved copy, it saves
		// with SAVE_AND_FINISH, and ShareRunnable calls back in. With a saved copy, it copies the
		// data and leaves.
		if (!saving) {
			if (!hasSavedCopy) {
				pendingAction = SAVE_AND_FINISH;
				savePanorama();
			} else {
				// From API 11 the copy goes to the thread pool executor. Before that, execute is
				// used.
				if (android.os.Build.VERSION.SDK_INT >= 11) {
					(new PanoramaDataCopyTask(this)).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, dataFolderPath);
				} else {
					(new PanoramaDataCopyTask(this)).execute(dataFolderPath);
				}
				com.flurry.android.FlurryAgent.logEvent("LOADVIEW_SHOOTER");
				// The activity finishes while the copy task keeps running. The task's result only
				// sets a static reload flag.
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		final boolean restored;
		// A fresh start reads the folder and name from the intent extras. A recreated activity
		// reads them from saved state and builds its view from the data folder instead of calling
		// createView.
		if (savedInstance == null) {
			dataFolderPath = getIntent().getExtras().getString(
					"PanoramaDataFolderPath");
			panoramaName = getIntent().getExtras().getString("PanoramaName");
			restored = false;
		} else {
			restored = true;
			dataFolderPath = savedInstance.getString("PanoramaDataFolderPath");
			panoramaName = savedInstance.getString("PanoramaName");
		}

		externalFilesDir = getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
		handler = new Handler();

		// Find the dimensions of the screen
		display = getWindowManager().getDefaultDisplay();
		metrics = new DisplayMetrics();
		// These metrics size the loading popup to cover the full screen.
		display.getMetrics(metrics);
		rootLayout = new RelativeLayout(this);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		rootLayout.setLayoutParams(lp);

		// Now render the panorama
		panoramaEngine = new PanoramaViewer();
		renderView = null;

		if (restored) {
			renderView = panoramaEngine.createViewFromFolder(this, panoramaListener,
					dataFolderPath);
		} else {
			renderView = panoramaEngine.createView(this, panoramaListener);
		}

		rootLayout.addView(renderView);

		// prepare the loading view
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View loading = inflater.inflate(R.layout.loading, null, false);
		loadingPopup = new PopupWindow(loading, metrics.widthPixels,
				metrics.heightPixels);
		loadingPopup.setAnimationStyle(R.style.Animations_showhide2);

		// The listener is attached after loadAd is called, so it receives onReceiveAd when the
		// load completes.
		if (AdFlags.showAds) {
			interstitialAd = new com.google.ads.InterstitialAd(ViewerActivity.this,
					"YOUR_AD_UNIT_ID");
			adRequest = new com.google.ads.AdRequest();
			interstitialAd.loadAd(adRequest);
			interstitialAd.setAdListener(new AdListener(this));
		}

		// The intent names the store package explicitly, as newer platform versions require for
		// service binding. billingService is set later, in BillingServiceConnection2.
		bindService(new Intent(
				"com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				billingConnection, BIND_AUTO_CREATE);

		setContentView(rootLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.viewer, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds the billing connection made in onCreate.
		if (billingConnection != null) {
			unbindService(billingConnection);
		}
	}

	@Override
	public boolean onMenuItemSelected(int itemId, MenuItem item) {
		// A null item maps to 0, which matches no case and falls through to the super call.
		final int itemIndex = item == null ? 0 : item.getItemId();
		switch (itemIndex) {
		case R.id.menu_viewer_discard: // Discard
			// One listener serves both buttons and tells them apart by the which argument.
			discardListener = new DiscardClickListener(this);
			discardDialogBuilder = new AlertDialog.Builder(this);
			discardDialogBuilder
					.setMessage(getString(R.string.discard_quest))
					.setPositiveButton(getString(R.string.discard_conf), discardListener)
					.setNegativeButton(getString(R.string.discard_cancel),
							discardListener).show();
			break;
		case R.id.menu_viewer_take_another: // Take Another
			// Goes through the same save-then-copy path as the back key.
			onBackPressed();
			break;
		case R.id.menu_viewer_share: // Share
			// Shares the file already saved, or saves first with SAVE_AND_SHARE so that
			// ShareRunnable shares it afterwards.
			if (hasSavedCopy) {
				shareFile(savedPath);
			} else {
				pendingAction = SAVE_AND_SHARE;
				savePanorama();
			}
			break;
		}
		return super.onMenuItemSelected(itemId, item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		panoramaEngine.pause();
		// The ad is only stopped while ads are on and the interstitial has not been shown yet.
		if (AdFlags.showAds && !interstitialShown) {
			interstitialAd.stopLoading();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		panoramaEngine.resume();
		// Reloads the interstitial on every resume until it has been shown once.
		if (AdFlags.showAds && !interstitialShown) {
			interstitialAd.loadAd(adRequest);
		}
	}


	/** Billing: the service the ad-free purchase is asked of. */
	static class BillingServiceConnection2 implements ServiceConnection {
		private final ViewerActivity activity;

		BillingServiceConnection2(ViewerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the bound binder in the billing interface that purchaseAdFree calls.
			activity.billingService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.billingService = null;
		}
	}

	static class FinishRunnable implements Runnable {
		private final ViewerActivity activity;

		FinishRunnable(ViewerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.finish();
		}
	}

	/** Shows the loading popup while the panorama loads. */
	static class PanoramaEventListener implements ViewerListener {
		private final ViewerActivity activity;

		PanoramaEventListener(ViewerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onLoadingStarted() {
			// showAtLocation needs the root layout to be attached to a window. Without a window
			// token, or while finishing, the popup is skipped.
			if (activity.rootLayout.getWindowToken() != null && !activity.isFinishing())
				activity.loadingPopup.showAtLocation(activity.rootLayout, android.view.Gravity.CENTER, 0, 0);
		}

		@Override
		public void onLoadingFinished(boolean success) {
			// The popup is dismissed only if it was actually shown. A failed load also shows a
			// toast.
			if (activity.loadingPopup.isShowing())
				activity.loadingPopup.dismiss();
			if (!success)
				activity.showToast(activity.getString(R.string.capture_failed));
		}
	}

	/** Runs once the image is saved: goes on with what the save was for. */
	static class ShareRunnable implements Runnable {
		private final ViewerActivity activity;

		ShareRunnable(ViewerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			clearSaving(activity);
			markSaved(activity);
			// The action is read before it is reset. For SAVE_AND_FINISH, onBackPressed runs with
			// saving false and hasSavedCopy true, so it goes to the copy-and-leave branch.
			// SAVE_FOR_DEFAULT does nothing further.
			int action = activity.pendingAction;
			resetPendingAction(activity);
			if (action == SAVE_AND_SHARE) {
				activity.shareFile(activity.savedPath);
			} else if (action == SAVE_AND_FINISH) {
				activity.onBackPressed();
			}
		}
	}

	/** The interstitial shows once loaded; when it closes, the ad-free purchase is offered. */
	static class AdListener implements com.google.ads.AdListener {
		private final ViewerActivity activity;

		AdListener(ViewerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceiveAd(com.google.ads.Ad ad) {
			// Shows the ad only if it has not already been shown and the activity is not closing.
			if (!activity.interstitialShown && !activity.isFinishing())
				activity.interstitialAd.show();
		}

		@Override
		public void onPresentScreen(com.google.ads.Ad ad) {
			// Marking the ad as shown stops onPause and onResume from stopping or reloading it.
			markInterstitialShown(activity);
		}

		@Override
		public void onDismissScreen(com.google.ads.Ad ad) {
			showAdFreeDialog(activity);
		}
	}

	static class AdFreeStoreClickListener implements DialogInterface.OnClickListener {
		private final ViewerActivity activity;

		AdFreeStoreClickListener(ViewerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			purchaseAdFree(activity);
		}
	}

	static class AdFreeCancelClickListener implements DialogInterface.OnClickListener {
		AdFreeCancelClickListener(ViewerActivity activity) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** Discarding deletes the captured panorama's folder and closes the viewer. */
	static class DiscardClickListener implements DialogInterface.OnClickListener {
		private final ViewerActivity activity;

		DiscardClickListener(ViewerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Any button other than the positive one just closes the dialog.
			if (which != DialogInterface.BUTTON_POSITIVE) {
				dialog.dismiss();
				return;
			}
			File folder = new File(activity.dataFolderPath);
			// Deletes the entries directly inside the data folder, then the folder itself. finish
			// is posted through the handler.
			File[] files = folder.listFiles();
			if (files != null)
				for (File file : files)
					file.delete();
			folder.delete();
			activity.handler.post(activity.finishRunnable);
		}
	}

	/** Copies the panorama's data folder into the app's gallery, .DMD_Pano/<name>/. */
	static class PanoramaDataCopyTask extends AsyncTask<String, Void, Boolean> {
		private final ViewerActivity activity;
		private final File target;

		PanoramaDataCopyTask(ViewerActivity activity) {
			this.activity = activity;
			// The target is <storage dir>/.DMD_Pano/<panoramaName>, built when the task is
			// created.
			this.target = new File(AppSettings.getStorageDir(activity) + "/.DMD_Pano/" + activity.panoramaName);
		}

		@Override
		protected Boolean doInBackground(String... folders) {
			// folders[0] is the dataFolderPath passed by onBackPressed. An unreadable folder
			// returns false before the target is created.
			File[] files = new File(folders[0]).listFiles();
			if (files == null)
				return false;
			target.mkdirs();
			try {
				// Copies only regular files, without descending into subfolders. An IOException
				// stops the loop and returns false, and files copied before it stay in place.
				for (File file : files) {
					if (file.isFile())
						AppSettings.copyStream(new File(target, file.getName()).getPath(), new FileInputStream(file));
				}
			} catch (IOException e) {
				Log.e("", e.getMessage() != null ? e.getMessage() : "null");
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean copied) {
			// The Local tab opens the newest panorama when it next shows.
			if (copied)
				app.nearme.LocalGalleryFragment.reloadOnResume = true;
		}
	}
}
