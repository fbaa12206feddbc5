/*
 * Runs a panorama viewer that is shrunk to one pixel so that it can export an image while the user
 * sees only a "Preparing..." text. onCreate copies the viewer's bundled assets into a cache folder
 * (only those not already there), empties and recreates the export folder, ensures the cache
 * folder exists, and then embeds the viewer. The viewer's callbacks decide the outcome.
 * onViewerReady either closes at once or starts an export, and onExportFinished sets RESULT_OK.
 * Each outcome closes the viewer, and onViewerClosed then finishes the activity.
 */
package com.welletor.panoraman;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.nearme.AppSettings;
import com.welletor.panorama.R;
import pano.video.PanoramaViewer;
import pano.video.ViewerCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GenerateLinkedActivity extends AppCompatActivity {
	private String imagePath;
	private String dataPath;
	private String cachePath;
	private PanoramaViewer viewer;
	private LinearLayout exportContainer;

	/**
	 * The viewer calls these methods; only the ready, export-finished and closed callbacks do any
	 * work, and the rest are left empty on purpose.
	 */
	private ViewerCallback exportListener = new ViewerCallback() {
		@Override
		public void onFullScreenRequested() {
		}

		@Override
		public void onLoadingStarted() {
		}

		@Override
		public void onLoadingFinished(boolean loaded) {
		}

		@Override
		public void onExportFinished() {
			setResult(RESULT_OK);
			viewer.close();
		}

		@Override
		public void onViewerReady(boolean layer0Empty) {
			// Layer 0 empty and type 's' returns result 1 with no export. Any other type exports
			// to dataPath, and onExportFinished then closes. Layer 0 not empty cancels.
			if (layer0Empty) {
				if (viewer.getProjectionType() == 's') {
					setResult(1, new Intent());
					viewer.close();
				} else {
					viewer.exportToDirectory(dataPath);
				}
			} else {
				setResult(RESULT_CANCELED);
				viewer.close();
			}
		}

		@Override
		public void onTypeChanged(char type) {
		}

		@Override
		public void onViewerClosed() {
			// Every close path ends here, with the result set before the close.
			// finish is posted to the UI thread because this callback comes from the viewer.
			runOnUiThread(new Runnable() {
				public void run() {
					finish();
				}
			});
		}
	};

	/**
	 * Copies the stream in 1024-byte chunks until read returns 0 or -1, closes both streams and
	 * returns the new file. On an IOException it logs, closes both streams while ignoring further
	 * errors, deletes the partial file and returns null, so the caller never gets a half-written
	 * file.
	 */
	private File copyStreamToFile(String filePath, InputStream IS) {
		File FL = new File(filePath);
		OutputStream OPS = null;
		try {
			OPS = new FileOutputStream(FL);

			byte[] buffer = new byte[1024];

			int len;
			while ((len = IS.read(buffer)) > 0) {
				OPS.write(buffer, 0, len);
			}

			OPS.close();
			IS.close();

			return FL;
		} catch (IOException e) {
			Log.e("rmh", "copy failed: " + filePath, e);
			try {
				if (OPS != null)
					OPS.close();
			} catch (IOException e2) {
			}
			try {
				IS.close();
			} catch (IOException e2) {
			}
			FL.delete();
		}
		return null;
	}

	/**
	 * Goes depth-first so that each directory is emptied before its own delete, since File.delete
	 * does not remove a non-empty directory; a plain file skips the loop and is deleted directly.
	 */
	private void deleteRecursively(File path) {
		if (path != null && path.isDirectory()) {
			for (File child : path.listFiles()) {
				deleteRecursively(child);
			}
		}

		if (path != null)
			path.delete();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// These window settings are applied before super.onCreate, and touches outside the window
		// do not dismiss it, so the export cannot be cut short that way.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setFinishOnTouchOutside(false);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.export);

		// GET IMAGE PATH
		imagePath = getIntent().getExtras().getString("extra_image_path");
		// The image, export and cache paths all come from the launching intent's extras.
		dataPath = getIntent().getExtras().getString("extra_data_path");
		cachePath = getIntent().getExtras().getString("extra_cache_path");

		// ADD VIEWER
		exportContainer = (LinearLayout) findViewById(R.id.linearLayoutExport);

		((TextView) findViewById(R.id.textViewExportLayout))
				.setText("Preparing...");

		// Uses the external cache dir when it exists and the app storage dir plus "/.temp"
		// otherwise; "/viewer_assets" is then appended to either, so an external cache "/x/cache"
		// gives "/x/cache/viewer_assets".
		String d = AppSettings.getStorageDir(this) + "/.temp";
		if (getExternalCacheDir() != null)
			d = getExternalCacheDir().getPath();

		d = d + "/viewer_assets";

		File dd = new File(d);

		Log.e("rmh", "d: " + d);

		if (!dd.exists())
			dd.mkdirs();

		AssetManager assetManager = this.getAssets();
		// Each asset is copied only when absent, so later launches reuse the copies; any failure
		// is swallowed and the viewer starts without that file.
		if (!(new File(d + "/" + "numbers_dg.jpg").exists())) {
			try {
				copyStreamToFile(d + "/" + "numbers_dg.jpg",
						assetManager.open("numbers_dg.jpg"));
			} catch (Exception e) {
			}
		}

		if (!(new File(d + "/" + "numbers_lg.jpg").exists())) {
			try {
				copyStreamToFile(d + "/" + "numbers_lg.jpg",
						assetManager.open("numbers_lg.jpg"));
			} catch (Exception e) {
			}
		}

		if (!(new File(d + "/" + "gyrooff.jpg").exists())) {
			try {
				copyStreamToFile(d + "/" + "gyrooff.jpg",
						assetManager.open("gyrooff.jpg"));
			} catch (Exception e) {
			}
		}

		if (!(new File(d + "/" + "gyroon.jpg").exists())) {
			try {
				copyStreamToFile(d + "/" + "gyroon.jpg",
						assetManager.open("gyroon.jpg"));
			} catch (Exception e) {
			}
		}

		// The two raw assets are written with AppSettings.copyStream instead of the local helper,
		// under the same copy-if-absent rule.
		if (!(new File(d + "/" + "cb.raw").exists())) {
			try {
				AppSettings.copyStream(d + "/cb.raw",
						assetManager.open("cb.raw"));
			} catch (Exception e) {
			}
		}
		if (!(new File(d + "/" + "compass-dg.raw").exists())) {
			try {
				AppSettings.copyStream(d + "/compass-dg.raw",
						assetManager.open("compass-dg.raw"));
			} catch (Exception e) {
			}
		}

		// The export folder is wiped and recreated so the viewer exports into an empty directory
		// and no files from an earlier run remain.
		File file = new File(dataPath);
		if (file.exists()) {
			try {
				deleteRecursively(file);
			} catch (Exception e) {
			}
		}
		file.mkdirs();
		Log.e("rmh", "e: " + dataPath);

		// Unlike the export folder, the cache folder is only created if missing and its contents
		// are kept.
		File file2 = new File(cachePath);
		if (!file2.exists())
			file2.mkdirs();

		Log.e("rmh", "f: " + cachePath);

		viewer = new PanoramaViewer();
		View viewerView = viewer.createView(this, exportListener, imagePath, d,
				cachePath, false);

		// HIDE
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(1, 1);
		// A 1x1 size keeps the viewer in the layout, where it can load and export, while it stays
		// practically invisible.
		viewerView.setLayoutParams(lp);

		exportContainer.addView(viewerView);

		// The tablet flag is restored from the saved state, with its current value as the default,
		// before it picks landscape or portrait.
		if (savedInstanceState != null)
			AppSettings.isTablet = savedInstanceState.getBoolean("is_tablet", AppSettings.isTablet);

		if (AppSettings.isTablet)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	}

	/**
	 * Back is ignored, so the activity ends only through the viewer's close callback.
	 */
	@Override
	public void onBackPressed() {
		// do nothing.
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The viewer is paused and resumed together with the activity.
		viewer.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		viewer.resume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (getPackageName().equals("com.example.panoramaa")
				|| getPackageName().equals("com.example.partnerapp")) {
		} else if (getPackageName().equals("com.example.panoraman")) {
		}
	}
}
