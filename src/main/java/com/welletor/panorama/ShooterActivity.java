/*
 * Runs a panorama capture screen: a full-screen camera preview with an instruction label, a white
 * flash overlay and a thumbnail that shrinks into the corner after each shot, plus an info popup
 * holding three positioned tip labels. A tap on the preview starts a capture into a time-named
 * folder. The CaptureListener callbacks then drive the label and the flash, whose end starts the
 * slide, whose end removes the thumbnail; a finished capture opens the viewer. The capturing,
 * locked and infoShowing flags gate taps, menus and the back key. Once billing connects, an
 * encrypted "AdFree" entry in the "DMDPref" preferences is written or removed, then verified to
 * set AdFlags.showAds.
 */
package com.welletor.panorama;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.billing.api.service.BillingService;
import com.welletor.dmd_lib.CameraController;
import com.welletor.dmd_lib.CaptureListener;
import com.welletor.gallery2.GalleryActivity;
import com.welletor.gallery2.PhotoThumbView;
import com.ixrarel.EquiViewerLib;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class ShooterActivity extends DMD_ParentActivity {
    private Display display;
    private DisplayMetrics displayMetrics;

    Handler uiHandler;

	ViewGroup cameraView;

    TextView instructionText;
    /**
     * Starts at -1 so that the first showInstruction call in onCreate always lays out and sets the
     * label.
     */
    private int currentInstruction = -1;
    private RelativeLayout rootLayout;
    SimpleDateFormat dateFormat;
    /**
     * True from the tap that starts a capture until onCaptureFinished, onPause or the back key
     * ends it; while set, taps and the options menu are ignored.
     */
    boolean capturing;
    /**
     * When true, the preview tap, the options menu and the back key all do nothing.
     */
    boolean locked;

    private boolean infoShowing;
    private PopupWindow infoPopup;

    /**
     * Listener objects hold the activity and reach its package-private fields directly, so they
     * share all capture state with it.
     */
    private CaptureListener captureListener = new CaptureCallback(this);
    CameraController camera;

    AnimationSet animationSet;
    AlphaAnimation fadeAnimation;
    View overlayView;
    PhotoThumbView thumbnail;
    Bitmap lastBitmap;
    File downloadsDir;

    private View.OnTouchListener infoTouchListener = new InfoTouchListener(this);
    private View.OnClickListener infoClickListener = new InfoClickListener(this);

    ImageView infoImage;
    TextView infoText;

    int savedValue;

    ServiceConnection billingConnection = new BillingServiceConnection(this);
    BillingService billing;
    /**
     * Time stamp of the current capture; it names the capture folder and is passed on to the
     * viewer as the panorama's name.
     */
    String pendingName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Metrics are read once here; the instruction width, popup size and tip layout below all
        // use these values.
        display = getWindowManager().getDefaultDisplay();
        displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        uiHandler = new Handler();

        // Two-digit year, month and day, an underscore, then hour, minute and second, giving a
        // 13-character folder name that sorts by time.
        dateFormat = new SimpleDateFormat("yyMMdd_HHmmss");

        rootLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        rootLayout.setLayoutParams(layoutParams);

        camera = new CameraController();

        // The preview reports shots and the end of capture to captureListener; the rotation is
        // taken only at creation.
        cameraView = camera.createView(this, captureListener, getWindowManager().getDefaultDisplay().getRotation());

        if (CameraController.isFeatureAvailable()) {
            CameraController.enableFeature();
        }

        // The preview is added first so the label, flash and thumbnail added later draw above it;
        // a tap on it starts a capture.
        rootLayout.addView(cameraView);
        cameraView.setOnClickListener(infoClickListener);

        instructionText = new TextView(this);
        instructionText.setTextSize(32);
        instructionText.setGravity(Gravity.CENTER);
        showInstruction(R.string.instruction_tap_start);
        rootLayout.addView(instructionText);

        overlayView = new View(this);
        overlayView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT));
        // Opaque white full-screen view used as the flash after each shot; it is added only while
        // the fade runs.
        overlayView.setBackgroundColor(0xffffffff);

        thumbnail = new PhotoThumbView(this);
        thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT));
        thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
        lastBitmap = null;

        // Passing true makes the set's AccelerateInterpolator apply to both the slide and the
        // shrink.
        animationSet = new AnimationSet(true);
        animationSet.setInterpolator(new AccelerateInterpolator());

        // Flash goes from 65% opacity to none in 400 ms; fill-after keeps it invisible until
        // FadeAnimationListener removes it and starts the slide.
        fadeAnimation = new AlphaAnimation(0.65f, 0.0f);
        fadeAnimation.setDuration(400);
        fadeAnimation.setStartOffset(0);
        fadeAnimation.setRepeatCount(0);
        fadeAnimation.setFillAfter(true);
        fadeAnimation.setAnimationListener(new FadeAnimationListener(this));

        // Moves the thumbnail one full parent width right and one full parent height down over 550
        // ms, so it leaves through the bottom-right corner; its listener removes the thumbnail at
        // the end.
        TranslateAnimation positionAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
        positionAnim.setInterpolator(new AccelerateInterpolator());
        positionAnim.setDuration(550);
        positionAnim.setStartOffset(0);
        positionAnim.setFillAfter(true);
        positionAnim.setRepeatCount(0);
        positionAnim.setAnimationListener(new SlideAnimationListener(this));

        // Shrinks to 1% in both axes about the thumbnail's own bottom-right corner, over the same
        // 550 ms as the slide.
        Animation sizeAnim = new ScaleAnimation(1.0f, 0.01f, 1.0f, 0.01f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        sizeAnim.setInterpolator(new AccelerateInterpolator());
        sizeAnim.setDuration(550);
        sizeAnim.setStartOffset(0);
        sizeAnim.setFillAfter(true);
        sizeAnim.setRepeatCount(0);

        animationSet.addAnimation(positionAnim);
        animationSet.addAnimation(sizeAnim);

        // Content box for the info tips. Portrait uses the screen width and 0.937 of it as height,
        // e.g. 720 px wide gives 674.64 high. Landscape starts from the height: 720 px high gives
        // 768.4 wide, capped to 636, and the height, being over 636, becomes 595.
        double contentWidth = displayMetrics.widthPixels;
        double contentHeight = displayMetrics.widthPixels * .937;

        if(CameraController.isLandscapeLayout()) {
            double width = displayMetrics.heightPixels / .937;
            double height = displayMetrics.heightPixels;

            if(width > 636) {
                width = 636;
            }

            if(height > 636) {
                height = 595;
            }

            contentWidth = width;
            contentHeight = height;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.info, null, false);

        // In landscape the popup takes the content box size; in portrait it covers the whole
        // screen.
        int pWidth = CameraController.isLandscapeLayout() ? (int) contentWidth : displayMetrics.widthPixels;
        int pHeight = CameraController.isLandscapeLayout() ? (int) contentHeight : displayMetrics.heightPixels;

        infoPopup = new PopupWindow(popupView, pWidth, pHeight);
        infoPopup.setAnimationStyle(R.style.Animations_showhide);
        infoPopup.setTouchable(true);

        infoImage = (ImageView) infoPopup.getContentView().findViewById(R.id.imageViewInfo);
        infoText = (TextView) infoPopup.getContentView().findViewById(R.id.textViewInfo);
        infoText.setGravity(Gravity.CENTER);
        infoText.setTextColor(this.getResources().getColor(R.color.color_textviewinfo));
        infoText.setText(R.string.check_faq);

        TextView instructionStep1 = new TextView(this);
        instructionStep1.setTextColor(0xff000000);
        instructionStep1.setGravity(Gravity.TOP | Gravity.LEFT);
        instructionStep1.setText(R.string.info_step1);
        instructionStep1.setTextSize(16);
        // Each tip is 56.6% of the box wide and 25.2% high, with a 17.3% left margin. The bottom
        // margins of 72.3%, 42.1% and 12.7% stack them top to bottom against the image's bottom
        // edge. For a 720 x 674.64 box that is 408 x 170 with a 125 px margin, and bottom margins
        // of 488, 284 and 86 px.
        int params1Width = (int) Math.round(contentWidth * .566);
        int params1Height = (int) Math.round(contentHeight * .252);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(params1Width, params1Height);
        params1.leftMargin = (int) Math.round(contentWidth * .173);
        params1.bottomMargin = (int) Math.round(contentHeight * .723);
        params1.addRule(RelativeLayout.ALIGN_BOTTOM, infoImage.getId());
        instructionStep1.setLayoutParams(params1);

        TextView instructionStep2 = new TextView(this);
        instructionStep2.setTextColor(0xff000000);
        instructionStep2.setGravity(Gravity.TOP | Gravity.LEFT);
        instructionStep2.setText(R.string.info_step2);
        instructionStep2.setTextSize(16);
        int params2Width = (int) Math.round(contentWidth * .566);
        int params2Height = (int) Math.round(contentHeight * .252);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(params2Width, params2Height);
        params2.leftMargin = (int) Math.round(contentWidth * .173);
        params2.bottomMargin = (int) Math.round(contentHeight * .421);
        params2.addRule(RelativeLayout.ALIGN_BOTTOM, infoImage.getId());
        instructionStep2.setLayoutParams(params2);

        TextView instructionStep3 = new TextView(this);
        instructionStep3.setTextColor(0xff000000);
        instructionStep3.setGravity(Gravity.TOP | Gravity.LEFT);
        instructionStep3.setText(R.string.info_step3);
        instructionStep3.setTextSize(16);
        int params3Width = (int) Math.round(contentWidth * .566);
        int params3Height = (int) Math.round(contentHeight * .252);
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(params3Width, params3Height);
        params3.leftMargin = (int) Math.round(contentWidth * .173);
        params3.bottomMargin = (int) Math.round(contentHeight * .127);
        params3.addRule(RelativeLayout.ALIGN_BOTTOM, infoImage.getId());
        instructionStep3.setLayoutParams(params3);

        RelativeLayout tips = (RelativeLayout) infoPopup.getContentView().findViewById(R.id.relativeLayoutInfoRoot);
        tips.addView(instructionStep1);
        tips.addView(instructionStep2);
        tips.addView(instructionStep3);

        // Binds to the store's billing service; the connection callback fills billing and updates
        // the ad flag, and onDestroy unbinds.
        bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), billingConnection, Context.BIND_AUTO_CREATE);

        // getExternalFilesDir returns null when external storage is not available, so the folder
        // is only created when a directory came back.
        downloadsDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        if (downloadsDir != null && !downloadsDir.exists()) {
            downloadsDir.mkdirs();
        }

        // Locks the orientation to the layout the camera controller reports, matching the sizes
        // computed above.
        if(CameraController.isLandscapeLayout())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(rootLayout);
    }

    /**
     * While the popup shows, the preview's click listener is removed so a tap cannot start a
     * capture behind it. The touch listeners on the image and text close the popup again. Each
     * branch undoes what the other sets.
     */
    final void toggleInfo() {
        if(!infoShowing) {
            infoShowing = true;
            cameraView.setOnClickListener(null);

            infoPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);

            infoImage.setOnTouchListener(infoTouchListener);
            infoText.setOnTouchListener(infoTouchListener);
        } else {
            cameraView.setOnClickListener(infoClickListener);
            infoShowing = false;

            infoPopup.dismiss();
            infoImage.setOnTouchListener(null);
            infoText.setOnTouchListener(null);
        }
    }

    /**
     * A repeated id is skipped so the label is not laid out again. The label is always the full
     * screen width and centred horizontally.
     */
    private void showInstruction(final int id) {
        if(currentInstruction != id) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayMetrics.widthPixels,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            params.addRule(RelativeLayout.CENTER_HORIZONTAL);

            // Idle-state hints sit in the middle of the screen, the rest at the bottom
            if(id == R.string.instruction_tap_start || id == R.string.instruction_focusing
                    || id == R.string.instruction_empty || id == R.string.instruction_hold_vertically) {
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

            instructionText.setLayoutParams(params);
            instructionText.setText(id);

            currentInstruction = id;
        }
    }

    /**
     * Removes one key from the "DMDPref" preferences; commit writes it synchronously.
     */
    static void removePreference(ShooterActivity activity, String key) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("DMDPref", 0).edit();
        editor.remove(key);
        editor.commit();
    }

    private void showToast(String s) {
        Toast toast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Returns false while capturing or locked, so no menu appears then; otherwise inflates the
     * shooter menu into the given menu.
     */
    private boolean populateMenu(Menu menu) {
        if(!capturing && !locked) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.shooter, menu);
            return true;
        }

        return false;
    }

    // Encrypts the value together with the device id and stores it under the given key
    static void saveEncryptedValue(ShooterActivity activity, String key, String value) {
        // The key bytes are getPart1, the telephony device id and getPart2 joined and encoded as
        // UTF-8. DESKeySpec needs at least 8 bytes and uses the first 8. The plaintext is the
        // value followed by the same device id, so the stored string only verifies on a device
        // reporting that id.
        SharedPreferences preferences = activity.getSharedPreferences("DMDPref", 0);
        String encrypted;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(TELEPHONY_SERVICE);
            DESKeySpec keySpec = new DESKeySpec((EquiViewerLib.getPart1() + telephonyManager.getDeviceId()
                    + EquiViewerLib.getPart2()).getBytes("UTF8"));
            SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
            byte[] plain = (value + telephonyManager.getDeviceId()).getBytes("UTF8");
            Cipher ecipher = Cipher.getInstance("DES");
            ecipher.init(Cipher.ENCRYPT_MODE, secretKey);
            encrypted = Base64.encodeToString(ecipher.doFinal(plain), Base64.DEFAULT);
        } catch (Exception e) {
            Log.e("", e.getMessage() != null ? e.getMessage() : "null");
            encrypted = null;
        }
        // Any failure in key building or encryption is logged and turned into an UnknownError, so
        // no entry is written.
        if (encrypted == null) {
            throw new UnknownError("Could not save to pref");
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, encrypted);
        editor.commit();
    }

    /**
     * Only the presence of "FirstRun" matters, not its stored value, so the info popup opens
     * automatically just once until the app data is cleared.
     */
    static void showInfoOnFirstRun(ShooterActivity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("DMDPref", 0);
        if (!preferences.contains("FirstRun")) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("FirstRun", false);
            editor.commit();
            activity.toggleInfo();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        return populateMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the bindService call in onCreate.
        if(billingConnection != null) {
            unbindService(billingConnection);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // A null item cannot be switched on, so it goes straight to the superclass.
        if(item == null) {
            return super.onMenuItemSelected(featureId, item);
        }

        // Handled items still fall through to the superclass call below; unknown ids only reach
        // that call.
        switch(item.getItemId()) {
        case R.id.menu_capture_info:
            toggleInfo();
            break;
        case R.id.menu_capture_gallery:
            openGallery();
            break;
        case R.id.menu_capture_contact_us:
            Intent browserContact = new Intent(Intent.ACTION_VIEW);
            // Opens the contact page in whatever app handles web links.
            browserContact.setData(Uri.parse("http://www.welletor.com/contact/"));
            startActivity(browserContact);
            break;
        case R.id.menu_capture_rate_us:
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=" + getPackageName()));
                startActivity(intent);
            }
            // no market app installed, fall back to the browser
            catch(ActivityNotFoundException anfe) {
                {
                    Intent browser = new Intent(Intent.ACTION_VIEW);

                    browser.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
                    startActivity(browser);
                }
            }
            break;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // An active capture is ended here, with the screen-on flag cleared and the label reset, so
        // the screen comes back idle; the camera is paused in every case.
        if(capturing) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            camera.stopCapture();
            capturing = false;
            showInstruction(R.string.instruction_tap_start);
        }

        camera.pause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if(menu != null) {
            menu.clear();
        }
        return populateMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The camera resumes with the stored screen size, and the controller's values are copied
        // into CameraValues only after that resume.
        camera.resume(this, displayMetrics.widthPixels, displayMetrics.heightPixels);
        CameraValues.primaryValue = CameraController.getPrimaryValue();
        CameraValues.secondaryValue = CameraController.getSecondaryValue();

        instructionText.setVisibility(TextView.VISIBLE);
        // Posting defers the first-run check until the layout has been attached, which showing the
        // popup at a location in rootLayout needs.
        rootLayout.post(new StartPreviewRunnable(this));
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while locked. Otherwise it closes the info popup first, then stops a
        // running capture, and only when neither applies leaves the activity.
        if(!locked) {
            if(infoShowing) {
                toggleInfo();
            } else if(capturing) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                camera.stopCapture();
                capturing = false;
                showInstruction(R.string.instruction_tap_start);
            } else {
                super.onBackPressed();
            }
        }
    }

    final void openGallery() {
        // Looks for .jpg files in a Panoramas folder at the root of external storage. listFiles
        // gives null when the folder is missing or not a directory, and then, or when no file
        // matches, a toast is shown instead of opening the gallery.
        File dir = new File(Environment.getExternalStorageDirectory() + "/Panoramas");
        File[] files = dir.listFiles(new PanoramaFileFilter(this));

        if(!dir.exists() || files == null || files.length == 0) {
            this.showToast(this.getResources().getString(R.string.empty_folder_msg));
        } else {
            startActivity(new Intent(this, GalleryActivity.class));
        }
    }

    /**
     * Rebuilds the key as saveEncryptedValue does, Base64-decodes and decrypts the stored string,
     * and compares it with defaultValue plus the device id. Only an exact match returns true. A
     * missing key, a null value, a different device id, or any decode or decrypt error gives
     * false.
     */
    final boolean verifyStoredValue(String key, String defaultValue) {
        SharedPreferences preferences = getSharedPreferences("DMDPref", 0);
        if(preferences.contains(key)) {
            String value = preferences.getString(key, null);
            if(value == null)
                return false;

            try {
                TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                byte[] decryptKey = Base64.decode(value, Base64.DEFAULT);
                DESKeySpec keySpec = new DESKeySpec((EquiViewerLib.getPart1() + mTelephonyMgr.getDeviceId() + EquiViewerLib.getPart2()).getBytes("UTF8"));
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

                SecretKey key2 = keyFactory.generateSecret(keySpec);
                Cipher dcipher = Cipher.getInstance("DES");
                dcipher.init(Cipher.DECRYPT_MODE, key2);
                byte[] utf8 = dcipher.doFinal(decryptKey);
                String resultValue = new String(utf8);
                if(resultValue.equals(defaultValue + mTelephonyMgr.getDeviceId())) {
                    return true;
                }
            } catch (Exception e) {
                Log.e("", e.getMessage() != null ? e.getMessage() : "null");
            }
        }

        return false;
    }


    /** Starts a capture on a tap of the camera view, into a new folder named by the time. */
    static class InfoClickListener implements View.OnClickListener {
        private final ShooterActivity activity;

        InfoClickListener(ShooterActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // A second tap during a capture, or any tap while locked, is ignored.
            if (activity.capturing || activity.locked)
                return;
            // pendingName is set before startCapture so onCaptureFinished can pass it to the
            // viewer; the capture folder is this name inside downloadsDir.
            activity.pendingName = activity.dateFormat.format(new Date());
            // Keeps the screen on for the capture; onCaptureFinished, onPause and the back key
            // clear the flag again.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            activity.capturing = true;
            activity.showInstruction(R.string.instruction_first_shot);
            activity.camera.startCapture(new File(activity.downloadsDir, activity.pendingName).getPath());
        }
    }

    /** Closes the info popup when it is touched. */
    static class InfoTouchListener implements View.OnTouchListener {
        private final ShooterActivity activity;

        InfoTouchListener(ShooterActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every touch is consumed, but only the lift closes the popup, so one tap toggles it
            // once.
            if (event.getAction() == MotionEvent.ACTION_UP)
                activity.toggleInfo();
            return true;
        }
    }

    /** Shows each shot as it is taken; when the panorama is written, opens it in the viewer. */
    static class CaptureCallback implements CaptureListener {
        private final ShooterActivity activity;

        CaptureCallback(ShooterActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onShotTaken(Bitmap shot, int direction) {
            // Shots reported after the capture was stopped are dropped.
            if (!activity.capturing)
                return;
            // A negative direction shows the finish-left hint, a positive one finish-right, and
            // zero the first-shot hint.
            activity.showInstruction(direction < 0 ? R.string.instruction_finish_left
                    : direction > 0 ? R.string.instruction_finish_right : R.string.instruction_first_shot);
            activity.lastBitmap = shot;
            activity.thumbnail.setImageBitmap(shot);
            // The overlay is added only if it is not already attached, so shots in quick
            // succession restart the flash on one view instead of adding it twice.
            if (activity.overlayView.getParent() == null)
                activity.rootLayout.addView(activity.overlayView);
            activity.overlayView.startAnimation(activity.fadeAnimation);
        }

        @Override
        public void onCaptureFinished(String dataFolderPath) {
            // Clears the screen-on flag and resets the label before checking the result, so
            // failure and success both leave the idle state.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            activity.capturing = false;
            activity.showInstruction(R.string.instruction_tap_start);
            // A null folder path means the capture failed; only a toast is shown and the viewer is
            // not opened.
            if (dataFolderPath == null) {
                activity.showToast(activity.getString(R.string.capture_failed));
                return;
            }
            Intent intent = new Intent(activity, ViewerActivity.class);
            intent.putExtra("PanoramaDataFolderPath", dataFolderPath);
            intent.putExtra("PanoramaName", activity.pendingName);
            activity.startActivity(intent);
        }
    }

    /** After the flash, the shot slides into the corner. */
    static class FadeAnimationListener implements Animation.AnimationListener {
        private final ShooterActivity activity;

        FadeAnimationListener(ShooterActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The flash overlay comes off and the thumbnail is attached if needed, then the
            // slide-and-shrink set starts on it.
            activity.rootLayout.removeView(activity.overlayView);
            if (activity.thumbnail.getParent() == null)
                activity.rootLayout.addView(activity.thumbnail);
            activity.thumbnail.startAnimation(activity.animationSet);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /** Takes the shot's preview away once it has slid out. */
    static class SlideAnimationListener implements Animation.AnimationListener {
        private final ShooterActivity activity;

        SlideAnimationListener(ShooterActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Because the slide fills after, the thumbnail would stay in the corner; removing it
            // clears the screen for the next shot.
            activity.rootLayout.removeView(activity.thumbnail);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /** Runs once the screen is laid out: the first run shows the info. */
    static class StartPreviewRunnable implements Runnable {
        private final ShooterActivity activity;

        StartPreviewRunnable(ShooterActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // A finishing activity skips the first-run popup.
            if (!activity.isFinishing())
                showInfoOnFirstRun(activity);
        }
    }

    /** The saved panorama images. */
    static class PanoramaFileFilter implements FileFilter {
        PanoramaFileFilter(ShooterActivity activity) {
        }

        @Override
        public boolean accept(File file) {
            // Accepts plain files whose name ends in .jpg in any letter case; directories are
            // skipped.
            return file.isFile() && file.getName().toLowerCase().endsWith(".jpg");
        }
    }

    /**
     * Billing: keeps the ad-free purchase's stored value in step with the owned items, and hides
     * the ads when the stored value is verified.
     */
    static class BillingServiceConnection implements ServiceConnection {
        private final ShooterActivity activity;

        BillingServiceConnection(ShooterActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // getPurchases asks for API version 3, in-app items, with no continuation token.
            activity.billing = BillingService.Stub.asInterface(service);
            try {
                Bundle owned = activity.billing.getPurchases(3, activity.getPackageName(), "inapp", null);
                // A response code of 0 yields the owned item list; any other code leaves items
                // null so the stored entry is left as it is.
                ArrayList<String> items = owned.getInt("RESPONSE_CODE") == 0
                        ? owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST") : null;
                // Owning the ad-free item writes the encrypted entry; a list that lacks it removes
                // the entry.
                if (items != null && items.contains("iap_ad_free2"))
                    saveEncryptedValue(activity, "AdFree", "iap_ad_free2");
                else if (items != null)
                    removePreference(activity, "AdFree");
            } catch (RemoteException e) {
                Log.e("", e.getMessage() != null ? e.getMessage() : "null");
            }
            // Runs even after a RemoteException, so an entry stored earlier still hides the ads
            // when the purchase query fails.
            AdFlags.showAds = !activity.verifyStoredValue("AdFree", "iap_ad_free2");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is dropped; the stored entry and the ad flag keep their
            // last values.
            activity.billing = null;
        }
    }
}
