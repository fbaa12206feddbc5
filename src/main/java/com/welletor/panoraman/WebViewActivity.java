/*
 * Full-screen activity that hosts a panorama viewer for one item, identified by tag_uid. onCreate
 * copies the bundled viewer assets into a cache folder, creates a per-item cache folder, builds
 * the viewer view and sets up an orientation listener. The viewer reports back through a listener,
 * and its onClose is what finishes the activity, so the back and up paths call viewer.close rather
 * than finish. The lifecycle callbacks pause and resume the viewer, re-read the cardboard
 * preference and manage a timer that hides the toolbar three seconds after it is shown.
 */
package com.welletor.panoraman;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welletor.panorama.R;

import java.io.File;

import app.nearme.AppSettings;
import viewer.PanoramaViewer;
import viewer.ViewerListener;

public class WebViewActivity extends AppCompatActivity {
    private RelativeLayout rootLayout;
    private Display display;
    private DisplayMetrics displayMetrics;
    private View contentView;
    private PanoramaViewer viewer;
    private String tagUid;
    private Handler handler;
    private ActionBar actionBar;
    private boolean cardboard = false;
    private OrientationEventListener orientationListener;
    private boolean closePortrait = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("rmh","webviewactivity");
        // Window features must be requested before setContentView, which is why these calls come
        // first; the overlay feature lets the toolbar sit on top of the viewer.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        // When the activity is recreated, the saved state is used instead of the intent; the
        // intent path needs extras to be present, because getExtras is dereferenced directly.
        if (savedInstanceState != null) {
            AppSettings.isTablet = savedInstanceState.getBoolean("is_tablet");
            closePortrait = savedInstanceState.getBoolean("close_portrait");
            tagUid = savedInstanceState.getString("tag_uid");
        } else {
            closePortrait = getIntent().getExtras().getBoolean("close_portrait");
            tagUid = getIntent().getExtras().getString("tag_uid");
        }
        // Files go under the external cache directory when it is available, and otherwise under a
        // .temp folder in the app's storage directory.
        String root = AppSettings.getStorageDir(this) + "/.temp/";
        if (getExternalCacheDir() != null)
            root = getExternalCacheDir().getPath();

        String r = root + "/viewer_assets";


        File rf = new File(r);
        if (!rf.exists())
            rf.mkdirs();


        Log.e("rmh","r: "+r);

        AssetManager assetManager = getAssets();

        // Each asset is copied only when its file is missing, so the copies persist across
        // launches; a failed copy is silently skipped.
        if (!new File(r + "/" + "numbers_dg.jpg").exists()) {
            try {
                AppSettings.copyStream(r + "/" + "numbers_dg.jpg", assetManager.open("numbers_dg.jpg"));

            } catch (Exception e) {
            }
        }
        if (!new File(r + "/" + "numbers_lg.jpg").exists()) {
            try {
                AppSettings.copyStream(r + "/" + "numbers_lg.jpg", assetManager.open("numbers_lg.jpg"));

            } catch (Exception e) {
            }
        }
        if (!new File(r + "/" + "gyrooff.jpg").exists()) {
            try {
                AppSettings.copyStream(r + "/" + "gyrooff.jpg", assetManager.open("gyrooff.jpg"));

            } catch (Exception e) {
            }
        }
        if (!new File(r + "/" + "gyroon.jpg").exists()) {
            try {
                AppSettings.copyStream(r + "/" + "gyroon.jpg", assetManager.open("gyroon.jpg"));

            } catch (Exception e) {
            }
        }
        if (!new File(r + "/" + "cb.raw").exists()) {
            try {
                AppSettings.copyStream(r + "/" + "cb.raw", assetManager.open("cb.raw"));

            } catch (Exception e) {
            }
        }
        if (!new File(r + "/" + "compass-dg.raw").exists()) {
            try {
                AppSettings.copyStream(r + "/" + "compass-dg.raw", assetManager.open("compass-dg.raw"));

            } catch (Exception e) {
            }
        }
        // The viewer receives the shared cache root s, and the per-uid subfolder beneath it is
        // created here in advance.
        String s = root + "/viewer_cache";

        String uidCache = s + "/" + tagUid;

        File sf = new File(uidCache);
        if (!sf.exists())
            sf.mkdirs();

        Log.e("rmh","s: "+uidCache);

        rootLayout = (RelativeLayout) findViewById(R.id.relativeLayoutWebViewerRoot);

        handler = new Handler();
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar13);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);

        actionBar.setDisplayHomeAsUpEnabled(true);
        display = getWindowManager().getDefaultDisplay();
        displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        viewer = new PanoramaViewer();
        // The arguments are the asset folder, the cache root, the item id, a zero and the current
        // display rotation.
        contentView = viewer.createView(this, listener, r, s, tagUid, 0, getWindowManager().getDefaultDisplay().getRotation());

        rootLayout.addView(contentView);

        // Created here but enabled only in onResume and disabled in onPause, so no sensor events
        // arrive while the activity is paused.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {

            @Override
            public void onOrientationChanged(int iAngle) {
                // work out if we're landscape or portrait
                if (iAngle != OrientationEventListener.ORIENTATION_UNKNOWN && (iAngle >= 338 || iAngle <= 22)) {
                    // Portrait
                    if (!AppSettings.isTablet && closePortrait) {
                        viewer.close();
                    }
                }
                // Tablets map angles from 135 to 225 to 2 and angles within 45 of 0 to 0; phones
                // map 240–300 to 1 and 60–120 to 3. Angles outside these bands leave the last
                // orientation unchanged.
                if (AppSettings.isTablet) {
                    if (iAngle >= 135 && iAngle <= 225) {
                        viewer.setDeviceOrientation(2);
                    } else if (iAngle <= 45 || iAngle >= 315) {
                        viewer.setDeviceOrientation(0);
                    }
                } else {
                    if (iAngle >= 240 && iAngle <= 300) {
                        viewer.setDeviceOrientation(1);
                    } else if (iAngle >= 60 && iAngle <= 120) {
                        viewer.setDeviceOrientation(3);
                    }
                }
            }
        };
    }

    /**
     * This field is initialised before onCreate runs, and its callbacks use handler and actionBar,
     * which onCreate sets up.
     */
    private ViewerListener listener = new ViewerListener() {

        @Override
        public void onClose() {
            finish();
        }

        @Override
        public void onTap() {
            // show or hide the title bar on tap / click
            handler.removeCallbacks(hideRunnable);
            if (actionBar.isShowing())
                handler.post(hideRunnable);
            else {
                handler.post(showRunnable);
                handler.postDelayed(hideRunnable, 3000);
            }
        }

        @Override
        public void onPanoramaType(int panoType) {
        }

        @Override
        public void onKeepScreenOn(boolean b) {
            // In cardboard mode the screen is kept on regardless, so the viewer's requests are
            // ignored.
            if (cardboard)
                return;
            if (b) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        @Override
        public void onViewerReady() {
            // Applies the cardboard flag, which readCardboardSetting loads in onResume, once the
            // viewer is ready to accept it.
            viewer.setCardboardMode(cardboard);
            if (cardboard)
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        public void onPageFinished() {
        }
    };


    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            actionBar.hide();
        }
    };

    private Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            actionBar.show();
        }
    };

    private void readCardboardSetting() {
        // Mode 0 is private mode.
        SharedPreferences sp = this.getSharedPreferences("DMDPref", 0);
        cardboard = sp.getBoolean("CardBoard", false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back turns off portrait closing and asks the viewer to close; the activity only ends
        // when the viewer calls onClose, because super.onBackPressed is not called.
        closePortrait = false;
        viewer.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home) {
            // The up button also goes through viewer.close, so the activity finishes through
            // onClose.
            viewer.close();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        // The toolbar is shown and its hide timer cancelled, so the bar is visible when the
        // activity returns until onResume schedules a new hide.
        super.onPause();
        viewer.pause();
        handler.removeCallbacks(hideRunnable);
        handler.post(showRunnable);
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preference is re-read on every resume, so a change made while the activity was away
        // takes effect when the user returns.
        readCardboardSetting();
        viewer.setCardboardMode(cardboard);
        viewer.resume();
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 3000);
        if (orientationListener != null) {
            orientationListener.enable();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves what onCreate restores in place of the intent extras; is_tablet is written back
        // into the shared AppSettings on restore.
        savedInstanceState.putString("tag_uid", tagUid);
        savedInstanceState.putBoolean("close_portrait", closePortrait);
        savedInstanceState.putBoolean("is_tablet", AppSettings.isTablet);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getPackageName().equals("com.welletor.panoramaa")) {
        } else if (getPackageName().equals("com.welletor.bemobi")) {
        } else if (getPackageName().equals("com.welletor.panoraman")) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
