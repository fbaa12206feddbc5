/*
 * An Android activity that runs panorama capture with the camera. It builds its whole view tree in
 * code in onCreate, opens the camera and fits the preview to the screen in onResume, and releases
 * the camera in onPause. onSensorUpdate reads orientation and progress from Core. It requests
 * photos through autofocus or one-shot preview callbacks, and it hands instruction text to the
 * handler through pendingInstruction and instructionRunnable. Capture state lives in shared fields
 * (capturing, photoPending, focusPending, stopPosted) and in static Globals: startCapture sets
 * them, finishCapture and resetCapture clear them, and two or more shots switch to processing. The
 * static helpers take the activity as an argument so its listener and runnable classes can change
 * that state.
 */
package com.welletor.panorama;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.welletor.gallery.GalleryActivity;
import com.welletor.modes.EffectManager;
import com.welletor.modes.ExposureManager;
import com.welletor.modes.ManagerEntry;
import com.welletor.modes.WhiteBalanceManager;
import com.welletor.selector.ImageSelector;
import com.welletor.selector.ModeItem;
import com.flurry.android.FlurryAgent;
import com.ixrarel.Core;
import com.fenredex.views.PanoramaGlView;
import com.fenredex.views.PanoramaListener;
import com.fenredex.views.PanoramaRenderView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DMD_PanoActivity_Capture extends DMD_ParentActivity
{
    /**
     * Tag passed to Log.e when storing or checking an encrypted preference value fails.
     */
    public static String logTag = "DMD_Pano";
    private Display display;
    private DisplayMetrics displayMetrics;
    SimpleDateFormat dateFormat;
    ImageSelector whiteBalanceSelector;
    WhiteBalanceManager whiteBalanceManager;
    ImageView whiteBalanceButton;
    ImageSelector exposureSelector;
    private ExposureManager exposureManager;
    ImageView exposureButton;
    ImageSelector effectSelector;
    private EffectManager effectManager;
    ImageView effectButton;
    ImageView galleryButton;
    AlertDialog alertDialog;
    SensorHelper captureSensorHelper;
    MediaPlayer shutterSound;
    Handler handler;
    int previewWidth;
    int previewHeight;
    int pictureWidth;
    int pictureHeight;
    int previewFormat;
    int pictureFormat;
    ImageView infoImage;
    TextView infoText;
    AlphaAnimation flashAnimation;
    IInAppBillingService billingService;
    /**
     * True from startCapture until finishCapture or resetCapture. onSensorUpdate, inflateMenu,
     * onBackPressed and onPause all branch on it.
     */
    boolean capturing;
    /**
     * Set by startCapture so that, with autofocus on, the first photo of a capture runs
     * camera.autoFocus. onSensorUpdate clears it, so later photos use the one-shot preview
     * callback.
     */
    boolean focusPending;
    private RelativeLayout rootLayout;
    RelativeLayout previewLayout;
    TextView instructionText;
    View flashView;
    SnapshotImageView snapshotView;
    Bitmap snapshotBitmap;
    AlphaAnimation snapshotFadeAnimation;
    AnimationSet snapshotShrinkAnimation;
    PanoramaGlView panoramaView;
    PanoramaRenderView guideView;
    private PopupWindow popupWindow;
    ProgressBar progressBar;
    Camera camera;
    CameraPreview cameraPreview;
    /**
     * Fixed view ids let the exposure and effect buttons be placed above the white balance and
     * gallery buttons with RelativeLayout ABOVE and ALIGN_LEFT rules.
     */
    private int whiteBalanceButtonId = 10;
    private int exposureButtonId = 11;
    private int effectButtonId = 12;
    private int galleryButtonId = 13;
    private boolean screenRatioError = false;
    /**
     * Limits the first-resume work (field of view from light level, mode lists, panorama view
     * show) to the first onResume that runs after onCreate.
     */
    private boolean firstResume = true;
    boolean infoShown = false;
    /**
     * Preview frame buffer, allocated only when autofocus is used, with one int per preview pixel.
     */
    int[] previewPixels = null;
    /**
     * Stays -1 until a list load picks an entry. For exposure, -1 means the camera reported no
     * exposure control, so the exposure button is never shown or hidden.
     */
    int selectedWhiteBalanceId = -1;
    int selectedExposureId = -1;
    /**
     * Effect key marked as selected when the effect list is built. Its default is the "none" key.
     */
    String selectedEffectKey = "none";
    ServiceConnection billingConnection = new BillingConnection(this);
    private SensorListener sensorListener = new CaptureSensorListener(this);
    Camera.AutoFocusCallback autoFocusCallback = new AutoFocusListener(this);
    Camera.PreviewCallback previewCallback = new OneShotPreviewCallback(this);
    Camera.PreviewCallback captureCallback = new CaptureCallback(this);
    Camera.ShutterCallback shutterCallback = new ShutterCallback(this);
    Camera.PictureCallback pictureCallback = new PictureCallback(this);
    /**
     * Makes setScreenBrightness record the window's own brightness only once, so repeated calls
     * never overwrite the value onPause restores.
     */
    private boolean brightnessSaved = false;
    private float originalBrightness = Globals.defaultBrightness;
    private int currentInstruction = -1;
    int pendingInstruction = -1;
    String pendingMessage = null;
    /**
     * Ensures resetRunnable is posted only once per capture when onSensorUpdate decides to stop.
     * startCapture sets it back to false.
     */
    boolean stopPosted = false;
    boolean awaitingResult = false;
    int resetCountdown = 0;
    /**
     * True while a photo request is in flight. It stops onSensorUpdate from asking for a second
     * frame, and it makes finishCapture wait until clearPhotoPending runs.
     */
    boolean photoPending = false;
    Runnable resetRunnable = new ResetRunnable(this);
    Runnable stopRunnable = new StopRunnable(this);
    Runnable instructionRunnable = new InstructionRunnable(this);
    Runnable reenableRunnable = new ReenableRunnable(this);
    Runnable captureDoneRunnable = new CaptureDoneRunnable(this);
    Runnable sensorUpdateRunnable = new SensorUpdateRunnable(this);
    View.OnClickListener onClickListener = new ShootClickListener(this);
    private View.OnTouchListener onTouchListener = new InfoTouchListener(this);
    private PanoramaListener panoramaListener = new PanoramaListenerImpl(this);

    /**
     * Static setters like this one let the separate listener and runnable classes, which hold only
     * the activity reference, reset its package-level state.
     */
    static void clearPendingInstruction(final DMD_PanoActivity_Capture capture) {
        capture.pendingInstruction = -1;
    }

    static void clearPendingMessage(final DMD_PanoActivity_Capture capture) {
        capture.pendingMessage = null;
    }

    // Opens the info popup once, the first time the app is used.
    static void showInfoOnFirstRun(final DMD_PanoActivity_Capture capture) {
        // The key's presence, not its stored boolean, marks that the popup has been shown. This is
        // why false is written and never read back.
        final SharedPreferences sharedPreferences = capture.getSharedPreferences(Globals.PREFS_NAME, 0);
        if (!sharedPreferences.contains(Globals.PREF_INFO_SHOWN)) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(Globals.PREF_INFO_SHOWN, false);
            editor.commit();
            capture.toggleInfo();
        }
    }

    static void clearAwaitingResult(final DMD_PanoActivity_Capture capture) {
        capture.awaitingResult = false;
    }

    static void clearResetCountdown(final DMD_PanoActivity_Capture capture) {
        capture.resetCountdown = 0;
    }

    /**
     * Hides the mode and gallery buttons (8 is View.GONE), locks white balance and exposure where
     * selected, picks the output path, and arms the capture flags. Core.startShooting is called
     * only after the shot count is zeroed.
     */
    static void startCapture(final DMD_PanoActivity_Capture capture) {
        FlurryAgent.logEvent("SHOOTER_CAPTURING");
        capture.galleryButton.setVisibility(8);
        capture.whiteBalanceButton.setVisibility(8);
        // White balance is locked only when the selected id still matches the manager's current
        // entry. finishCapture checks the same condition to unlock it.
        if (capture.selectedWhiteBalanceId == capture.whiteBalanceManager.getCurrent().getId() && capture.cameraPreview != null) {
            capture.cameraPreview.setWhiteBalanceLocked(true);
        }
        if (capture.selectedExposureId != -1 && capture.cameraPreview != null) {
            capture.exposureButton.setVisibility(8);
            // Exposure entry id 2 is the one that locks exposure for the duration of a capture.
            if (capture.selectedExposureId == 2) {
                capture.cameraPreview.setExposureLocked(true);
            }
        }
        if (capture.effectButton.getParent() != null) {
            capture.effectButton.setVisibility(8);
        }
        // The name is a timestamp in the yyMMdd_HHmmss pattern. It becomes both
        // Globals.panoramaName and the file name under the Panoramas folder on external storage.
        final String name = capture.dateFormat.format(new Date());
        final File folder = new File(Environment.getExternalStorageDirectory() + "/Panoramas");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        Globals.panoramaName = name;
        Globals.panoramaPath = folder.getPath() + "/" + name + ".jpg";
        // Window flag 128 is FLAG_KEEP_SCREEN_ON, which keeps the display on while shooting.
        // finishCapture clears it.
        capture.getWindow().setFlags(128, 128);
        capture.focusPending = true;
        capture.capturing = true;
        capture.stopPosted = false;
        Globals.shotCount = 0;
        Core.startShooting();
        // In secondary mode the shared panorama view is reset at the start of each capture, with a
        // restart requested through Globals.
        if (Globals.isSecondaryMode) {
            Globals.restartRequested = true;
            capture.panoramaView.reset();
        }
    }

    /**
     * Opens the gallery only when the Panoramas folder exists and the PanoramasFileFilter accepts
     * at least one entry. Otherwise it shows the empty-folder message.
     */
    final void openGallery() {
        final File file = new File(Environment.getExternalStorageDirectory() + "/Panoramas");
        final File[] files = file.listFiles(new PanoramasFileFilter(this));
        if (file.exists() && files.length != 0) {
            this.startActivity(new Intent(this, GalleryActivity.class));
        } else {
            this.showToast(this.getResources().getString(R.string.empty_folder_msg));
        }
    }

    /**
     * onResume raises the window brightness to the target and onPause passes back the saved
     * original. The first call captures that original from the window attributes.
     */
    private void setScreenBrightness(final float screenBrightness) {
        final WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
        if (!this.brightnessSaved) {
            this.originalBrightness = attributes.screenBrightness;
            this.brightnessSaved = true;
        }
        attributes.screenBrightness = screenBrightness;
        this.getWindow().setAttributes(attributes);
    }

    /**
     * Repeated calls with the current id do nothing, so onSensorUpdate can post the same
     * instruction on every update without re-laying out the text.
     */
    private void setInstructionText(final int pendingNewInstructionText) {
        if (this.currentInstruction != pendingNewInstructionText) {
            final RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(Globals.screenWidth, -2);
            relativeLayoutParams.addRule(14);
            // The empty, hold-vertically and tap-to-start messages are centered vertically (rule
            // 15). Every other instruction is aligned to the parent bottom (rule 12). All are
            // centered horizontally at full screen width.
            if (pendingNewInstructionText == R.string.instruction_empty || pendingNewInstructionText == R.string.instruction_hold_vertically || pendingNewInstructionText == R.string.instruction_tap_start) {
                relativeLayoutParams.addRule(15);
            } else {
                relativeLayoutParams.addRule(12);
            }
            this.instructionText.setLayoutParams(relativeLayoutParams);
            this.instructionText.setText(pendingNewInstructionText);
            this.currentInstruction = pendingNewInstructionText;
        }
    }

    static void updateInstruction(final DMD_PanoActivity_Capture capture, final int instruction) {
        capture.setInstructionText(instruction);
    }

    static void removePreference(final DMD_PanoActivity_Capture capture, final String key) {
        final SharedPreferences.Editor editor = capture.getSharedPreferences(Globals.PREFS_NAME, 0).edit();
        editor.remove(key);
        editor.commit();
    }

    private void showToast(final String s) {
        Toast.makeText(this, s, 0).show();
    }

    /**
     * Returns false while capturing or processing, so no options menu appears then.
     * onPrepareOptionsMenu clears and re-inflates on each open so the menu follows the current
     * state.
     */
    private boolean inflateMenu(final Menu menu) {
        boolean b2;
        if (!this.capturing && !Globals.isProcessing) {
            this.getMenuInflater().inflate(R.menu.menu_capture_mode, menu);
            b2 = true;
        } else {
            b2 = false;
        }
        return b2;
    }

    // Checks that the stored value decrypts to the expected value bound to this device.
    final boolean verifyStoredCode(final String s, final String s2) {
        // Returns false when the key is missing, its value is null, decryption throws, or the
        // plaintext differs. Only an exact match returns true.
        final SharedPreferences sharedPreferences = this.getSharedPreferences(Globals.PREFS_NAME, 0);
        if (sharedPreferences.contains(s)) {
            final String string = sharedPreferences.getString(s, null);
            if (string == null) {
                return false;
            }
            try {
                final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
                final byte[] decode = Base64.decode(string, 0);
                // The DES key is built from Core's two parts around the device id. DESKeySpec uses
                // the first 8 bytes of this material, so the same parts and device give the same
                // key that storeEncryptedCode used.
                final DESKeySpec keySpec = new DESKeySpec((Core.getPart1() + telephonyManager.getDeviceId() + Core.getPart2()).getBytes("UTF8"));
                final SecretKey generateSecret = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
                final Cipher instance = Cipher.getInstance("DES");
                // Cipher mode 2 is DECRYPT_MODE. The stored text is Base64-decoded first because
                // storeEncryptedCode writes Base64 with default flags.
                instance.init(2, generateSecret);
                final byte[] doFinal = instance.doFinal(decode);
                // The expected plaintext is the given value followed by the device id, which
                // mirrors what storeEncryptedCode encrypts.
                if (new String(doFinal).equals(s2 + telephonyManager.getDeviceId())) {
                    return true;
                }
            }
            catch (Exception ex) {
                Log.e(DMD_PanoActivity_Capture.logTag, (ex.getMessage() != null) ? ex.getMessage() : "null");
            }
        }
        return false;
    }

    /**
     * Builds white balance items from the keys the camera reports, mapping each through
     * WhiteBalanceManager and skipping keys it doesn't know. The sorted items go to the selector
     * only when the key list is not null.
     */
    private void loadWhiteBalanceList() {
        final boolean locked = this.cameraPreview.isWhiteBalanceLocked();
        final String currentKey = this.cameraPreview.getWhiteBalanceKey();
        final List<String> whiteBalanceKeys = this.cameraPreview.getWhiteBalanceKeys();
        final List<ModeItem> list = new ArrayList<ModeItem>();
        // When white balance is already locked, the manager's current entry is added first as the
        // selected item. The camera's current key then no longer selects anything.
        if (locked) {
            this.whiteBalanceButton.setImageDrawable(this.getResources().getDrawable(R.drawable.wb_locked2));
            final ManagerEntry current = this.whiteBalanceManager.getCurrent();
            final ModeItem modeItem = new ModeItem(current.getId(), current.getTitle(), current.getSubtitle(), current.getIcon(), current.getLockedIcon());
            modeItem.setKey(current.getKey());
            modeItem.setSelected(true);
            list.add(modeItem);
            // selectedWhiteBalanceId ends up as the id of the selected item. startCapture compares
            // it with the manager's current id to decide whether to lock.
            this.selectedWhiteBalanceId = modeItem.getId();
        }
        if (whiteBalanceKeys != null) {
            for (int i = 0; i < whiteBalanceKeys.size(); ++i) {
                final String s2 = whiteBalanceKeys.get(i);
                final ManagerEntry byKey = this.whiteBalanceManager.getByKey(s2);
                if (byKey != null) {
                    final ModeItem modeItem2 = new ModeItem(byKey.getId(), byKey.getTitle(), byKey.getSubtitle(), byKey.getIcon(), byKey.getLockedIcon());
                    modeItem2.setKey(byKey.getKey());
                    if (!locked && currentKey.equals(s2)) {
                        modeItem2.setSelected(true);
                        this.selectedWhiteBalanceId = modeItem2.getId();
                    }
                    list.add(modeItem2);
                }
            }
            // Sorting uses ModeItem's natural ordering, so the selector order comes from that
            // comparison and not from the camera's key order.
            Collections.sort(list);
            for (final ModeItem modeItem3 : list) {
                this.whiteBalanceSelector.addItem(modeItem3);
            }
        }
    }

    /**
     * Pushes Core's position, direction, object scales and rotations, timing, angle and bulls-eye
     * offsets to the guide indicators. It then decides what to do from the capture flag and the
     * device orientation reported by Core.
     */
    static void onSensorUpdate(final DMD_PanoActivity_Capture capture) {
        PanoramaRenderView.updateIndicators(Core.getPosition(), Core.getDirection(), Core.getLeftObjScl(), Core.getLeftObjRot(),
                Core.shootingTime(), Core.getRightObjScl(), Core.getRightObjRot(), Core.getangle(), Core.bullsEyeDX(),
                Core.bullsEyeDY(), Core.bullsEyeDC());
        // Before capture, holding the device vertical enables tap-to-start on the preview, unless
        // the info popup is open. Otherwise tapping is disabled and the user is told to hold the
        // device vertically.
        if (!capture.capturing) {
            if (Core.deviceVertical()) {
                if (!capture.infoShown) {
                    capture.cameraPreview.setOnClickListener(capture.onClickListener);
                }
                capture.pendingInstruction = R.string.instruction_tap_start;
                capture.handler.post(capture.instructionRunnable);
            } else {
                capture.cameraPreview.setOnClickListener(null);
                capture.pendingInstruction = R.string.instruction_hold_vertically;
                capture.handler.post(capture.instructionRunnable);
            }
        } else {
            final boolean interference = Core.CompassInterference();
            // Capture goes on only with no compass interference, with Core not complete, and while
            // the device isn't horizontal, except that fewer than two shots keep it going even
            // when horizontal. Any other case ends the capture.
            if (!interference && !Core.isComplete() && (!Core.deviceHorizontal() || Globals.shotCount < 2)) {
                // photoPending blocks new requests until a callback clears it, so
                // Core.canTakePhoto staying true across several updates still yields one request.
                if (Core.canTakePhoto() && !capture.photoPending) {
                    capture.photoPending = true;
                    // With autofocus, the first photo after startCapture focuses first and later
                    // ones grab a preview frame directly. Without it, Core is told a photo is
                    // taken and ready before the frame arrives in captureCallback.
                    if (Globals.useAutoFocus) {
                        if (capture.focusPending) {
                            capture.focusPending = false;
                            capture.camera.autoFocus(capture.autoFocusCallback);
                        } else {
                            capture.camera.setOneShotPreviewCallback(capture.previewCallback);
                        }
                    } else {
                        Core.takingPhoto();
                        Core.photoReady();
                        capture.camera.setOneShotPreviewCallback(capture.captureCallback);
                    }
                }
                // Instruction priority: hold vertically, then first shot while fewer than two
                // shots exist, then finish left or right from Core's direction (1 or -1). Any
                // other direction value leaves the current text unchanged.
                if (!Core.deviceVertical()) {
                    capture.pendingInstruction = R.string.instruction_hold_vertically;
                    capture.handler.post(capture.instructionRunnable);
                } else if (Globals.shotCount < 2) {
                    capture.pendingInstruction = R.string.instruction_first_shot;
                    capture.handler.post(capture.instructionRunnable);
                } else if (Core.getDirection() == 1) {
                    capture.pendingInstruction = R.string.instruction_finish_left;
                    capture.handler.post(capture.instructionRunnable);
                } else if (Core.getDirection() == -1) {
                    capture.pendingInstruction = R.string.instruction_finish_right;
                    capture.handler.post(capture.instructionRunnable);
                }
            } else {
                // Compass interference is logged and shown as a toast each time this branch runs.
                // The stop itself is posted once, guarded by stopPosted.
                if (interference) {
                    FlurryAgent.logEvent("SHOOTER_COMPASS_INTERFERING");
                    capture.showToast(capture.getString(R.string.compass_interference_msg));
                }
                if (!capture.stopPosted) {
                    capture.stopPosted = true;
                    capture.handler.post(capture.resetRunnable);
                }
            }
        }
    }

    /**
     * Shows free text centered on screen. currentInstruction is left unchanged, so it still holds
     * the last id set through setInstructionText.
     */
    static void showMessage(final DMD_PanoActivity_Capture capture, final String message) {
        final RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(Globals.screenWidth, -2);
        relativeLayoutParams.addRule(14);
        relativeLayoutParams.addRule(15);
        capture.instructionText.setLayoutParams(relativeLayoutParams);
        capture.instructionText.setText(message);
    }

    // Stores the value encrypted with a key bound to this device.
    static void storeEncryptedCode(final DMD_PanoActivity_Capture capture, final String key, final String value) {
        // Encrypts the value followed by the device id with the same device-bound DES key that
        // verifyStoredCode derives, and stores it Base64-encoded under the key.
        final SharedPreferences sharedPreferences = capture.getSharedPreferences(Globals.PREFS_NAME, 0);
        String encoded = null;
        try {
            final TelephonyManager telephonyManager = (TelephonyManager) capture.getSystemService("phone");
            final DESKeySpec keySpec = new DESKeySpec((Core.getPart1() + telephonyManager.getDeviceId() + Core.getPart2()).getBytes("UTF8"));
            final SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
            final byte[] bytes = (value + telephonyManager.getDeviceId()).getBytes("UTF8");
            final Cipher instance = Cipher.getInstance("DES");
            // Cipher mode 1 is ENCRYPT_MODE. Any failure is logged, leaves encoded null and leads
            // to the UnknownError below, so the preference is never written with a partial result.
            instance.init(1, secretKey);
            encoded = Base64.encodeToString(instance.doFinal(bytes), 0);
        }
        catch (Exception ex) {
            Log.e(DMD_PanoActivity_Capture.logTag, (ex.getMessage() != null) ? ex.getMessage() : "null");
        }
        if (encoded == null) {
            throw new UnknownError("Could not save to pref");
        }
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, encoded);
        editor.commit();
    }

    /**
     * Only when the camera supports exposure control does this add the exposure button (once,
     * guarded by its parent) and list every manager entry. The entry with id 0 starts selected.
     */
    private void loadExposureList() {
        if (this.cameraPreview.isExposureAvailable()) {
            if (this.exposureButton.getParent() == null) {
                this.previewLayout.addView(this.exposureButton);
            }
            final List<ModeItem> list = new ArrayList<ModeItem>();
            final List<ManagerEntry> entries = this.exposureManager.getEntries();
            // Setting the id to 0 marks exposure as available. startCapture, resetCapture and
            // onResume then show or hide the exposure button because the id is no longer -1.
            this.selectedExposureId = 0;
            for (int i = 0; i < entries.size(); ++i) {
                final ManagerEntry managerEntry = entries.get(i);
                final ModeItem modeItem = new ModeItem(managerEntry.getId(), managerEntry.getTitle(), managerEntry.getSubtitle(), managerEntry.getIcon(), managerEntry.getLockedIcon());
                modeItem.setKey(managerEntry.getKey());
                if (modeItem.getId() == this.selectedExposureId) {
                    modeItem.setSelected(true);
                }
                list.add(modeItem);
            }
            Collections.sort(list);
            for (final ModeItem modeItem2 : list) {
                this.exposureSelector.addItem(modeItem2);
            }
        }
    }

    /**
     * A null effect key list leaves the effect button off the layout. startCapture, resetCapture
     * and onResume check the button's parent before changing its visibility.
     */
    private void loadEffectList() {
        final List<String> effectKeys = this.cameraPreview.getEffectKeys();
        final List<ModeItem> list = new ArrayList<ModeItem>();
        if (effectKeys != null) {
            if (this.effectButton.getParent() == null) {
                this.previewLayout.addView(this.effectButton);
            }
            for (int i = 0; i < effectKeys.size(); ++i) {
                final String s = effectKeys.get(i);
                final ManagerEntry entry = this.effectManager.getByKey(s);
                if (entry != null) {
                    final ModeItem modeItem = new ModeItem(entry.getId(), entry.getTitle(), entry.getSubtitle(), entry.getIcon(), entry.getLockedIcon());
                    modeItem.setKey(entry.getKey());
                    // The item whose key equals selectedEffectKey is marked selected, which is
                    // "none" unless changed elsewhere.
                    if (modeItem.getKey().equals(this.selectedEffectKey)) {
                        modeItem.setSelected(true);
                    }
                    list.add(modeItem);
                }
            }
            Collections.sort(list);
            for (final ModeItem modeItem2 : list) {
                this.effectSelector.addItem(modeItem2);
            }
        }
    }

    /**
     * Showing the popup removes the tap-to-start listener so a tap can't start a capture behind
     * it. onSensorUpdate restores that listener once infoShown is false again and the device is
     * vertical.
     */
    final void toggleInfo() {
        if (!this.infoShown) {
            this.infoShown = true;
            this.cameraPreview.setOnClickListener(null);
            // Gravity 17 (CENTER) places the popup in the middle of the preview layout.
            this.popupWindow.showAtLocation(this.previewLayout, 17, 0, 0);
            this.infoImage.setOnTouchListener(this.onTouchListener);
            this.infoText.setOnTouchListener(this.onTouchListener);
            return;
        }
        this.infoShown = false;
        this.popupWindow.dismiss();
        this.infoImage.setOnTouchListener(null);
        this.infoText.setOnTouchListener(null);
    }

    /**
     * Returns the screen to its ready state: mode buttons visible again, with exposure and effect
     * shown only if they were set up. It also clears the shot count and angles and asks the shared
     * panorama view to reset.
     */
    final void resetCapture() {
        this.galleryButton.setVisibility(0);
        this.whiteBalanceButton.setVisibility(0);
        if (this.selectedExposureId != -1) {
            this.exposureButton.setVisibility(0);
        }
        if (this.effectButton.getParent() != null) {
            this.effectButton.setVisibility(0);
        }
        // resetCountdown is set to 3 here and cleared by clearResetCountdown. It is not read
        // anywhere in this class.
        this.resetCountdown = 3;
        this.capturing = false;
        Globals.shotCount = 0;
        Globals.shotAngles.clear();
        Globals.resetRequested = true;
        this.panoramaView.reset();
    }

    static void playShutterSound(final DMD_PanoActivity_Capture capture) {
        // Locks on the string literal "audio", an interned constant, so every block synchronizing
        // on that literal shares this monitor.
        synchronized ("audio") {
            try {
                // Stream 5 is the notification stream. A volume of zero means no click. The player
                // is created lazily once and reused, and a null from MediaPlayer.create gives no
                // sound.
                if (((AudioManager) capture.getSystemService("audio")).getStreamVolume(5) != 0) {
                    if (capture.shutterSound == null) {
                        capture.shutterSound = MediaPlayer.create(capture,
                                Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
                    }
                    if (capture.shutterSound != null) {
                        capture.shutterSound.start();
                    }
                }
            } catch (Exception ex) {
                // the shutter sound is optional
            }
        }
    }

    static void clearPhotoPending(final DMD_PanoActivity_Capture capture) {
        capture.photoPending = false;
    }

    // Ends the capture once no photo is pending; with enough shots the panorama is processed.
    static void finishCapture(final DMD_PanoActivity_Capture capture) {
        // A photo still in flight delays the finish: resetRunnable is posted again after 275 ms
        // until photoPending is false.
        if (capture.photoPending) {
            capture.handler.postDelayed(capture.resetRunnable, 275L);
        } else {
            // These unlock conditions repeat the ones startCapture used to lock, so white balance
            // and exposure are unlocked only if they were locked.
            if (capture.selectedWhiteBalanceId == capture.whiteBalanceManager.getCurrent().getId() && capture.cameraPreview != null) {
                capture.cameraPreview.setWhiteBalanceLocked(false);
            }
            if (capture.selectedExposureId != -1 && capture.cameraPreview != null && capture.selectedExposureId == 2) {
                capture.cameraPreview.setExposureLocked(false);
            }
            capture.capturing = false;
            capture.awaitingResult = true;
            capture.getWindow().clearFlags(128);
            // Two or more shots start processing: instructions hidden, preview and sensors
            // stopped, tapping off, guide indicators cleared and redrawn once, background black,
            // spinner shown, and the shared panorama view reset. Fewer shots just reset for
            // another try.
            if (Globals.shotCount >= 2) {
                capture.instructionText.setVisibility(8);
                capture.cameraPreview.stopPreview();
                capture.captureSensorHelper.stop();
                capture.cameraPreview.setOnClickListener(null);
                capture.awaitingResult = false;
                capture.guideView.setRenderMode(0);
                capture.guideView.clearIndicators();
                capture.guideView.requestRender();
                capture.cameraPreview.setBackgroundColor(-16777216);
                // addView fails for a child that already has a parent, so the spinner is detached
                // first if a previous run left it attached.
                if (capture.progressBar.getParent() != null) {
                    capture.previewLayout.removeView(capture.progressBar);
                }
                capture.previewLayout.addView(capture.progressBar);
                Globals.isProcessing = true;
                capture.panoramaView.reset();
            } else {
                capture.resetCapture();
            }
        }
    }

    /**
     * The white flash view is added and animated only if it has no parent. A second call during a
     * running flash therefore does nothing until the view is detached again.
     */
    static void showFlash(final DMD_PanoActivity_Capture capture) {
        if (capture.flashView.getParent() == null) {
            capture.previewLayout.addView(capture.flashView);
            capture.flashView.startAnimation(capture.flashAnimation);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while processing. Otherwise it first closes the info popup, then cancels
        // a running capture, and only then leaves the activity.
        if (!Globals.isProcessing) {
            if (this.infoShown) {
                this.toggleInfo();
            } else if (this.capturing) {
                this.resetCapture();
            } else {
                super.onBackPressed();
                this.finish();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.capturing = false;
        this.dateFormat = new SimpleDateFormat("yyMMdd_HHmmss");
        // Feature 1 (no title) has to be requested before setContentView. Window flag 1024 is
        // FLAG_FULLSCREEN.
        this.requestWindowFeature(1);
        this.getWindow().setFlags(1024, 1024);
        this.display = this.getWindowManager().getDefaultDisplay();
        this.displayMetrics = new DisplayMetrics();
        this.display.getMetrics(this.displayMetrics);
        // Screen size is stored in the display's natural orientation: rotations 0 and 180 keep
        // width and height, while 90 and 270 swap them. Example: 720x1280 gives a screenRatio of
        // 1280/720, about 1.778.
        if (this.display.getRotation() == 0 || this.display.getRotation() == 2) {
            Globals.screenWidth = this.displayMetrics.widthPixels;
            Globals.screenHeight = this.displayMetrics.heightPixels;
        } else {
            Globals.screenWidth = this.displayMetrics.heightPixels;
            Globals.screenHeight = this.displayMetrics.widthPixels;
        }
        Globals.screenRatio = (double) Globals.screenHeight / Globals.screenWidth;
        // The activity is locked to landscape (0) or portrait (1) from Globals.isLandscape.
        if (Globals.isLandscape()) {
            this.setRequestedOrientation(0);
        } else {
            this.setRequestedOrientation(1);
        }
        // Control size is 15.625% of screen width, capped at maxControlSize. Example: width 720
        // gives round(112.5) = 113 before the cap.
        Globals.controlSize = (int)Math.round(Globals.screenWidth * 0.15625);
        if (Globals.controlSize > Globals.maxControlSize) {
            Globals.controlSize = Globals.maxControlSize;
        }
        this.captureSensorHelper = new SensorHelper(this, this.sensorListener);
        this.rootLayout = new RelativeLayout(this);
        final RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(-1, -1);
        this.rootLayout.setLayoutParams(relativeLayoutParams);
        this.previewLayout = new RelativeLayout(this);
        final RelativeLayout.LayoutParams relativeLayoutParams2 = new RelativeLayout.LayoutParams(-1, -1);
        relativeLayoutParams2.addRule(14);
        relativeLayoutParams2.addRule(15);
        this.previewLayout.setLayoutParams(relativeLayoutParams2);
        this.rootLayout.addView(this.previewLayout);
        // this.camera is still null here. onResume supplies the opened camera through setCamera
        // and onPause removes it again.
        this.cameraPreview = new CameraPreview(this, this.camera);
        this.cameraPreview.setZOrderMediaOverlay(true);
        final RelativeLayout.LayoutParams relativeLayoutParams3 = new RelativeLayout.LayoutParams(-1, -1);
        relativeLayoutParams3.addRule(14);
        relativeLayoutParams3.addRule(15);
        this.cameraPreview.setLayoutParams(relativeLayoutParams3);
        this.previewLayout.addView(this.cameraPreview);
        this.guideView = new PanoramaRenderView(this);
        this.guideView.setOrientationData(this.captureSensorHelper.getOrientationData());
        this.guideView.setZOrderOnTop(true);
        // The guide spans the width minus a 6.25% margin on each side. Its height is a fraction of
        // that width, half as tall in landscape. Example: portrait width 720 gives margin 45,
        // width 630 and height round(168.75) = 169.
        final int margin = (int)Math.round(Globals.screenWidth * 0.0625);
        final int guideHeight = (int)Math.round((Globals.isLandscape() ? 0.13392857142857142 : 0.26785714285714285) * (Globals.screenWidth - 2 * margin));
        final int guideWidth = Globals.screenWidth - 2 * margin;
        final RelativeLayout.LayoutParams relativeLayoutParams4 = new RelativeLayout.LayoutParams(guideWidth, guideHeight);
        // The top margin is one twenty-fourth of screen height, truncated. Example: height 1280
        // gives 53.
        relativeLayoutParams4.topMargin = (int)(Globals.screenHeight * 0.041666666666666664);
        relativeLayoutParams4.addRule(10);
        relativeLayoutParams4.addRule(14);
        this.guideView.setLayoutParams(relativeLayoutParams4);
        this.previewLayout.addView(this.guideView);
        this.instructionText = new TextView(this);
        this.instructionText.setTextSize(Globals.instructionTextSize);
        this.instructionText.setGravity(17);
        // Sets the tap-to-start text before the first sensor update, and records its id so later
        // repeats of it are skipped.
        this.setInstructionText(R.string.instruction_tap_start);
        this.previewLayout.addView(this.instructionText);
        this.flashView = new View(this);
        this.flashView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        this.flashView.setBackgroundColor(-1);
        this.whiteBalanceManager = new WhiteBalanceManager(this);
        this.whiteBalanceSelector = new ImageSelector(this);
        this.whiteBalanceSelector.setup();
        this.whiteBalanceButton = new ImageView(this);
        this.whiteBalanceButton.setId(this.whiteBalanceButtonId);
        final RelativeLayout.LayoutParams relativeLayoutParams5 = new RelativeLayout.LayoutParams(-2, -2);
        relativeLayoutParams5.addRule(12);
        relativeLayoutParams5.addRule(9);
        relativeLayoutParams5.leftMargin = 20;
        relativeLayoutParams5.bottomMargin = 20;
        this.whiteBalanceButton.setImageDrawable(this.getResources().getDrawable(R.drawable.wb_auto2));
        this.whiteBalanceButton.setLayoutParams(relativeLayoutParams5);
        this.previewLayout.addView(this.whiteBalanceButton);
        this.whiteBalanceSelector.setOnItemSelectedListener(new WbSelectListener(this));
        this.whiteBalanceButton.setOnTouchListener(new WbTouchListener(this));
        this.exposureManager = new ExposureManager(this);
        this.exposureSelector = new ImageSelector(this);
        this.exposureSelector.setup();
        this.exposureButton = new ImageView(this);
        this.exposureButton.setId(this.exposureButtonId);
        final RelativeLayout.LayoutParams relativeLayoutParams6 = new RelativeLayout.LayoutParams(-2, -2);
        // Rules 5 and 2 (ALIGN_LEFT and ABOVE) stack the exposure button over the white balance
        // button. It is added to the layout only later, by loadExposureList.
        relativeLayoutParams6.addRule(5, this.whiteBalanceButton.getId());
        relativeLayoutParams6.addRule(2, this.whiteBalanceButton.getId());
        relativeLayoutParams6.bottomMargin = 10;
        this.exposureButton.setImageDrawable(this.getResources().getDrawable(R.drawable.exp_icon));
        this.exposureButton.setLayoutParams(relativeLayoutParams6);
        this.exposureSelector.setOnItemSelectedListener(new ExpoSelectListener(this));
        this.exposureButton.setOnTouchListener(new ExpoTouchListener(this));
        this.galleryButton = new ImageView(this);
        this.galleryButton.setId(this.galleryButtonId);
        final RelativeLayout.LayoutParams relativeLayoutParams7 = new RelativeLayout.LayoutParams(-2, -2);
        relativeLayoutParams7.addRule(12);
        relativeLayoutParams7.addRule(11);
        relativeLayoutParams7.rightMargin = 20;
        relativeLayoutParams7.bottomMargin = 20;
        this.galleryButton.setImageDrawable(this.getResources().getDrawable(R.drawable.gallery));
        this.galleryButton.setLayoutParams(relativeLayoutParams7);
        this.previewLayout.addView(this.galleryButton);
        this.galleryButton.setOnTouchListener(new GalleryTouchListener(this));
        this.effectManager = new EffectManager(this);
        this.effectSelector = new ImageSelector(this);
        this.effectSelector.enableAlternateStyle();
        this.effectSelector.setup();
        this.effectButton = new ImageView(this);
        this.effectButton.setId(this.effectButtonId);
        this.effectButton.setImageDrawable(this.getResources().getDrawable(R.drawable.color_effect));
        final RelativeLayout.LayoutParams relativeLayoutParams8 = new RelativeLayout.LayoutParams(-2, -2);
        // The effect button is stacked the same way over the gallery button. loadEffectList adds
        // it to the layout only if the camera reports effects.
        relativeLayoutParams8.addRule(5, this.galleryButton.getId());
        relativeLayoutParams8.addRule(2, this.galleryButton.getId());
        relativeLayoutParams8.bottomMargin = 10;
        this.effectButton.setLayoutParams(relativeLayoutParams8);
        this.effectSelector.setOnItemSelectedListener(new EffectSelectListener(this));
        this.effectButton.setOnTouchListener(new EffectTouchListener(this));
        this.snapshotView = new SnapshotImageView(this);
        this.snapshotView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        this.snapshotView.setScaleType(ImageView.ScaleType.FIT_XY);
        this.snapshotBitmap = null;
        this.snapshotShrinkAnimation = new AnimationSet(true);
        this.snapshotShrinkAnimation.setInterpolator(new AccelerateInterpolator());
        // The snapshot fades from 65% opacity to zero over 400 ms and keeps its final state (fill
        // after).
        this.snapshotFadeAnimation = new AlphaAnimation(0.65f, 0.0f);
        this.snapshotFadeAnimation.setDuration(400L);
        this.snapshotFadeAnimation.setStartOffset(0L);
        this.snapshotFadeAnimation.setRepeatCount(0);
        this.snapshotFadeAnimation.setFillAfter(true);
        this.snapshotFadeAnimation.setAnimationListener(new FadeAnimationListener(this));
        // Type 2 is RELATIVE_TO_PARENT, so the snapshot slides by one full parent width and height
        // over 550 ms. At the same time the scale shrinks it to 1% around its own bottom-right
        // corner (type 1, pivot 1.0,1.0).
        final TranslateAnimation translateAnimation = new TranslateAnimation(2, 0.0f, 2, 1.0f, 2, 0.0f, 2, 1.0f);
        translateAnimation.setInterpolator(new AccelerateInterpolator());
        translateAnimation.setDuration(550L);
        translateAnimation.setStartOffset(0L);
        translateAnimation.setFillAfter(true);
        translateAnimation.setRepeatCount(0);
        translateAnimation.setAnimationListener(new SlideAnimationListener(this));
        final ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.01f, 1.0f, 0.01f, 1, 1.0f, 1, 1.0f);
        scaleAnimation.setInterpolator(new AccelerateInterpolator());
        scaleAnimation.setDuration(550L);
        scaleAnimation.setStartOffset(0L);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setRepeatCount(0);
        this.snapshotShrinkAnimation.addAnimation(translateAnimation);
        this.snapshotShrinkAnimation.addAnimation(scaleAnimation);
        // The capture flash uses the same fade as the snapshot, from 0.65 to 0 in 400 ms, but
        // without fill after. Its listener receives the end.
        this.flashAnimation = new AlphaAnimation(0.65f, 0.0f);
        this.flashAnimation.setDuration(400L);
        this.flashAnimation.setStartOffset(0L);
        this.flashAnimation.setAnimationListener(new FadeOutAnimationListener(this));
        this.handler = new Handler();
        if (Globals.shotAngles == null) {
            Globals.shotAngles = new ArrayList<>();
        }
        // The panorama view is shared through Globals across activity instances. A new one is
        // created, sized 1x1 pixel at the bottom right, and initialized only when none exists.
        // resume runs on every onCreate.
        this.panoramaView = Globals.getPanoramaView();
        if (this.panoramaView == null) {
            this.panoramaView = new PanoramaGlView(this, this.panoramaListener);
            Globals.setPanoramaView(this.panoramaView);
            final RelativeLayout.LayoutParams relativeLayoutParams9 = new RelativeLayout.LayoutParams(1, 1);
            relativeLayoutParams9.addRule(12);
            relativeLayoutParams9.addRule(11);
            this.panoramaView.setLayoutParams(relativeLayoutParams9);
            this.panoramaView.initialize();
        }
        this.panoramaView.resume();
        this.progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        final RelativeLayout.LayoutParams relativeLayoutParams10 = new RelativeLayout.LayoutParams(-2, -2);
        relativeLayoutParams10.addRule(14);
        relativeLayoutParams10.addRule(15);
        this.progressBar.setLayoutParams(relativeLayoutParams10);
        if (this.panoramaView.getParent() == null) {
            this.rootLayout.addView(this.panoramaView);
        }
        // Popup size: in portrait the text frame is screen width by 0.937 of it. In landscape it
        // is derived from screen height and capped at 636 wide, or 595 tall when the height
        // exceeds 636. Example: landscape height 720 gives 636 by 595.
        double popupWidth = Globals.screenWidth;
        double popupHeight = 0.937 * popupWidth;
        if (Globals.isLandscape()) {
            final double screenHeight = Globals.screenHeight;
            final double scaledWidth = screenHeight / 0.937;
            popupWidth = scaledWidth > 636.0 ? 636.0 : scaledWidth;
            popupHeight = screenHeight > 636.0 ? 595.0 : screenHeight;
        }
        final View inflate = ((LayoutInflater)this.getSystemService("layout_inflater")).inflate(R.layout.info, null, false);
        if (Globals.isLandscape()) {
            this.popupWindow = new PopupWindow(inflate, (int)popupWidth, (int)popupHeight);
        }
        else {
            this.popupWindow = new PopupWindow(inflate, Globals.screenWidth, Globals.screenHeight);
        }
        this.popupWindow.setAnimationStyle(R.style.Animations_showhide);
        this.popupWindow.setTouchable(true);
        this.infoImage = (ImageView)this.popupWindow.getContentView().findViewById(R.id.imageViewInfo);
        this.infoText = (TextView)this.popupWindow.getContentView().findViewById(R.id.textViewInfo);
        this.infoText.setGravity(17);
        this.infoText.setTextColor(this.getResources().getColor(R.color.color_textviewinfo));
        this.infoText.setText(R.string.check_faq);
        final TextView textView = new TextView(this);
        textView.setTextColor(-16777216);
        textView.setGravity(51);
        textView.setText(R.string.info_step1);
        textView.setTextSize(16.0f);
        // Each step text is 56.6% by 25.2% of the frame, inset 17.3% from the left and
        // bottom-aligned to the info image (rule 8). Bottom margins of 72.3%, 42.1% and 12.7%
        // stack the three steps. Example: width 720 gives 408 wide with a 125 left inset.
        final RelativeLayout.LayoutParams relativeLayoutParams11 = new RelativeLayout.LayoutParams((int)Math.round(0.566 * popupWidth), (int)Math.round(0.252 * popupHeight));
        relativeLayoutParams11.leftMargin = (int)Math.round(0.173 * popupWidth);
        relativeLayoutParams11.bottomMargin = (int)Math.round(0.723 * popupHeight);
        relativeLayoutParams11.addRule(8, this.infoImage.getId());
        textView.setLayoutParams(relativeLayoutParams11);
        final TextView textView2 = new TextView(this);
        textView2.setTextColor(-16777216);
        textView2.setGravity(51);
        textView2.setText(R.string.info_step2);
        textView2.setTextSize(16.0f);
        final RelativeLayout.LayoutParams relativeLayoutParams12 = new RelativeLayout.LayoutParams((int)Math.round(0.566 * popupWidth), (int)Math.round(0.252 * popupHeight));
        relativeLayoutParams12.leftMargin = (int)Math.round(0.173 * popupWidth);
        relativeLayoutParams12.bottomMargin = (int)Math.round(0.421 * popupHeight);
        relativeLayoutParams12.addRule(8, this.infoImage.getId());
        textView2.setLayoutParams(relativeLayoutParams12);
        final TextView textView3 = new TextView(this);
        textView3.setTextColor(-16777216);
        textView3.setGravity(51);
        textView3.setText(R.string.info_step3);
        textView3.setTextSize(16.0f);
        final RelativeLayout.LayoutParams relativeLayoutParams13 = new RelativeLayout.LayoutParams((int)Math.round(0.566 * popupWidth), (int)Math.round(0.252 * popupHeight));
        relativeLayoutParams13.leftMargin = (int)Math.round(popupWidth * 0.173);
        relativeLayoutParams13.bottomMargin = (int)Math.round(popupHeight * 0.127);
        relativeLayoutParams13.addRule(8, this.infoImage.getId());
        textView3.setLayoutParams(relativeLayoutParams13);
        ((RelativeLayout)this.popupWindow.getContentView().findViewById(R.id.relativeLayoutInfoRoot)).addView(textView);
        ((RelativeLayout)this.popupWindow.getContentView().findViewById(R.id.relativeLayoutInfoRoot)).addView(textView2);
        ((RelativeLayout)this.popupWindow.getContentView().findViewById(R.id.relativeLayoutInfoRoot)).addView(textView3);
        // Flag 1 is BIND_AUTO_CREATE. The billing connection stays bound until onDestroy unbinds
        // it.
        this.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND"), this.billingConnection, 1);
        this.setContentView(this.rootLayout);
        // More than one camera switches on high quality, secondary mode and fast stitching in
        // Globals. API level 8 or lower turns autofocus and focus support off.
        if (Globals.getCameraCount() > 1) {
            Globals.highQuality = true;
            Globals.isSecondaryMode = true;
            Globals.fastStitching = true;
        }
        if (Build.VERSION.SDK_INT <= 8) {
            Globals.useAutoFocus = false;
            Globals.supportsFocus = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        return this.inflateMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // After unbinding billing, the activity ends its own process, so static Globals state,
        // including the shared panorama view, doesn't outlast it.
        super.onDestroy();
        if (this.billingConnection != null) {
            this.unbindService(this.billingConnection);
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public boolean onMenuItemSelected(final int n, final MenuItem menuItem) {
        if (menuItem != null) {
            // Every handled item still returns the superclass result after its action. The
            // gallery, info, contact and rate entries are the only ones given extra behavior.
            switch (menuItem.getItemId()) {
                default: {
                    return super.onMenuItemSelected(n, menuItem);
                }
                case R.id.menu_capture_gallery: {
                    this.openGallery();
                    return super.onMenuItemSelected(n, menuItem);
                }
                case R.id.menu_capture_info: {
                    this.toggleInfo();
                    return super.onMenuItemSelected(n, menuItem);
                }
                case R.id.menu_capture_contact_us: {
                    final Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse("http://www.appmaker.example/contact/"));
                    this.startActivity(intent);
                    return super.onMenuItemSelected(n, menuItem);
                }
                case R.id.menu_capture_rate_us: {
                    // Opens the store listing for this app's own package name through a market
                    // URI.
                    final Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + this.getPackageName()));
                    this.startActivity(intent2);
                    return super.onMenuItemSelected(n, menuItem);
                }
            }
        }
        return super.onMenuItemSelected(n, menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Restores the brightness the window had before setScreenBrightness first ran, then stops
        // sensors and pauses the guide.
        this.setScreenBrightness(this.originalBrightness);
        this.captureSensorHelper.stop();
        this.guideView.onPause();
        // A running capture is always reset on pause. Outside a capture, processing that isn't in
        // secondary mode is abandoned and its spinner removed.
        if (!this.capturing) {
            if (Globals.isProcessing && !Globals.isSecondaryMode) {
                Globals.isProcessing = false;
                this.resetCapture();
                if (this.progressBar.getParent() != null) {
                    this.previewLayout.removeView(this.progressBar);
                }
            }
        } else {
            this.resetCapture();
        }
        // The camera is released and cleared on every pause so onResume reopens it. The preview
        // loses its camera reference first.
        if (this.camera != null) {
            this.cameraPreview.stopPreview();
            this.camera.lock();
            this.camera.release();
            this.cameraPreview.setCamera(null);
            this.camera = null;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            menu.clear();
        }
        return this.inflateMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the screen ratio is flagged, only the warning dialog is shown and the method
        // returns without opening the camera or starting sensors.
        if (this.screenRatioError) {
            FlurryAgent.onError("ScreenRatioError", "Ratio:" + Globals.screenRatio, "NotSupportedScreenRatio");
            this.alertDialog = new AlertDialog.Builder(this).create();
            this.alertDialog.setTitle(this.getString(R.string.warning));
            this.alertDialog.setMessage(this.getString(R.string.screen_error_msg));
            this.alertDialog.setButton(this.getString(R.string.ok), new OkClickListener(this));
            this.alertDialog.show();
            this.alertDialog.setOnDismissListener(new DialogDismissListener(this));
            return;
        }
        if (this.camera == null) {
            boolean opened = false;
            try {
                // Camera.open returns null when there is no back-facing camera. That case is
                // turned into an exception so it reaches the same error dialog as a failed open.
                this.camera = Camera.open();
                if (this.camera == null) {
                    throw new IllegalStateException();
                }
                opened = true;
            }
            catch (Exception ex) {
                this.alertDialog = new AlertDialog.Builder(this).create();
                this.alertDialog.setTitle(this.getString(R.string.warning));
                this.alertDialog.setMessage(this.getString(R.string.camera_error_msg));
                this.alertDialog.setButton(this.getString(R.string.ok), new CameraErrorOkListener(this));
                this.alertDialog.show();
                this.alertDialog.setOnDismissListener(new CameraErrorDismissListener(this));
            }
            if (opened) {
                this.galleryButton.setVisibility(0);
                this.whiteBalanceButton.setVisibility(0);
                if (this.selectedExposureId != -1) {
                    this.exposureButton.setVisibility(0);
                }
                if (this.effectButton.getParent() != null) {
                    this.effectButton.setVisibility(0);
                }
                // On success, the hidden buttons come back, the black background left by
                // processing is made transparent, and the preview starts before its sizes and
                // formats are read.
                this.cameraPreview.setBackgroundColor(0);
                this.cameraPreview.setCamera(this.camera);
                this.cameraPreview.startPreview();
                this.cameraPreview.surfaceChanged(null, 0, 0, 0);
                this.previewWidth = this.camera.getParameters().getPreviewSize().width;
                this.previewHeight = this.camera.getParameters().getPreviewSize().height;
                this.pictureWidth = this.camera.getParameters().getPictureSize().width;
                this.pictureHeight = this.camera.getParameters().getPictureSize().height;
                this.previewFormat = this.camera.getParameters().getPreviewFormat();
                this.pictureFormat = this.camera.getParameters().getPictureFormat();
                Globals.pictureWidthPx = this.camera.getParameters().getPictureSize().width;
                Globals.pictureHeightPx = this.camera.getParameters().getPictureSize().height;
                // The preview ratio is long side over short side in the screen's orientation, the
                // same form as screenRatio, which makes the two comparable.
                double previewRatio;
                if (Globals.isLandscape()) {
                    previewRatio = this.previewHeight / (double)this.previewWidth;
                } else {
                    previewRatio = this.previewWidth / (double)this.previewHeight;
                }
                int layoutWidth = Globals.screenWidth;
                int layoutHeight = Globals.screenHeight;
                // The preview layout is fitted to the camera aspect: a ratio below the screen's
                // keeps full width, one above it keeps full height, and an equal ratio keeps full
                // screen. Example: portrait 640x480 on 720x1280 gives 720 by (int)(1.333*720) =
                // 960.
                if (previewRatio < Globals.screenRatio) {
                    layoutWidth = Globals.screenWidth;
                    layoutHeight = (int)(previewRatio * layoutWidth);
                } else if (previewRatio > Globals.screenRatio) {
                    layoutHeight = Globals.screenHeight;
                    layoutWidth = (int)(1.0 / previewRatio * layoutHeight);
                }
                final RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
                relativeLayoutParams.addRule(14);
                relativeLayoutParams.addRule(15);
                this.previewLayout.setLayoutParams(relativeLayoutParams);
                if (this.firstResume) {
                    // Field of view is chosen from the preview's light level: 0 to 2.5 gives 42,
                    // above 2.5 up to 6 gives 35, and above 6 gives 30. A negative level leaves it
                    // unchanged.
                    final float lightLevel = this.cameraPreview.getLightLevel();
                    if (lightLevel >= 0.0f && lightLevel <= 2.5) {
                        Globals.fieldOfView = 42.0;
                    } else if (lightLevel > 2.5 && lightLevel <= 6.0f) {
                        Globals.fieldOfView = 35.0;
                    } else if (lightLevel > 6.0f) {
                        Globals.fieldOfView = 30.0;
                    }
                    // CaptureHelper is constructed and not kept. The mode lists are loaded once
                    // here, after the camera is set, because they read its supported keys.
                    new CaptureHelper(this);
                    this.loadWhiteBalanceList();
                    this.loadExposureList();
                    this.loadEffectList();
                }
                if (Globals.useAutoFocus && this.previewPixels == null) {
                    // The buffer is allocated once and reused across resumes. Example: a 640x480
                    // preview needs 307,200 ints.
                    this.previewPixels = new int[this.previewWidth * this.previewHeight];
                }
            }
        }
        this.setScreenBrightness(Globals.targetBrightness);
        // If the shared panorama view sits under a parent other than rootLayout, it is moved back
        // here as a 1x1 view. It then gets this activity's listener, is initialized and resumed,
        // and is added to rootLayout.
        if (this.panoramaView != null && this.panoramaView.getParent() != null) {
            final RelativeLayout parent = (RelativeLayout)this.panoramaView.getParent();
            if (!this.rootLayout.equals(parent)) {
                parent.removeView(this.panoramaView);
                this.panoramaView.setPanoramaListener(this.panoramaListener);
                final RelativeLayout.LayoutParams relativeLayoutParams2 = new RelativeLayout.LayoutParams(1, 1);
                relativeLayoutParams2.addRule(12);
                relativeLayoutParams2.addRule(11);
                this.panoramaView.setLayoutParams(relativeLayoutParams2);
                this.panoramaView.initialize();
                this.panoramaView.resume();
                this.rootLayout.addView(this.panoramaView);
            }
        }
        if (this.firstResume) {
            this.panoramaView.show();
        }
        this.firstResume = false;
        // Sensors restart on every resume and keep driving instruction updates. The guide is
        // rendered continuously (mode 1) until finishCapture switches it back to mode 0.
        this.captureSensorHelper.start();
        this.instructionText.setVisibility(0);
        this.guideView.setRenderMode(1);
        this.guideView.onResume();
    }
}
