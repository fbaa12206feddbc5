/*
 * Shows the saved panorama JPEGs from the Panoramas folder on external storage as a vertical
 * scrolling list of dated thumbnails, newest first. onCreate measures the screen to size the rows
 * and work out how many fit on one screen, then collects the panorama files into photos. It then
 * starts LoadPanoramasTask, which writes screen-wide copies into the app's pictures folder, and
 * ThumbnailTask, which adds the first screenful of rows. ScrollPageListener starts further
 * ThumbnailTask batches from loadOffset as the list nears its end, and photos and photoViews keep
 * matching positions. Tapping a row opens the viewer, and its context menu opens, shares or
 * deletes it; onPause and onBackPressed cancel running tasks, and onResume restarts them.
 */
package com.welletor.gallery2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welletor.panorama.AdFlags;
import com.welletor.panorama.DMD_ParentActivity;
import com.welletor.panorama.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

public class GalleryActivity extends DMD_ParentActivity {

	public String tag = "DMD_Pano_Free";

	File picturesDir;
	File podcastsDir;
	File panoramaDir;

	/**
	 * PhotoEntry objects sorted newest first; a position in this list is the index used by the
	 * context menu, the viewer and deletion.
	 */
	ArrayList photos;
	/**
	 * Rows added so far, in the same order as photos, so row i shows photos entry i; its size is
	 * the number of thumbnails loaded.
	 */
	ArrayList photoViews;
	RelativeLayout rootLayout;

	/**
	 * Names of files already in the pictures folder, that is, panoramas already prepared;
	 * LoadPanoramasTask adds to it from its worker thread, so both sides synchronize on the list.
	 */
	ArrayList pictureFileNames;
	ArrayList podcastFileNames;

	LinearLayout listLayout;
	MyScrollView scrollView;

	private Handler uiHandler;

	public final int menuOpenId = 1;
	public final int menuShareId = 2;
	public final int menuDeleteId = 3;

	/**
	 * Row index the open context menu belongs to, set in onCreateContextMenu; -1 means none, and
	 * it is reset after every selection.
	 */
	private int contextPosition;

	/**
	 * Rows per ThumbnailTask batch: the rows that fit in the screen height, plus one.
	 */
	int visibleCount;

	/**
	 * Index into photos of the next thumbnail to load; kept equal to photoViews.size() as rows are
	 * added and deleted.
	 */
	int loadOffset;

	ProgressDialog loadingDialog;

	ArrayList pendingItems;

	private AlertDialog popupDialog;

	/**
	 * screenWidth is the width of a row rather than of the screen, thumbWidth is the thumbnail's
	 * height in pixels, and gapPixels is the padding under each row.
	 */
	int screenWidth, thumbWidth, gapPixels;
	private Display display;
	private DisplayMetrics metrics;
	private boolean storageMounted;
	private String storageState;
	/**
	 * Panoramas without a prepared picture, estimated as photos minus the files in the pictures
	 * folder and floored at 0.
	 */
	int missingCount;
	/**
	 * Set only when LoadPanoramasTask completes; until then ThumbnailTask leaves the spinner
	 * visible if storage is mounted.
	 */
	boolean loadingFinished;
	ProgressBar loadingSpinner;
	ProgressDialog progressDialog;
	ThumbnailTask thumbnailTask;
	ArrayList selectedPositions;
	ItemListener pageListener;
	private MyScrollView.ScrollListener scrollListener;
	private LoadPanoramasTask loadTask;

	/**
	 * The storage state is read once, here; the listeners are built before onCreate so that the
	 * rows and the scroll view can be handed them.
	 */
	public GalleryActivity() {
		storageMounted = false;
		this.storageState = android.os.Environment.getExternalStorageState();
		this.loadingFinished = false;
		this.pageListener = new PageListener(this);
		this.scrollListener = new ScrollPageListener(this);
	}

	// Returns the selected positions as an array, or null when none are selected
	int[] getSelectedPositionArray() {
		if (selectedPositions == null || selectedPositions.size() == 0)
			return null;
		int[] positions = new int[selectedPositions.size()];
		int i = 0;
		// Each element is unboxed as an Integer.
		for (Object position : selectedPositions) {
			positions[i] = (Integer) position;
			i++;
		}
		return positions;
	}

	void showPopupAndOpen(int position) {
		// The loading dialog is built once and shown again on later opens.
		if (popupDialog == null)
			popupDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.popup_loading)
					.show();
		else
			popupDialog.show();
		// The viewer starts 250 ms later, on the UI thread, so the loading dialog gets drawn
		// first; ShowPopupRunnable then dismisses it.
		uiHandler.postDelayed(new ShowPopupRunnable(this, position), 250);
	}

	void showPreparationDoneToast() {
		Toast.makeText(this, R.string.toast_preparation_done,
				Toast.LENGTH_SHORT).show();
	}

	// Returns the file paths of all panoramas, or null when there are none
	String[] getPhotoPaths() {
		if (photos == null || photos.size() == 0)
			return null;
		String[] paths = new String[photos.size()];
		int i = 0;
		for (Object photo : photos) {
			paths[i] = ((PhotoEntry) photo).getPath();
			i++;
		}
		return paths;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		
		// The tasks hold the activity, so they are cancelled when leaving it; cancel(true) also
		// interrupts the worker thread.
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(true);
		}
		
		if (thumbnailTask != null)
		{
		if (thumbnailTask.getStatus() == AsyncTask.Status.RUNNING) {
			thumbnailTask.cancel(true);
			// Cleared so that onResume builds a fresh ThumbnailTask from loadOffset.
			thumbnailTask = null;
		}
		}
	}
	

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// -1 means the menu was not opened from a row, so the selection does nothing.
		if (contextPosition != -1) {
			switch (item.getItemId()) {
			case menuOpenId:
				showPopupAndOpen(contextPosition);
				break;
			case menuShareId: {
				int position = contextPosition;
				// Records the share in Flurry analytics.
				com.flurry.android.FlurryAgent.logEvent("EQUI_VIEWER_SHARE");
				Uri photoUri;
				// The original full-size panorama is shared as a file URI, not its prepared copy.
				photoUri = Uri
						.fromFile(new File(
								((PhotoEntry) photos.get(position)).getPath()));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpg");

				shareIntent.putExtra(Intent.EXTRA_TEXT,
						"Created with Vistawide"
								+ "\n"
								+ "http://play.google.com/store/apps/details?id="
								+ getPackageName());

				shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);

				startActivity(Intent.createChooser(shareIntent,
						getString(R.string.share_intent_msg)));
			}
				break;
			case menuDeleteId: {
				int position = contextPosition;
				DeleteConfirmListener listener;
				// One listener handles both buttons; it deletes only on the positive one.
				listener = new DeleteConfirmListener(this, position);
				new AlertDialog.Builder(this).setMessage(R.string.discard_quest)
						.setPositiveButton(R.string.delete_conf, listener)
						.setNegativeButton(R.string.cancel, listener).show();
			}
				break;
			}
		}
		// Reset so that a later selection without a freshly built menu cannot act on an old row.
		contextPosition = -1;
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		uiHandler = new Handler();

		display = getWindowManager().getDefaultDisplay();
		metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// At rotations 0 and 180 the metrics are taken as they are, and at 90 and 270 width and
		// height are swapped, so AdFlags holds the natural-orientation size; for example,
		// 1920x1080 reported at rotation 90 is stored as width 1080 and height 1920.
		if (display.getRotation() == Surface.ROTATION_0
				|| display.getRotation() == Surface.ROTATION_180) {
			AdFlags.screenWidth = (int) metrics.widthPixels;
			AdFlags.screenHeight = (int) metrics.heightPixels;
		} else {
			AdFlags.screenWidth = (int) metrics.heightPixels;
			AdFlags.screenHeight = (int) metrics.widthPixels;
		}
		// Height over width, for example 1920 / 1080 = 1.78.
		AdFlags.aspectRatio = (double) AdFlags.screenHeight
				/ AdFlags.screenWidth;

		if (AdFlags.isLandscape())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// In landscape a row takes 60% of the width: 1920 - 768 = 1152.
		if (AdFlags.isLandscape())
			screenWidth = AdFlags.screenWidth
					- (int) ((AdFlags.screenWidth) * 0.4f);
		else
			screenWidth = AdFlags.screenWidth;

		// Thumbnails keep a 1920:540 shape: a 1080-wide row gives 1080 / 3.556 = 303.75, rounded
		// to 304.
		thumbWidth = Math.round(screenWidth / (1920 / 540f));

		gapPixels = 10;

		// Heap that can still be allocated: the maximum heap minus the part currently in use
		// (total minus free).
		long maxMem = Runtime.getRuntime().maxMemory()
				- Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
		loadOffset = 0;

		// For example, a height of 1920 with 304 + 10 per row gives 1920 / 314 = 6, plus 1 = 7
		// rows.
		visibleCount = (int) ((AdFlags.screenHeight) / (thumbWidth + gapPixels)) + 1;

		// Number of thumbnails that fit into the available memory, at least one screen full
		AdFlags.maxCachedBitmaps = (int) (maxMem / (screenWidth * thumbWidth * 4));
		// For example, 64 MB free with 1080 x 304 x 4 = 1,313,280 bytes per bitmap gives 51.
		AdFlags.maxCachedBitmaps = Math.max(AdFlags.maxCachedBitmaps,
				visibleCount);

		// The panoramas themselves sit at the storage root, while the prepared copies go to the
		// app-specific pictures directory, which can be null, hence the null checks below.
		panoramaDir = new File(Environment.getExternalStorageDirectory()
				+ "/Panoramas");
		picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		podcastsDir = getExternalFilesDir(Environment.DIRECTORY_PODCASTS);

		this.pictureFileNames = new ArrayList();
		this.podcastFileNames = new ArrayList();
		this.selectedPositions = new ArrayList();

		rootLayout = new RelativeLayout(this);
		rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		this.scrollView = new MyScrollView(this);
		this.scrollView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		this.scrollView.setHorizontalScrollBarEnabled(false);
		this.scrollView.setVerticalScrollBarEnabled(false);
		this.scrollView.setScrollListener(scrollListener);
		rootLayout.addView(scrollView);

		listLayout = new LinearLayout(this);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		listLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		scrollView.addView(listLayout);

		loadingSpinner = new ProgressBar(this, null,
				android.R.attr.progressBarStyleLarge);
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		lParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		loadingSpinner.setLayoutParams(lParams);
		rootLayout.addView(loadingSpinner);

		photos = new ArrayList();
		photoViews = new ArrayList();
		pendingItems = new ArrayList();

		// A read-only mount also counts as mounted.
		if (android.os.Environment.MEDIA_MOUNTED.equals(this.storageState)
				|| android.os.Environment.MEDIA_MOUNTED_READ_ONLY
						.equals(this.storageState))
			storageMounted = true;
		else
			storageMounted = false;

		if (picturesDir != null && picturesDir.exists()) {
			File pictureFiles[] = picturesDir.listFiles();
			for (int i = 0; i < pictureFiles.length; i++)
				pictureFileNames.add(pictureFiles[i].getName());
		}

		if (podcastsDir != null && podcastsDir.exists()) {
			File podcastFiles[] = podcastsDir.listFiles();
			for (int i = 0; i < podcastFiles.length; i++)
				podcastFileNames.add(podcastFiles[i].getName());
		}
		
		if (panoramaDir.exists()) {
			File panoramaFiles[] = panoramaDir
					.listFiles(new PanoramaFileFilter(this));
			for (int i = 0; i < panoramaFiles.length; i++) {
				File file = panoramaFiles[i];
				// The name without its extension becomes the row label; the filter guarantees a
				// ".jpg" suffix, so a dot is always found, and for example "140512_093000.jpg"
				// becomes "140512_093000".
				String date = file.getName().substring(0,
						file.getName().lastIndexOf("."));
				PhotoEntry photo = new PhotoEntry(date, file.getPath());
				photos.add(photo);
			}
			Collections.sort(photos);
		}

		// Used by onResume to decide whether preparation must run again.
		missingCount = Math.max(0, photos.size() - pictureFileNames.size());
		if (storageMounted) {
			// Preparation runs only when storage is mounted; first = true allows the completion
			// toast.
			loadTask = new LoadPanoramasTask(this, this, true);
			loadTask.execute();
		}

		// Thumbnails start at once; entries without a prepared copy are decoded from the original.
		thumbnailTask = new ThumbnailTask(this);
		thumbnailTask.execute(loadOffset);

		setContentView(rootLayout);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The same three items are offered for every registered view; the position below decides
		// what they act on.
		menu.add(Menu.NONE, menuOpenId, Menu.NONE, R.string.context_menu_open);
		menu.add(Menu.NONE, menuShareId, Menu.NONE,
				R.string.menu_viewer_share_text);
		menu.add(Menu.NONE, menuDeleteId, Menu.NONE,
				R.string.context_menu_delete);
		// The long-pressed date label or thumbnail is traced up to its PhotoItemLayout, whose
		// index in photoViews is also its index in photos; a view outside a row leaves -1.
		if (v != null) {
			int position = -1;
			PhotoItemLayout itemLayout = null;
			if (v instanceof TextView) {
				TextView dateView = (TextView) v;
				if (dateView.getParent() != null
						&& dateView.getParent() instanceof PhotoItemLayout)
					itemLayout = (PhotoItemLayout) dateView.getParent();
			} else if (v instanceof PhotoThumbView) {
				PhotoThumbView thumb = (PhotoThumbView) v;
				if (thumb.getParent() != null
						&& thumb.getParent() instanceof PhotoItemLayout)
					itemLayout = (PhotoItemLayout) thumb.getParent();
			}
			if (itemLayout != null) {
				position = photoViews.indexOf(itemLayout);
			}
			this.contextPosition = position;
		} else
			this.contextPosition = -1;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The loading dialog is closed so that it is not left showing while the activity is
		// paused.
		if (popupDialog != null && popupDialog.isShowing())
			popupDialog.dismiss();
		
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(true);
		}
		
		if (thumbnailTask != null)
		{
		if (thumbnailTask.getStatus() == AsyncTask.Status.RUNNING) {
			thumbnailTask.cancel(true);
			thumbnailTask = null;
		}
		}
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		missingCount = Math.max(0, photos.size() - pictureFileNames.size());
		
		// Preparation is re-run only after a previous run has ended and some panoramas still lack
		// a copy; first = false suppresses the toast.
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.FINISHED && missingCount>0) {
			loadTask = new LoadPanoramasTask(this, this, false);
			loadTask.execute();
		}
		
	// A task cancelled in onPause was set to null, so a new one resumes from loadOffset; a
	// finished task is replaced to load the next batch; a running one is left alone.
	if (thumbnailTask != null)
	{
		if (thumbnailTask.getStatus() == AsyncTask.Status.FINISHED) 
		{
		thumbnailTask = new ThumbnailTask(this);
		thumbnailTask.execute(loadOffset);
		}
		
		
	}
	else
	{
		thumbnailTask = new ThumbnailTask(this);
		thumbnailTask.execute(loadOffset);
	}
	
	}

	/** One saved panorama: its name (the capture's date) and the path of its image. */
	static class PhotoEntry implements Comparable<PhotoEntry> {
		private final String date;
		private final String path;

		PhotoEntry(String date, String path) {
			this.date = date;
			this.path = path;
		}

		String getDate() {
			return date;
		}

		String getPath() {
			return path;
		}

		/** Newest first: the names are capture dates, yyMMdd_HHmmss. */
		@Override
		public int compareTo(PhotoEntry other) {
			// Reverse string order: "141001_120000".compareTo("140512_093000") is positive, so the
			// later name sorts first.
			return other.date.compareTo(date);
		}
	}

	/** The saved panorama images. */
	static class PanoramaFileFilter implements java.io.FileFilter {
		/**
		 * The activity argument is not kept.
		 */
		PanoramaFileFilter(GalleryActivity activity) {
		}

		@Override
		public boolean accept(File file) {
			// Plain files only, matching ".jpg" in any letter case.
			return file.isFile() && file.getName().toLowerCase().endsWith(".jpg");
		}
	}

	/** Told which row of the list was tapped. */
	interface ItemListener {
		void onItemSelected(PhotoItemLayout item);
	}

	/** A tapped row opens its panorama. */
	static class PageListener implements ItemListener {
		private final GalleryActivity activity;

		PageListener(GalleryActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemSelected(PhotoItemLayout item) {
			// Finds the tapped row's position; -1 if the row has already been removed.
			int position = activity.photoViews.indexOf(item);
			if (position != -1)
				activity.showPopupAndOpen(position);
		}
	}

	/** One row of the list: the panorama's date over its thumbnail; both open a context menu. */
	static class PhotoItemLayout extends LinearLayout implements View.OnClickListener {
		final TextView dateView;
		final PhotoThumbView thumbView;
		private final ItemListener listener;

		PhotoItemLayout(GalleryActivity activity, PhotoEntry photo, Bitmap thumbnail) {
			super(activity);
			// All rows share the activity's PageListener.
			listener = activity.pageListener;
			setOrientation(LinearLayout.VERTICAL);
			// The bottom padding makes the gap between rows.
			setPadding(0, 0, 0, activity.gapPixels);
			dateView = new TextView(activity);
			dateView.setText(photo.getDate());
			thumbView = new PhotoThumbView(activity);
			// Each thumbnail has a fixed size of row width by thumbWidth, and CENTER_CROP fills it
			// by cropping the wide panorama.
			thumbView.setLayoutParams(new LinearLayout.LayoutParams(activity.screenWidth, activity.thumbWidth));
			thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			thumbView.setImageBitmap(thumbnail);
			addView(dateView);
			addView(thumbView);
			dateView.setOnClickListener(this);
			thumbView.setOnClickListener(this);
			// A long press on either view makes the activity build its context menu for that view.
			activity.registerForContextMenu(dateView);
			activity.registerForContextMenu(thumbView);
		}

		@Override
		public void onClick(View v) {
			listener.onItemSelected(this);
		}
	}

	/** Loads the next screenful of thumbnails from the given offset and adds their rows. */
	static class ThumbnailTask extends AsyncTask<Integer, Object, Integer> {
		private final GalleryActivity activity;
		private ArrayList photos;

		ThumbnailTask(GalleryActivity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread: the background loop works on a snapshot, since deletions
			// change the activity's list meanwhile.
			photos = new ArrayList(activity.photos);
		}

		@Override
		protected Integer doInBackground(Integer... offsets) {
			// One batch runs from the offset for visibleCount rows, clipped to the list: an offset
			// of 7 with 7 rows per batch and 10 photos loads 7 to 9.
			int end = Math.min(photos.size(), offsets[0] + activity.visibleCount);
			int i;
			for (i = offsets[0]; i < end && !isCancelled(); i++) {
				PhotoEntry photo = (PhotoEntry) photos.get(i);
				// The prepared copy with the same file name is preferred because it is smaller to
				// decode; the original is used while no copy exists.
				File prepared = new File(activity.picturesDir, new File(photo.getPath()).getName());
				// Decoding happens here, and the row is built on the UI thread in
				// onProgressUpdate.
				publishProgress(photo, thumbnail(prepared.exists() ? prepared.getPath() : photo.getPath(), activity.screenWidth));
			}
			return i;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// A row is skipped if the task was cancelled or its entry was deleted in the meantime.
			if (isCancelled() || !activity.photos.contains(values[0]))
				return;
			PhotoItemLayout item = new PhotoItemLayout(activity, (PhotoEntry) values[0], (Bitmap) values[1]);
			activity.photoViews.add(item);
			activity.listLayout.addView(item);
			// Advanced per row, so the scroll check sees the progress of a batch still running.
			activity.loadOffset = activity.photoViews.size();
		}

		@Override
		protected void onPostExecute(Integer end) {
			activity.loadOffset = activity.photoViews.size();
			// The spinner hides only once preparation has finished or cannot run.
			if (activity.loadingFinished || !activity.storageMounted)
				activity.loadingSpinner.setVisibility(View.GONE);
		}
	}

	/** A picture decoded at about the given width. */
	static Bitmap thumbnail(String path, int width) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// The sample size doubles while halving still keeps the width at or above the target: 8000
		// wide with a target of 1080 stops at 4, decoding 2000 wide.
		while (options.outWidth / (options.inSampleSize * 2) >= width)
			options.inSampleSize *= 2;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Prepares the panoramas that have no picture yet: writes a screen-wide copy of each into the
	 * pictures folder, which the thumbnails are then read from.
	 */
	static class LoadPanoramasTask extends AsyncTask<Void, Void, Integer> {
		private final GalleryActivity activity;
		private final boolean first;

		LoadPanoramasTask(GalleryActivity activity, android.content.Context context, boolean first) {
			this.activity = activity;
			this.first = first;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int prepared = 0;
			// The folder is created so that the first write can succeed.
			activity.picturesDir.mkdirs();
			// Iterates over a copy, since the UI thread may remove entries.
			for (Object photo : new ArrayList(activity.photos)) {
				String name = new File(((PhotoEntry) photo).getPath()).getName();
				if (isCancelled())
					break;
				// Already prepared names are skipped; the lock matches the deletion code on the UI
				// thread.
				synchronized (activity.pictureFileNames) {
					if (activity.pictureFileNames.contains(name))
						continue;
				}
				// Each copy is decoded at about row width and saved as a JPEG at quality 90.
				Bitmap picture = thumbnail(((PhotoEntry) photo).getPath(), activity.screenWidth);
				try {
					FileOutputStream out = new FileOutputStream(new File(activity.picturesDir, name));
					try {
						picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
					} finally {
						out.close();
					}
					prepared++;
				} catch (Exception e) {
					// On any failure the partly written file is removed and its name is not
					// recorded, so a later run tries it again.
					new File(activity.picturesDir, name).delete();
					continue;
				}
				synchronized (activity.pictureFileNames) {
					// Recorded only after a successful write.
					activity.pictureFileNames.add(name);
				}
			}
			return prepared;
		}

		@Override
		protected void onPostExecute(Integer prepared) {
			// Runs on the UI thread only when the task was not cancelled, so a cancelled run
			// leaves loadingFinished false.
			activity.loadingFinished = true;
			activity.missingCount = Math.max(0, activity.photos.size() - activity.pictureFileNames.size());
			// If a thumbnail batch is still running, its own onPostExecute hides the spinner
			// instead.
			if (activity.thumbnailTask == null || activity.thumbnailTask.getStatus() == AsyncTask.Status.FINISHED)
				activity.loadingSpinner.setVisibility(View.GONE);
			// The toast appears only for the run started in onCreate, and only when at least one
			// copy was written.
			if (first && prepared > 0)
				activity.showPreparationDoneToast();
		}
	}

	/** Near the end of the rows shown, loads the next screenful. */
	static class ScrollPageListener implements MyScrollView.ScrollListener {
		private final GalleryActivity activity;

		ScrollPageListener(GalleryActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onScrolled(int top) {
			// Loading waits until the view's bottom is within one thumbnail height of the list's
			// end: with a list 2200 high, a screen of 1920 and a thumbnail of 304, top 0 gives
			// 2224, so it loads; it also stops once every photo has a row.
			if (top + AdFlags.screenHeight + activity.thumbWidth < activity.listLayout.getHeight()
					|| activity.loadOffset >= activity.photos.size())
				return;
			// Only one batch runs at a time.
			if (activity.thumbnailTask == null || activity.thumbnailTask.getStatus() == AsyncTask.Status.FINISHED) {
				activity.thumbnailTask = new ThumbnailTask(activity);
				activity.thumbnailTask.execute(activity.loadOffset);
			}
		}
	}

	/** Opens the panorama at the position in the equirectangular viewer, with the others to page through. */
	static class ShowPopupRunnable implements Runnable {
		private final GalleryActivity activity;
		private final int position;

		ShowPopupRunnable(GalleryActivity activity, int position) {
			this.activity = activity;
			this.position = position;
		}

		@Override
		public void run() {
			// The paths cover every photo, not only the loaded rows, and position indexes into
			// them.
			String[] paths = activity.getPhotoPaths();
			if (activity.popupDialog != null && activity.popupDialog.isShowing())
				activity.popupDialog.dismiss();
			// The dialog is closed before this check so that it closes even when nothing opens.
			if (paths == null || activity.isFinishing())
				return;
			int[] degrees = new int[paths.length];
			// Every image is passed with 360 degrees.
			java.util.Arrays.fill(degrees, 360);
			Intent intent = new Intent(activity, EquiViewerActivity.class);
			intent.putExtra("IMAGES_LIST", paths);
			intent.putExtra("DEGREES_LIST", degrees);
			intent.putExtra("IMAGE_INDEX", position);
			activity.startActivity(intent);
		}
	}

	/** Deleting removes the panorama's image, its prepared picture and its row. */
	static class DeleteConfirmListener implements DialogInterface.OnClickListener {
		private final GalleryActivity activity;
		private final int position;

		DeleteConfirmListener(GalleryActivity activity, int position) {
			this.activity = activity;
			this.position = position;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The cancel button, or a position beyond a list that has shrunk since the menu
			// opened, only closes the dialog.
			if (which != DialogInterface.BUTTON_POSITIVE || position >= activity.photos.size()) {
				dialog.dismiss();
				return;
			}
			// The entry is removed first, then the original file and its prepared copy.
			File file = new File(((PhotoEntry) activity.photos.remove(position)).getPath());
			file.delete();
			new File(activity.picturesDir, file.getName()).delete();
			synchronized (activity.pictureFileNames) {
				activity.pictureFileNames.remove(file.getName());
			}
			// A row exists only if its thumbnail was loaded; loadOffset drops with it to stay
			// equal to photoViews.size().
			if (position < activity.photoViews.size()) {
				activity.listLayout.removeView((View) activity.photoViews.remove(position));
				activity.loadOffset--;
			}
		}
	}
}
