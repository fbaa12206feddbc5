package com.welletor.panoraman;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.nearme.AppSettings;
import app.nearme.FileScanner;
import com.welletor.panorama.R;
import pano.video.PanoViewer;
import pano.video.PanoViewerCallbacks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;

/**
 * Renders the local panorama in the folder extra_path to the flat JPEG
 * <storage>/Panoramas/<extra_name>.jpg through a hidden viewer, and records it in the folder's
 * link.txt: a serialized LinkedHashMap from the folder path plus "/" to the JPEG's path. The
 * result is RESULT_OK once the JPEG and link.txt are written, RESULT_CANCELED otherwise.
 */
public class ExportActivity extends AppCompatActivity {
	private String panoPath;
	private String exportPath;
	private PanoViewer viewer;
	private boolean rendering = false;

	private PanoViewerCallbacks viewerCallbacks = new PanoViewerCallbacks() {
		@Override
		public void onViewerReady() {
			if (rendering)
				return;
			rendering = true;
			viewer.renderToFile(exportPath, AppSettings.getExportWidth(), 0, 0);
		}

		@Override
		public void onRenderFinished() {
			runOnUiThread(new Runnable() {
				public void run() {
					if (new File(exportPath).exists() && saveLink()) {
						new FileScanner(ExportActivity.this, exportPath);
						setResult(RESULT_OK);
					}
					finish();
				}
			});
		}

		@Override
		public void onViewerClosed() {
			runOnUiThread(new Runnable() {
				public void run() {
					finish();
				}
			});
		}

		@Override
		public void onFullScreenRequested() {
		}

		@Override
		public void onLoadingFinished(boolean vrMode) {
		}

		@Override
		public void onLoadingProgress(int p) {
		}
	};

	/** Writes link.txt as the readers load it back; returns false when the write failed. */
	private boolean saveLink() {
		LinkedHashMap<String, String> link = new LinkedHashMap<String, String>();
		link.put(panoPath + "/", exportPath);
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(panoPath + "/link.txt", false));
			try {
				out.writeObject(link);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setFinishOnTouchOutside(false);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.export);
		((TextView) findViewById(R.id.textViewExportLayout)).setText(R.string.text_saving);

		panoPath = getIntent().getStringExtra("extra_path");
		String name = getIntent().getStringExtra("extra_name");

		File dir = new File(AppSettings.getStorageDir(this) + "/Panoramas/");
		if (!dir.exists())
			dir.mkdirs();
		exportPath = dir.getPath() + "/" + name + ".jpg";

		File cache = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
		String assetsDir = cache.getPath() + "/viewer_assets";
		AppSettings.prepareAssets(this, assetsDir);

		setResult(RESULT_CANCELED);

		File panoFile = new File(panoPath);
		viewer = new PanoViewer();
		View viewerView = viewer.createLocalView(this, viewerCallbacks, assetsDir,
				panoFile.getParentFile().getPath(), panoFile.getName(), 0);
		// The viewer only renders the file, so its view is kept at 1x1.
		viewerView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
		((LinearLayout) findViewById(R.id.linearLayoutExport)).addView(viewerView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		viewer.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		viewer.resume();
	}
}
