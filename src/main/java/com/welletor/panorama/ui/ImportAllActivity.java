/*
 * Offers to import every wide JPEG in the Panoramas folder on external storage that has no import
 * marker yet, and imports them one after another if the user agrees. ImportAllTask runs first from
 * onCreate to build the list and show its count. After Yes it runs once per picture, loading each
 * into a new PanoImporter view. ImportAllListener then saves the picture to a .DMD_Pano folder of
 * the same base name, writes marker files, moves fileCount on and posts ImportAllTask again. The
 * loop stops when the list is used up or Cancel was pressed; No marks all pictures as imported
 * without loading them, and Remind leaves them for next time.
 */
package com.welletor.panorama.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.nearme.AppSettings;
import com.welletor.engine.ImporterCallback;
import com.welletor.engine.PanoImporter;
import com.welletor.panorama.R;
import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("deprecation")
public class ImportAllActivity extends Activity {
    int screenHeight;
    /**
     * fileCount is the index of the picture being imported, totalCount the length of files, and
     * importedCount the number saved successfully.
     */
    int fileCount;
    int importedCount;
    int totalCount;
    /**
     * cancelled asks the loop to stop at its next step; importing is true from Yes until the loop
     * ends; dirty becomes true after the first successful save.
     */
    boolean cancelled;
    boolean importing;
    boolean dirty;
    boolean backPressed;

    String currentName;
    String currentPath;
    String currentDir;
    String dmdPanoDir;
    String panoramasDir;
    private String podcastsDir;
    private String podcastsDirAlt;
    private String importedDir;
    private String importedDirAlt;
    
    FrameLayout importFrame;
    View contentView;
    /**
     * Stays null until the first ImportAllTask run, which tells the scanning run apart from import
     * runs; the buttons ignore clicks until it is set.
     */
    File[] files;
    
    private int screenWidth;
    private Display display;
    private DisplayMetrics metrics;
    Handler handler;
	private RelativeLayout rootLayout;
	SimpleDateFormat dateFormat;
	
   	Button yesButton;
	Button noButton;
	Button remindButton;
	Button cancelButton;
	TextView statsText;

    PanoImporter importer;
    
    /**
     * Both are created by field initializers before onCreate, so the post in onCreate and the
     * importer views can rely on them.
     */
    Runnable importTask = new ImportAllTask(this);
    ImporterCallback importListener = new ImportAllListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // With these two window flags, touches outside the window go to the windows behind it, and
        // this window is told about them.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        
        if (savedInstanceState != null) {
            AppSettings.isTablet = savedInstanceState.getBoolean("is_tablet");
        
        }
        
        display = getWindowManager().getDefaultDisplay(); 
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        if (display.getRotation() != Surface.ROTATION_0 && display.getRotation() != Surface.ROTATION_180) {
        	screenHeight = metrics.heightPixels;
        	screenWidth = metrics.widthPixels;
        } else {
        	screenHeight = metrics.widthPixels;
        	screenWidth = metrics.heightPixels;	 
        } 

        // Tablets may turn between both landscape directions; other devices are held in portrait.
        if (AppSettings.isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } 
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        setContentView(R.layout.import_all_activity);
        
        
        handler = new Handler();
        importer = new PanoImporter();
        
        rootLayout = (RelativeLayout)findViewById(R.id.relativeLayoutImportAllRoot);
        statsText = (TextView)findViewById(R.id.textViewImportAllStats);
        
       	yesButton = (Button)findViewById(R.id.buttonImportAllYes);
    	noButton = (Button)findViewById(R.id.buttonImportAllNo);
    	remindButton = (Button)findViewById(R.id.buttonImportAllRemind);
    	cancelButton = (Button)findViewById(R.id.buttonImportAllCancel);
    	importFrame = (FrameLayout)findViewById(R.id.frameLayoutImportAll);

    	yesButton.setOnClickListener(new ImportAllYesClick(this));
    	noButton.setOnClickListener(new ImportAllNoClick(this));
    	cancelButton.setOnClickListener(new ImportAllCancelClick(this));
    	remindButton.setOnClickListener(new ImportAllRemindClick(this));
    	
		dateFormat = new SimpleDateFormat("yyMMdd_HHmmss");
    	// dmdPanoDir holds one folder per imported picture and panoramasDir is the folder scanned.
    	// The Podcasts and Imported folders each exist under two package folders, and both are
    	// checked.
    	dmdPanoDir = Environment.getExternalStorageDirectory().getPath() + "/.DMD_Pano/";
    	panoramasDir = Environment.getExternalStorageDirectory() + "/Panoramas/";
    	podcastsDir = Environment.getExternalStorageDirectory() + "/Android/data/com.welletor.panorama/files/Podcasts/";
    	podcastsDirAlt = Environment.getExternalStorageDirectory() + "/Android/data/com.welletor.panoramaf/files/Podcasts/";
    	importedDir = Environment.getExternalStorageDirectory() + "/Android/data/com.welletor.panorama/files/Imported/";
    	importedDirAlt = Environment.getExternalStorageDirectory() + "/Android/data/com.welletor.panoramaf/files/Imported/";
    	// Posted so the scan runs after onCreate returns; the list is built on the main thread.
    	handler.post(importTask);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// The screen stays on while visible, as during a long import, and the flag is dropped on
    	// pause.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    @Override
    public void onBackPressed() {
    	// The superclass is not called, so the back key does not close this screen; the flag is
    	// only recorded.
    	backPressed = true;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_tablet", AppSettings.isTablet);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	new FlurryAgent.Builder().build(this, "YOUR_FLURRY_API_KEY");
    	FlurryAgent.onStartSession(this);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {	
    	// Events with action code 4 are reported as not handled; all others go to the superclass.
    	if (event.getAction() == 4) {
    		return false;
    	}else {
    		return super.onTouchEvent(event);
    	}
    }

    /**
     * Only the bounds are decoded, so no pixel memory is allocated. ORIENTATION_ROTATE_90 and
     * ORIENTATION_ROTATE_270 swap the ratio: for example, 4000x3000 gives 0.75 instead of 1.333.
     * If EXIF cannot be read, the unrotated ratio is returned.
     */
    final double getAspectRatio(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90
					|| exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
				return (double)options.outHeight / options.outWidth;
			}
		} catch (IOException e) {
			// Ignore
		}

		// For example, 6000x2000 with normal orientation gives 3.0.
		return (double)options.outWidth / options.outHeight;
    }

    /**
     * Marks fileName, a base name without extension, as imported by creating an empty file of that
     * name in both Imported folders, making each folder first. A failure to create either file is
     * ignored, and an existing file is left as it is.
     */
    final void createImportMarker(String fileName) {
		File importPath = new File(importedDir);
		File importPathAlt = new File(importedDirAlt);
		
		if (!importPath.exists()) {
			importPath.mkdirs();
		}
		if (!importPathAlt.exists()) {
			importPathAlt.mkdirs();
		}
		
    	try {
			new File(importedDir + fileName).createNewFile();
		} catch (IOException e) {}

    	try {
			new File(importedDirAlt + fileName).createNewFile();
		} catch (IOException e) {}
    }
    
    final boolean isImported(String fileName) {
    	// A picture counts as imported if either marker exists or .DMD_Pano already has an entry
    	// of that name, such as the folder a save made.
    	return new File(importedDir + fileName).exists() || new File(importedDirAlt + fileName).exists() || new File(dmdPanoDir + fileName).exists(); 
    }

    /**
     * Looks for fileName in the first Podcasts folder, then the second, and returns -1 if neither
     * has it. Reads only the first line, splits it at tabs and parses the second field: a line
     * "a\t2.5" gives 2.5. Any read or parse failure, including a line with no tab, also returns
     * -1.
     */
    final float readFloatFromFile(String fileName) {
    	String dir = podcastsDir;
    	float result = -1;
    	
    	if (!new File(dir + fileName).exists()) {
    		dir = podcastsDirAlt;
    		
    		if (!new File(dir + fileName).exists()) {
    			return result;
    		}
    	}
    	
    	try {
    		FileInputStream inputStream = new FileInputStream(dir + fileName);

    		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
    		try {
    			String temp;
    			if ((temp = bufferedReader.readLine()) != null) {
    				result = Float.parseFloat(temp.split("\\t")[1]);
    			}
    		} finally {
    			bufferedReader.close();
    			inputStream.close();
    		}
    	} catch (Exception e) {}
    	
    	return result;
    }
    
    /**
     * Only names of exactly 13 characters are parsed with the yyMMdd_HHmmss pattern. Any other
     * name, or a parse failure, falls back to the file's last-modified time, which is 0 (the
     * epoch) if the file does not exist.
     */
    final Date parseImportDate(String path, String fileName) {
    	try {
    		if (fileName.length() != 13) throw new Exception();
			return dateFormat.parse(fileName);
		} catch (Exception e) {
			File file = new File(path);
			return new Date(file.lastModified());
		}
    }

    /**
     * First run: finds the wide pictures in the Panoramas folder not yet imported and asks about
     * them. Each later run imports the next one, until all are done or the import is cancelled.
     */
    static class ImportAllTask implements Runnable {
        private final ImportAllActivity activity;

        ImportAllTask(ImportAllActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // files is null only before the first run, so this branch scans once.
            if (activity.files == null) {
                File[] found = new File(activity.panoramasDir).listFiles(new java.io.FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        String name = file.getName();
                        // For each entry, the name must end in .jpg in any case and the base name
                        // (last four characters removed) must have no marker. The width-to-height
                        // ratio after EXIF rotation must also be at least 2: 4000x2000 passes at
                        // 2.0, and 4000x2100 fails at about 1.9.
                        return file.isFile() && name.toLowerCase().endsWith(".jpg")
                                && !activity.isImported(name.substring(0, name.length() - 4))
                                && activity.getAspectRatio(file.getPath()) >= 2;
                    }
                });
                // listFiles returns null when the folder is missing or unreadable; the empty array
                // used then leads to finishing with nothing found.
                activity.files = found != null ? found : new File[0];
                activity.totalCount = activity.files.length;
                if (activity.totalCount == 0) {
                    activity.finish();
                    return;
                }
                activity.statsText.setText(activity.getResources().getQuantityString(
                        R.plurals.import_all_found, activity.totalCount, activity.totalCount));
                // This branch returns without importing; import runs start only when Yes posts
                // this task again.
                return;
            }
            // Checked before each picture, so a Cancel during an import takes effect when the
            // current picture's save callback posts this task.
            if (activity.cancelled || activity.fileCount >= activity.files.length) {
                activity.importing = false;
                activity.finish();
                return;
            }
            File file = activity.files[activity.fileCount];
            activity.currentPath = file.getPath();
            // The base name serves both as the .DMD_Pano folder name and as the marker name, so
            // isImported skips the picture next time.
            activity.currentName = file.getName().substring(0, file.getName().length() - 4);
            activity.currentDir = activity.dmdPanoDir + activity.currentName;
            activity.statsText.setText(activity.getString(R.string.import_all_progress,
                    activity.fileCount + 1, activity.totalCount));
            // Each picture gets a new importer view that replaces the previous one in the frame;
            // its loading result arrives in ImportAllListener.
            activity.importFrame.removeAllViews();
            activity.contentView = activity.importer.createView(activity, activity.importListener, activity.currentPath, true);
            activity.importFrame.addView(activity.contentView);
        }
    }

    /** Saves each picture once loaded, marks it imported and goes on with the next. */
    static class ImportAllListener implements ImporterCallback {
        private final ImportAllActivity activity;

        ImportAllListener(ImportAllActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onLoadingFinished(boolean success) {
            // The target folder is made before saving. A failed load is handled as a failed save,
            // so the loop moves on instead of stopping.
            if (success) {
                new File(activity.currentDir).mkdirs();
                activity.importer.save(activity.currentDir);
            } else {
                onSaveFinished(false);
            }
        }

        @Override
        public void onSaveFinished(boolean success) {
            if (success) {
                activity.createImportMarker(activity.currentName);
                activity.importedCount++;
                activity.dirty = true;
            }
            // fileCount advances after failures too, so a bad picture is skipped, not retried;
            // posting rather than calling lets this callback return first.
            activity.fileCount++;
            activity.handler.post(activity.importTask);
        }
    }

    /** Yes: imports them all. */
    static class ImportAllYesClick implements View.OnClickListener {
        private final ImportAllActivity activity;

        ImportAllYesClick(ImportAllActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Clicks before the scan or during an import are ignored.
            if (activity.importing || activity.files == null)
                return;
            activity.importing = true;
            // Cancel stays enabled so the import can still be stopped.
            activity.yesButton.setEnabled(false);
            activity.noButton.setEnabled(false);
            activity.remindButton.setEnabled(false);
            activity.handler.post(activity.importTask);
        }
    }

    /** No: marks them all imported, so they are not asked about again. */
    static class ImportAllNoClick implements View.OnClickListener {
        private final ImportAllActivity activity;

        ImportAllNoClick(ImportAllActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            if (activity.importing || activity.files == null)
                return;
            // A marker is written for every listed picture without loading any of them.
            for (File file : activity.files)
                activity.createImportMarker(file.getName().substring(0, file.getName().length() - 4));
            activity.finish();
        }
    }

    /** Remind me later: leaves them to be asked about next time. */
    static class ImportAllRemindClick implements View.OnClickListener {
        private final ImportAllActivity activity;

        ImportAllRemindClick(ImportAllActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Ignored during an import, where only Cancel can stop it.
            if (!activity.importing)
                activity.finish();
        }
    }

    /** Cancel: stops after the picture being imported, or closes. */
    static class ImportAllCancelClick implements View.OnClickListener {
        private final ImportAllActivity activity;

        ImportAllCancelClick(ImportAllActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // The flag is set even when closing right away; during an import it stops
            // ImportAllTask at its next step.
            activity.cancelled = true;
            if (!activity.importing)
                activity.finish();
        }
    }
}
