/*
 * Shows one panorama picture, given by the "equi_path" extra, in a PanoImporter view with a
 * spinner over it until the importer reports that loading has finished. The user can save the
 * picture from the action bar menu. The importer is created in onCreate and paused and resumed
 * with the activity. It is released once, by whichever of back, the home item or onDestroy comes
 * first. Saving writes into a new folder under .DMD_Pano named from the current time and shows a
 * full-screen popup meanwhile. ImportListener then dismisses the popup and records whether the
 * save worked, so a failed save can be tried again.
 */
package com.welletor.panorama.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.nearme.AppSettings;
import com.welletor.engine.ImporterCallback;
import com.welletor.engine.PanoImporter;
import com.welletor.panorama.R;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("deprecation")
public class ImportActivity extends Activity {
    private PanoImporter importer;

    /**
     * In this class screenHeight and screenWidth size the saving popup; they are set once in
     * onCreate.
     */
    int screenHeight;
    private int screenWidth;

    private Display display;
    private DisplayMetrics metrics;
    RelativeLayout rootLayout;

    ProgressBar progressBar;

    // Import view reference
    View importView;
    PopupWindow loadingPopup;
    // Action bar reference
    ActionBar actionBar;

    // Extras
	private boolean backPressed = false;
	String equiPath;
	
	// Save
	boolean saved = false;
	boolean saving;
	
	// Helpers
	Handler handler;
	
	// Runnables
	Runnable delayedRunnable = new ImportDelayedTask(this);
	Runnable resumeRunnable = new ImportResumeTask(this);
	
	private SimpleDateFormat dateFormat;
	String panoDir;
	String panoName;

    @SuppressWarnings("ResourceType")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        requestWindowFeature(9);
        getWindow().setFlags(1024, 1024);
        
        handler = new Handler();
		
        display = getWindowManager().getDefaultDisplay(); 
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // For rotation 90 or 270 the metrics are taken as reported; for 0 or 180 they are swapped,
        // so a 1080x1920 portrait screen gives screenWidth 1920 and screenHeight 1080.
        if (display.getRotation() != Surface.ROTATION_0 && display.getRotation() != Surface.ROTATION_180) {
        	screenHeight = metrics.heightPixels;
        	screenWidth = metrics.widthPixels;
        } else {
        	screenHeight = metrics.widthPixels;
        	screenWidth = metrics.heightPixels;	 
        } 

		// ActionBar
		actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.hide();
		
		// After a restart the path and the tablet flag come from the saved bundle; the launching
		// intent's extras are read only on first creation.
		if (savedInstanceState != null) {
            AppSettings.isTablet = savedInstanceState.getBoolean("is_tablet");
            equiPath = savedInstanceState.getString("equi_path");
		} else {
			equiPath = getIntent().getExtras().getString("equi_path");
		}
		
		rootLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rootLayout.setLayoutParams(rootParams);
		rootLayout.setBackgroundColor(Color.BLACK);

		// Importer view
		importer = new PanoImporter();
		// importListener is a field initializer, and those run before onCreate, so it is already
		// set here even though it is declared further down.
		importView = importer.createView(this, importListener, equiPath, true);
		rootLayout.addView(importView);	
		
		
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		RelativeLayout.LayoutParams progParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		progParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		progParams.addRule(RelativeLayout.CENTER_VERTICAL);
		progressBar.setLayoutParams(progParams);
		progressBar.setVisibility(View.VISIBLE);

		// Added after the import view, so the spinner is drawn above it.
		rootLayout.addView(progressBar);	
		
		
		// Gives 13-character folder names: six date digits, an underscore and six time digits.
		dateFormat = new SimpleDateFormat("yyMMdd_HHmmss");
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		// The popup covers screenWidth by screenHeight and is shown later by ImportSaveTask.
		loadingPopup = new PopupWindow(inflater.inflate(R.layout.save_loading, rootLayout, false), screenWidth, screenHeight);
		
		// Posted rather than run now, so it executes after onCreate returns and the content view
		// is set.
		handler.post(new ImportSetupTask(this));
		
		setContentView(rootLayout);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("is_tablet", AppSettings.isTablet);
		outState.putString("equi_path", equiPath);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		importer.resume();
		// Removing both runnables first keeps repeated resumes from queuing duplicates, so the bar
		// shows once and hides 3000 ms after the latest resume.
		handler.removeCallbacks(delayedRunnable);
		handler.removeCallbacks(resumeRunnable);
		
		handler.post(resumeRunnable);
		handler.postDelayed(delayedRunnable, 3000);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		importer.pause();
		// Pending show and hide steps are dropped, so neither touches the action bar while paused.
		handler.removeCallbacks(delayedRunnable);
		handler.removeCallbacks(resumeRunnable);
	}
	
	@Override
	public void onBackPressed() {		
		super.onBackPressed();
		
		// The backPressed guard means the importer is released at most once across back, home and
		// onDestroy.
		if (!backPressed) {
			importer.release();
			backPressed = true;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_import, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.menu_import_save:
			// saved is set only by a successful onSaveFinished, so after a failure this item saves
			// again.
			if (saved) {
                Toast.makeText(this,"Image already saved",Toast.LENGTH_SHORT).show();
			} else{
                // Posted to the view's queue, so the popup appears after this handler returns, by
                // which time the save below has already been started.
                importView.post(new ImportSaveTask(this));
				// The folder name comes from the current time to the second; two saves within the
				// same second would use the same folder.
				panoName = dateFormat.format(new Date());
		    	panoDir = Environment.getExternalStorageDirectory() + "/.DMD_Pano/";
		        
		        File file = new File(panoDir+panoName);
		        if (!file.exists()) {
		        	// mkdirs creates .DMD_Pano and the timestamp folder in one call.
		        	file.mkdirs();
		        }
		        // The path handed to the importer has no trailing separator.
		        importer.save(panoDir+panoName);
			}				
			break;
			
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	private ImporterCallback importListener = new ImportListener(this);
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		if (item != null) {
			switch (item.getItemId()) {
			case android.R.id.home:
				if (!backPressed) {
					importer.release();
					backPressed = true;
				}			
				break;
			}
		}
		
		// The superclass still gets the item, so home keeps its normal handling after the release.
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Each start opens an analytics session, which onStop ends.
		new FlurryAgent.Builder().build(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onStartSession(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		// If neither back nor home released the importer, it is released here before destruction.
		if (!backPressed) {
			importer.release();
			backPressed = true;
		}
		super.onDestroy();
	}

	/** Once the view is attached: the progress bar stays over the picture while it loads. */
	static class ImportSetupTask implements Runnable {
		private final ImportActivity activity;

		ImportSetupTask(ImportActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.progressBar.bringToFront();
		}
	}

	/** On resume the action bar (with the save menu) shows over the picture. */
	static class ImportResumeTask implements Runnable {
		private final ImportActivity activity;

		ImportResumeTask(ImportActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.actionBar.show();
		}
	}

	/** Three seconds after resume the action bar hides again. */
	static class ImportDelayedTask implements Runnable {
		private final ImportActivity activity;

		ImportDelayedTask(ImportActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.actionBar.hide();
		}
	}

	/** Shows the saving popup while the importer writes the panorama folder. */
	static class ImportSaveTask implements Runnable {
		private final ImportActivity activity;

		ImportSaveTask(ImportActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.saving = true;
			// A PopupWindow needs a window token; while the root layout is not attached it has
			// none and the popup is skipped, though saving is still marked.
			if (activity.rootLayout.getWindowToken() != null)
				activity.loadingPopup.showAtLocation(activity.rootLayout, android.view.Gravity.CENTER, 0, 0);
		}
	}

	static class ImportListener implements ImporterCallback {
		private final ImportActivity activity;

		ImportListener(ImportActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onLoadingFinished(boolean success) {
			// The spinner is hidden on both outcomes; on failure a toast is shown and the activity
			// closes.
			activity.progressBar.setVisibility(View.GONE);
			if (!success) {
				Toast.makeText(activity, R.string.import_failed, Toast.LENGTH_SHORT).show();
				activity.finish();
			}
		}

		@Override
		public void onSaveFinished(boolean success) {
			// saved takes the outcome, so only a successful save blocks another one.
			activity.saving = false;
			activity.saved = success;
			// The popup may never have been shown (see ImportSaveTask), so it is dismissed only
			// when showing.
			if (activity.loadingPopup.isShowing())
				activity.loadingPopup.dismiss();
			Toast.makeText(activity, success ? R.string.import_saved : R.string.import_failed, Toast.LENGTH_SHORT).show();
		}
	}
}
