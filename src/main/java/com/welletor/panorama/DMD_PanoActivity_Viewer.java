/*
 * Runs the viewer screen for a captured panorama: it borrows the shared PanoramaGlView from
 * PanoGlobals, moves it under its own root layout on create and resume, and wires this activity's
 * touch and panorama listeners to it. Back presses and the take-another and share menu items
 * either act on a ready panorama or call startCapture, which checks external storage and free
 * space before setting the capture flags and posting a CaptureStarter to the view. The options
 * menu is rebuilt on every prepare from the capturing and panoReady flags. An ad-free upgrade goes
 * through the bound in-app billing service; onActivityResult checks the returned purchase and
 * stores an encrypted marker in shared preferences before turning PanoGlobals.showAds off.
 * onResume and onPause start and stop a periodic timer task and, while ads are shown, the ad view
 * and network location updates.
 */
package com.welletor.panorama;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.ixrarel.Core;
import com.fenredex.views.PanoramaGlView;
import com.fenredex.views.PanoramaListener;

import java.io.File;
import java.util.Timer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class DMD_PanoActivity_Viewer extends DMD_ParentActivity {

    // helper methods
    private void startCapture(final int gotoNextUIMode) {

        // Capture needs both flags true, so only the mounted state counts as usable; a read-only
        // or any other state leads to the SD card error dialog below.
        String state = Environment.getExternalStorageState();
        boolean externalStorageAvailable = false;
        boolean externalStorageWriteable = false;

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageAvailable = externalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalStorageAvailable = true;
            externalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            externalStorageAvailable = externalStorageWriteable = false;
        }

        // check external storage
        if (externalStorageAvailable && externalStorageWriteable) {
            // check memory
            final long freeSpace = PanoGlobals.highQuality ? (300L * PanoGlobals.spaceUnit) : (100L * PanoGlobals.spaceUnit);
            // freeSpace holds the space the capture needs, not what is free: 300 spaceUnits for
            // high quality, otherwise 100. The test is strict, so with getAvailableSpace returning
            // exactly 300 × spaceUnit a high-quality capture is refused, while 301 × spaceUnit
            // passes.
            if (freeSpace < PanoGlobals.getAvailableSpace()) {

                // captureComplete is cleared before captureRequested is raised and the starter is
                // posted, so the run begins from an incomplete state.
                PanoGlobals.captureComplete = false;

                // start capture
                captureMode = gotoNextUIMode;
                capturing = true;

                PanoGlobals.captureRequested = true;
                // The starter is posted to the view's queue rather than run here, and is skipped
                // once the activity is finishing; the flags set above stay set in that case.
                if (!isFinishing()) {
                    panoView.post(new CaptureStarter(this));
                }

            } else {
                // Mode 2 (share) gets a non-cancelable dialog with a single OK button; every other
                // mode gets discard and cancel buttons.
                showDialogMessage(R.string.memory_full_dialog_text, (gotoNextUIMode != 2));
            }
        } else {
            showDialogMessage(R.string.sdcard_error_dialog_text, (gotoNextUIMode != 2));
        }
    }

    /**
     * With cancelable true, both buttons share one StorageDialogListener; otherwise only an OK
     * button is added with a null listener, so pressing it just closes the dialog.
     */
    private void showDialogMessage(int msgId, boolean cancelable) {
        if (cancelable) {
            dialogListener = new StorageDialogListener(this);
        } else {
            dialogListener = null;
        }

        // A new builder and listener are stored in fields on each call, replacing any left by an
        // earlier dialog or by the discard menu item.
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(getString(msgId));
        if (!cancelable) {
            dialogBuilder.setPositiveButton(getString(R.string.ok), dialogListener);
        } else {
            dialogBuilder.setPositiveButton(getString(R.string.discard_conf), dialogListener);
            dialogBuilder.setNegativeButton(getString(R.string.discard_cancel), dialogListener);
        }

        dialogBuilder.show();
    }

    private void startStringTask(String value) {
        new ViewerStringTask(this, value);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns false while capturing, so no menu appears; otherwise it inflates the viewer menu and
     * enables the item at index 1 only when panoReady is false.
     */
    private boolean populateMenu(Menu menu) {
        boolean context = false;
        if (!capturing) {
            getMenuInflater().inflate(R.menu.menu_viewer_mode, menu);
            if (panoReady) {
                menu.getItem(1).setEnabled(false);
            } else {
                menu.getItem(1).setEnabled(true);
            }
            context = true;
        }
        return context;
    }

    /**
     * Sends the file at PanoGlobals.panoramaPath as a JPEG stream, with a store link built from
     * this package name as text, through a system chooser.
     */
    final void shareImage() {
        com.flurry.android.e.b("VIEWER_SHARE");

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpg");

        String shareBody = "Created with Acme Viewer" +
                "\nhttp://play.google.com/store/apps/details?id=" + getPackageName();

        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        shareIntent.putExtra(Intent.EXTRA_STREAM,
                Uri.fromFile(new File(PanoGlobals.panoramaPath)));

        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_intent_msg)));
    }

    /**
     * PanoGlobals holds one PanoramaGlView that outlives each viewer activity. If it still sits in
     * another layout it is detached, given this activity's listeners and full-size layout params,
     * refreshed and added to rootLayout; a view with no parent, or one already under rootLayout,
     * is left as it is.
     */
    private void reattachPanoView() {

        if (panoView != null && panoView.getParent() != null) { // parented to previous pano Activity

            // remove reference from old parent
            final RelativeLayout p = (RelativeLayout) panoView.getParent();
            // This equality test makes the repeated calls from onCreate and onResume harmless,
            // because the second call finds the view already under rootLayout.
            if (!rootLayout.equals(p)) {
                // The view must be removed first, since adding a view that still has a parent
                // throws IllegalStateException.
                p.removeView(panoView);
                // take corrective actions
                panoView.setPanoramaListener(panoListener);
                panoView.setOnTouchListener(touchListener);
                panoView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
                panoView.refreshView();

                // add it here
                rootLayout.addView(panoView);
            }
        }
    }

    /**
     * The dialog is kept in adFreeDialog; its buy button goes to AdFreeBuyListener and its cancel
     * button to AdFreeCancelListener.
     */
    private void showAdFreeDialog() {
        adFreeDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.adfree_dialog_title)
                .setMessage(R.string.adfree_dialog_message)
                .setPositiveButton(R.string.adfree_dialog_button_playstore, new AdFreeBuyListener(this))
                .setNegativeButton(R.string.adfree_dialog_button_cancel, new AdFreeCancelListener(this))
                .create();
        adFreeDialog.show();
    }

    /**
     * Asks the billing service, at API version 3, for a buy intent for the iap_ad_free2 in-app
     * item with Core.getParts() as the developer payload, then launches it with request code 1001,
     * which onActivityResult matches. Each caught failure shows the setup error toast instead.
     */
    private void purchaseAdFree() {
        try {
            Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), "iap_ad_free2", "inapp", Core.getParts());
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
            showToast(getResources().getString(R.string.adfree_error_setup));
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            showToast(getResources().getString(R.string.adfree_error_setup));
        } catch (NullPointerException e) {
            e.printStackTrace();
            showToast(getResources().getString(R.string.adfree_error_setup));
        }
    }

    /**
     * Nulling the field lets onResume create a fresh Timer, because a cancelled Timer cannot
     * schedule tasks again.
     */
    public final void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Handles only request 1001 from purchaseAdFree. A result other than RESULT_OK is ignored
     * without a message; a non-zero response code, unparsable JSON or a rejected payload shows the
     * setup error toast; a valid purchase of a different SKU changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {

            final int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            // check developer string
            if (resultCode == RESULT_OK) {
                if (responseCode == 0) {
                    try {
                        final JSONObject jo = new JSONObject(purchaseData);
                        final String sku = jo.getString("productId");

                        // Core.validate must accept the developerPayload echoed back with the
                        // purchase before any state changes.
                        if (Core.validate(jo.getString("developerPayload"))) {
                            // bought the premium upgrade!
                            if (sku.equals("iap_ad_free2")) {

                                final SharedPreferences shPref = this.getSharedPreferences(PanoGlobals.prefsName, Context.MODE_PRIVATE);
                                String encodedStr = null;
                                try {
                                    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                    SecretKeyFactory keyFactory = null;
                                    // Both the DES key material and the plaintext include the
                                    // device ID, so the stored AdFree value is tied to this
                                    // device, and any check of it has to rebuild the key from the
                                    // same parts.
                                    DESKeySpec keySpec = new DESKeySpec((Core.getPart1() + tm.getDeviceId() + Core.getPart2()).getBytes("UTF8"));
                                    keyFactory = SecretKeyFactory.getInstance("DES");
                                    SecretKey key = keyFactory.generateSecret(keySpec);
                                    final byte[] bb = ("iap_ad_free2" + tm.getDeviceId()).getBytes("UTF8");
                                    Cipher encrypter = Cipher.getInstance("DES");
                                    encrypter.init(Cipher.ENCRYPT_MODE, key);
                                    // The ciphertext is Base64 encoded so it can be stored as a
                                    // preference string.
                                    encodedStr = Base64.encodeToString(encrypter.doFinal(bb), Base64.DEFAULT);
                                } catch (Exception e1) {
                                    Log.e(logTag, (e1.getMessage() != null ? e1.getMessage() : "null"));
                                }

                                // Any exception above is only logged and leaves encodedStr null,
                                // so the purchase ends in UnknownError instead of a saved marker.
                                if (encodedStr == null) {
                                    throw new UnknownError("Could not save to pref");
                                }
                                SharedPreferences.Editor editor = shPref.edit();
                                editor.putString("AdFree", encodedStr);
                                // commit writes synchronously, so the marker is stored before ads
                                // are turned off for this session.
                                editor.commit();
                                PanoGlobals.showAds = false;
                            }
                        } else {
                            showToast(getResources().getString(R.string.adfree_error_setup));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast(getResources().getString(R.string.adfree_error_setup));
                    }
                } else {
                    showToast(getResources().getString(R.string.adfree_error_setup));
                }
            }
        }

    }

    /**
     * Ignored while capturing or while a back action is pending. With panoReady set it only
     * records backMode 1, marks the back as pending and raises exitRequested for other code to act
     * on; otherwise it starts a capture in mode 1.
     */
    @Override
    public void onBackPressed() {
        if (!capturing && !backPending) {
            if (panoReady) {
                backMode = 1;
                backPending = true;
                PanoGlobals.exitRequested = true;
            } else {
                startCapture(1);
            }
        }
    }

    /**
     * Window features have to be requested before setContentView, which is therefore called last,
     * after rootLayout and the shared view are set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PanoGlobals.filesDir = this
            .getExternalFilesDir(Environment.DIRECTORY_PODCASTS).getPath();

        ScaleListener scaleListener = new ScaleListener(this, (byte) 0);
        scaleDetector = new ScaleGestureDetector(this, scaleListener);
        GestureListener gestureListener = new GestureListener(this, (byte) 0);
        gestureDetector = new GestureDetector(this, gestureListener);

        rootLayout = new RelativeLayout(this);
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT));

        // The existing shared view is reused rather than built here, then pulled into rootLayout.
        panoView = PanoGlobals.getPanoView();
        reattachPanoView();

        handler = new Handler();

        // prepare loading popup
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.loading, null, false);
        // The popup takes the screen fields as they are when isLandscape() is true and swapped
        // otherwise; with screenWidth 1920 and screenHeight 1080 in portrait it becomes 1080 wide
        // and 1920 high.
        final int width = PanoGlobals.isLandscape() ? PanoGlobals.screenWidth : PanoGlobals.screenHeight;
        final int height = PanoGlobals.isLandscape() ? PanoGlobals.screenHeight : PanoGlobals.screenWidth;
        loadingPopup = new PopupWindow(popupView, width, height);
        loadingPopup.setAnimationStyle(R.style.Animations_showhide2);

        // create the ad
        adView = new com.google.ads.i(this, "YOUR_AD_UNIT_ID");
        adRequest = new com.google.ads.d();
        adView.a(adRequest);
        adView.a(new AdEventListener(this));

        // connect to location manager
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new ViewerLocationListener(this);

        // start up IAB service
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // purchaseAdFree relies on this binding, and onDestroy undoes it.
        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

        setContentView(rootLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return populateMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingConnection != null) {
            unbindService(billingConnection);
        }
    }

    /**
     * Discard asks for confirmation through DiscardDialogListener, take-another behaves exactly
     * like the back key, and share sends a ready panorama or otherwise starts a capture in mode 2.
     * Every item is then passed on to the superclass.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item != null) {
            switch (item.getItemId()) {
                case R.id.menu_viewer_discard: {

                    dialogListener = new DiscardDialogListener(this);

                    dialogBuilder = new AlertDialog.Builder(this);
                    dialogBuilder.setMessage(getString(R.string.discard_quest))
                            .setPositiveButton(getString(R.string.discard_conf), dialogListener)
                            .setNegativeButton(getString(R.string.discard_cancel), dialogListener)
                            .show();

                }
                break;

                case R.id.menu_viewer_take_another: {
                    onBackPressed();
                }
                break;

                case R.id.menu_viewer_share:
                    if (panoReady) {
                        shareImage();
                    } else {
                        startCapture(2);
                    }
                    break;

                default:
                    break;
            }
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer stops on every pause, but the ad and location updates stop only when showAds
        // is set, mirroring the start-up in onResume.
        cancelTimer();
        if (PanoGlobals.showAds) {
            if (!adsDisabled) {
                adView.b();
            }
            // unbind location
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            // Clearing first keeps the menu from holding two copies, since populateMenu inflates
            // into it again each time.
            menu.clear();
        }
        return populateMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        reattachPanoView();

        // start timer until paused
        timeoutSeconds = 2 * 60;
        PanoGlobals.viewerActive = true;
        // The timer task runs at once and then every timerPeriod milliseconds.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new ViewerTimerTask(this), 0, timerPeriod);
        }

        // then resume the ad
        if (PanoGlobals.showAds) {
            if (!adsDisabled) {
                adView.a(adRequest);
            }
            // Zero minimum time and zero minimum distance mean every network location change is
            // passed to ViewerLocationListener.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }
    }

    // members

    // for viewer
    public String logTag = "Acme_Viewer";

    int captureMode = 0; // 0: no capture, otherwise the mode passed to startCapture
    int backMode = 0;

    /**
     * Milliseconds between runs of ViewerTimerTask, passed to Timer.schedule in onResume.
     */
    private long timerPeriod = 5;
    boolean adsDisabled = false;
    // timeout
    int timeoutSeconds = 0;

    /**
     * Taken from PanoGlobals in onCreate and shared across viewer instances; reattachPanoView
     * keeps it under this activity's layout.
     */
    PanoramaGlView panoView;
    private RelativeLayout rootLayout;
    public Handler handler;
    private Timer timer;
    com.google.ads.i adView;
    com.google.ads.d adRequest;
    // internal
    boolean capturing;
    Dialog adFreeDialog;
    private AlertDialog.Builder dialogBuilder;
    private DialogInterface.OnClickListener dialogListener;

    // location service
    private LocationManager locationManager;
    private LocationListener locationListener;

    // in app purchase
    IInAppBillingService billingService;
    /**
     * Created with the activity so onCreate can bind the billing service with it and onDestroy can
     * unbind it.
     */
    ServiceConnection billingConnection = new BillingServiceConnection(this);

    // task factory
    Runnable firstTask = new RFirstTask(this);
    Runnable secondTask = new RSecondTask(this);
    Runnable thirdTask = new RThirdTask(this);
    Runnable fourthTask = new RFourthTask(this);

    // external resources
    PopupWindow loadingPopup;
    boolean panoReady;
    boolean backPending;
    boolean unusedFlag = false;

    // gestures
    GestureDetector gestureDetector;
    ScaleGestureDetector scaleDetector;
    float zoomLevel = 1.0f;
    // state management
    int pendingCode;
    int pendingIndex = -1;
    TouchState touchState = TouchState.TouchEnd;
    /**
     * reattachPanoView installs this listener and panoListener on panoView whenever it moves the
     * view into this activity's layout.
     */
    private View.OnTouchListener touchListener = new PanoTouchListener(this);

    // listeners
    private PanoramaListener panoListener = new RPanoramaListener(this);

}
