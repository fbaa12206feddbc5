/*
 * Lists saved panoramas as a vertically scrolling column of thumbnails that can be opened, shared
 * or deleted from a context menu. onCreate measures the screen, sizes the cells and the thumbnail
 * cache in AppConfig, collects file names from the app's Pictures and Podcasts folders and sorted
 * panorama entries from the Panoramas folder, then starts PreviewLoadTask when storage is mounted
 * and ImageLoadTask in any case. onPause and onBackPressed cancel running tasks; onResume restarts
 * them once finished or dropped, with pendingCount deciding whether previews still need work.
 * Helper tasks, listeners and runnables are constructed with this activity and share its lists and
 * counters.
 */
package com.welletor.gallery;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.welletor.panorama.DMD_ParentActivity;
import com.welletor.panorama.R;
import com.welletor.panorama.AppConfig;
import com.welletor.panorama.SnapshotImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class GalleryActivity extends DMD_ParentActivity
{

	RelativeLayout rootLayout;
	MyScrollView scrollView;
	LinearLayout thumbnailContainer;
	ProgressBar progressBar;
	ProgressDialog progressDialog, shareProgressDialog;
	private AlertDialog loadingDialog;
	private PreviewLoadTask loadTask;
	ImageLoadTask imageTask;

	private Handler handler;
	private DisplayMetrics metrics;
	private Display display;

	int cellWidth;
	int cellSize;
	int cellSpacing;
	int startIndex;
	int columnCount;
	int pendingCount;
	private int contextIndex;

	private File panoramasDir;
	File picturesDir;
	File podcastsDir;

	public String logTag = "PanoApp";
	public final int openMenuId = 1;
	public final int shareMenuId = 2;
	public final int deleteMenuId = 3;
	/**
	 * Raw lists: imageEntries holds ImageEntry objects sorted in onCreate, itemViews holds the
	 * views whose position gives the entry index for the context menu, and degreeList holds
	 * Integer values read by getDegreesArray.
	 */
	ArrayList imageEntries, itemViews, thumbnailList, pictureFileNames, podcastFileNames, degreeList;

	private boolean hasStorage = false;
	/**
	 * Read once when the activity object is built, not again on resume.
	 */
	private String storageState = Environment.getExternalStorageState();

	/**
	 * False from construction until markPreparationDone.
	 */
	boolean preparationDone;

	ThumbnailListener thumbnailListener;
	private ScrollListener scrollListener;

	/**
	 * Listeners are built here so scrollListener already exists when onCreate hands it to the
	 * scroll view.
	 */
	public GalleryActivity()
	{
		preparationDone = false;
		thumbnailListener = new ThumbnailListenerImpl(this);
		scrollListener = new ScrollListenerImpl(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// looper handler to handle delayed UI actions
		handler = new Handler();

		// setting screen dimensions
		display = getWindowManager().getDefaultDisplay();
		metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Same normalization as the viewer: width and height are swapped for rotations 1 and 3 so
		// the stored sizes describe the natural orientation.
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

		// setting screen ratio
		AppConfig.screenRatio = (double) AppConfig.screenHeight / AppConfig.screenWidth;

		// trying to lock orientation
		if (AppConfig.isTablet())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// setting thumbnail size
		// on tablets, the cell width is reduced by 40%
		cellWidth = AppConfig.screenWidth;
		// Tablets keep 60% of the width per cell, e.g. 1280 becomes 1280 - 512 = 768.
		if (AppConfig.isTablet())
			cellWidth -= (int) (AppConfig.screenWidth * 0.4f);

		// Cell height is cellWidth divided by 3.5555556, rounded; e.g. 768 gives 216.
		cellSize = Math.round(cellWidth / 3.5555556f);
		cellSpacing = 10;

		// getting the max number of thumbnails allowed to be cached
		Runtime runtime = Runtime.getRuntime();
		startIndex = 0;
		// columnCount counts rows: screen height over one cell plus spacing, plus one, e.g. 800 /
		// (203 + 10) + 1 = 3 + 1 = 4.
		columnCount = AppConfig.screenHeight / (cellSize + cellSpacing) + 1;
		// Available heap (free plus not yet allocated) divided by cellWidth x cellSize x 4 bytes,
		// e.g. 16 MB with 720 x 203 cells (584,640 bytes) gives 28, then raised to at least
		// columnCount.
		AppConfig.maxCachedImages = (int) (((runtime.freeMemory() + (runtime.maxMemory() - runtime.totalMemory()))) / (cellWidth * cellSize * 4));
		AppConfig.maxCachedImages = Math.max(AppConfig.maxCachedImages, columnCount); // at least the number of
																						// visible rows

		// setting reference to the output folder
		panoramasDir = new File(Environment.getExternalStorageDirectory() + "/Panoramas");
		// getExternalFilesDir returns null when external storage is unavailable, so the AppConfig
		// paths are set only when a directory came back.
		picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		podcastsDir = getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
		if (podcastsDir != null)
			AppConfig.podcastsPath = podcastsDir.getPath();
		if (picturesDir != null)
			AppConfig.picturesPath = picturesDir.getPath();

		pictureFileNames = new ArrayList();
		podcastFileNames = new ArrayList();
		degreeList = new ArrayList();

		// adding activity layout
		rootLayout = new RelativeLayout(this);
		rootLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		scrollView = new MyScrollView(this);
		scrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		scrollView.setHorizontalScrollBarEnabled(false);
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setScrollListener(scrollListener);
		rootLayout.addView(scrollView);

		thumbnailContainer = new LinearLayout(this);
		thumbnailContainer.setOrientation(LinearLayout.VERTICAL);
		thumbnailContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		scrollView.addView(thumbnailContainer);

		// adding progress bar for while processing
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		LayoutParams progressBarLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressBarLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		progressBarLP.addRule(RelativeLayout.CENTER_VERTICAL);
		progressBar.setLayoutParams(progressBarLP);
		rootLayout.addView(progressBar);

		// creating the structures required
		imageEntries = new ArrayList();
		itemViews = new ArrayList();
		thumbnailList = new ArrayList();

		// checking SD card state
		if (Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState))
		{
			hasStorage = true;
		} else
		{
			hasStorage = false;
		}

		// building list of image entries saved in "Pictures" folder
		if (picturesDir != null && picturesDir.exists())
		{
			// Only names are kept, in the order listFiles returns, which is not guaranteed to be
			// sorted.
			File files[] = picturesDir.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				pictureFileNames.add(files[i].getName());
			}
		}

		// building list of audio entries saved in "Podcasts" folder
		if (podcastsDir != null && podcastsDir.exists())
		{
			File files[] = podcastsDir.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				podcastFileNames.add(files[i].getName());
			}
		}

		// building list of panorama files saved in "Panoramas" folder
		if (panoramasDir.exists())
		{
			File files[] = panoramasDir.listFiles(new PanoramaFileFilter(this));
			for (int i = 0; i < files.length; i++)
			{
				File file = files[i];
				// The label is the file name up to its last dot, e.g. pano_01.jpg becomes pano_01.
				String label = file.getName().substring(0, file.getName().lastIndexOf("."));
				ImageEntry imageEntry = new ImageEntry(label, file.getPath());
				imageEntries.add(imageEntry);
			}

			// sorting entries
			Collections.sort(imageEntries);
		}
		// How many panorama entries outnumber picture files, floored at 0, e.g. 5 panoramas and 3
		// pictures give 2; onResume recomputes it to decide whether previews load again.
		pendingCount = Math.max(0, imageEntries.size() - pictureFileNames.size());

		if (hasStorage)
		{
			// The true flag is passed only on this first start; onResume passes false.
			loadTask = new PreviewLoadTask(this, this, true);
			loadTask.execute();
		}

		// adding thumbnails
		imageTask = new ImageLoadTask(this, (byte) 0);
		// Thumbnails load from startIndex, 0 here, whether or not storage is mounted.
		imageTask.execute(startIndex);

		// finally setting content view
		setContentView(rootLayout);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// contextIndex is -1 when the long-pressed view was not inside a known ImageItemView, and
		// then every item is ignored; it is reset afterwards so an old index is never reused.
		if (contextIndex != -1)
		{
			switch (item.getItemId())
			{
			case openMenuId:

				// Opening goes through scheduleLoad, which shows the loading dialog before the
				// delayed load.
				scheduleLoad(contextIndex);
				break;

			case shareMenuId:

				int index = contextIndex;

				com.flurry.android.e.b("EQUI_VIEWER_SHARE");
				
				// Sends the panorama file as an image/jpg stream through the system chooser, with
				// fixed text that includes this package name.
				String requestTitle = getString(R.string.share_intent_msg);
				Intent imageShare = new Intent(android.content.Intent.ACTION_SEND);
				imageShare.setType("image/jpg");
				imageShare.putExtra(Intent.EXTRA_TEXT, "Created with Sphere Shot\nhttp://play.google.com/store/apps/details?id=" + getPackageName());
				Uri uri = Uri.fromFile(new File(((ImageEntry) imageEntries.get(index)).getPath()));
				imageShare.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(imageShare, requestTitle));

				break;

			case deleteMenuId:
				index = contextIndex;
				// One listener serves both dialog buttons and carries the index to delete.
				DeleteDialogListener deleteListener = new DeleteDialogListener(this, index);
				new AlertDialog.Builder(this).setMessage(R.string.discard_quest)
						.setPositiveButton(R.string.delete_conf, deleteListener)
						.setNegativeButton(R.string.discard_cancel, deleteListener).show();
				break;

			}
		}
		contextIndex = -1;
		return super.onContextItemSelected(item);

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		// Running tasks are cancelled with interruption; imageTask is also dropped so onResume
		// builds a fresh one, while loadTask is kept and restarted only once its status is
		// FINISHED.
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING)
			loadTask.cancel(true);

		if (imageTask != null && imageTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			imageTask.cancel(true);
			imageTask = null;
		}
	}

	/**
	 * Shows or reuses the loading dialog, then posts DelayedLoadRunnable for idx 250 ms later on
	 * the main-thread handler.
	 */
	final void scheduleLoad(int idx)
	{
		if (loadingDialog == null)
		{
			loadingDialog = new AlertDialog.Builder(this).setMessage(R.string.popup_loading).show();
		} else
		{
			loadingDialog.show();
		}
		handler.postDelayed(new DelayedLoadRunnable(this, idx), 250);
	}

	// degrees list as an array, or null when empty
	int[] getDegreesArray()
	{
		// Unboxes degreeList into an int array in iteration order; an empty or null list gives
		// null, not an empty array, so callers must check for null.
		if (degreeList != null && degreeList.size() != 0)
		{
			int[] degrees = new int[degreeList.size()];
			Iterator iterator = degreeList.iterator();
			int i = 0;
			while (iterator.hasNext())
			{
				degrees[i] = (Integer) iterator.next();
				i++;
			}
			return degrees;
		}
		return null;
	}

	// paths of all image entries, or null when there are none
	String[] getImagePaths()
	{
		// Element i is the path of imageEntries position i, so the array follows the sorted entry
		// order; an empty or null list gives null.
		if (imageEntries != null && imageEntries.size() != 0)
		{
			String[] paths = new String[imageEntries.size()];
			Iterator iterator = imageEntries.iterator();
			int i = 0;
			while (iterator.hasNext())
			{
				paths[i] = ((ImageEntry) iterator.next()).getPath();
				i++;
			}
			return paths;
		}
		return null;
	}

	void markPreparationDone()
	{
		preparationDone = true;
	}

	void showPreparationDoneToast()
	{
		Toast.makeText(this, R.string.toast_preparation_done, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Dismisses a loading dialog left by scheduleLoad, then cancels running tasks as
		// onBackPressed does.
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();

		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING)
			loadTask.cancel(true);

		if (imageTask != null && imageTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			imageTask.cancel(true);
			imageTask = null;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Recomputed from current list sizes; previews restart only when the previous task has
		// FINISHED and entries still outnumber picture files.
		pendingCount = Math.max(0, imageEntries.size() - pictureFileNames.size());

		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.FINISHED && pendingCount > 0)
		{
			loadTask = new PreviewLoadTask(this, this, false);
			loadTask.execute();
		}

		// A null task, dropped in onPause or onBackPressed, or a finished one is replaced, since
		// an AsyncTask instance cannot run twice; loading restarts from startIndex.
		if (imageTask == null || imageTask.getStatus() == AsyncTask.Status.FINISHED)
		{
			imageTask = new ImageLoadTask(this, (byte) 0);
			imageTask.execute(startIndex);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// All three items are added for every view; ids 1 to 3 are matched in
		// onContextItemSelected.
		menu.add(Menu.NONE, openMenuId, Menu.NONE, R.string.context_menu_open);
		menu.add(Menu.NONE, shareMenuId, Menu.NONE, R.string.menu_viewer_share_text);
		menu.add(Menu.NONE, deleteMenuId, Menu.NONE, R.string.context_menu_delete);

		if (v != null)
		{
			ImageItemView itemView = null;

			// A long press can land on the label or the image; either way the parent
			// ImageItemView's position in itemViews gives the entry index, or -1 when it is not
			// there.
			if (v instanceof TextView)
			{
				TextView textView = (TextView) v;
				if (textView.getParent() != null && textView.getParent() instanceof ImageItemView)
					itemView = (ImageItemView) textView.getParent();
			} else if (v instanceof SnapshotImageView)
			{
				SnapshotImageView imageView = (SnapshotImageView) v;
				if (imageView.getParent() != null && imageView.getParent() instanceof ImageItemView)
					itemView = (ImageItemView) imageView.getParent();
			}

			if (itemView != null)
				contextIndex = itemViews.indexOf(itemView);
			else
				contextIndex = -1;
		} else
			contextIndex = -1;
	}
	
}
