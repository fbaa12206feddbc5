/*
 * Holds app-wide static state: device traits set by the launcher, the signed-in account's fields,
 * flags telling screens to reload, and feed counters. Sign-up copies the server's account into
 * these fields and isCurrentUser reads them back. The static helpers cover preference writes, tag
 * strings, EXIF GPS text, stream copying, copying assets into a folder and resolving picked image
 * URIs to file paths.
 */
package app.nearme;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Session and settings state shared by the screens, and the small helpers they call.
 */
public class AppSettings {

	/** Preferences file of the session (cookies under "dmdcookies"); "DMDPref" is a separate file. */
	public static final String PREFS_NAME = "PanoramanPrefs";

	/** Owner name of panoramas uploaded without an account. */
	public static final String ANONYMOUS_USER = "anonymous";

	// Device, set by the launcher
	public static boolean isTablet = false;
	public static boolean defaultLandscape = false;
	public static String notificationId = null;
	/**
	 * Set once when the class loads: true on releases before Android 10 (API 29).
	 */
	public static boolean needsStoragePermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;

	// Account
	public static boolean loggedIn = false;
	public static boolean hasAccount = false;
	public static boolean accountFetched = false;
	public static String publicId = null;
	public static String username = null;
	public static String ppeId = null;
	public static String bio = null;
	public static int numFavPanos = 0;
	public static int numFavUsers = 0;
	public static int numPubPanos = 0;
	public static int numFans = 0;
	public static int sumVotes = 0;
	public static boolean featureFlag1, featureFlag2, featureFlag3, featureFlag4, featureFlag5;

	// What the screens reload
	public static boolean favoritesChanged = false;
	public static boolean needsFeedRefresh = false;
	public static boolean needsGalleryRefresh = false;
	public static boolean needsNearmeRefresh = false;
	public static boolean needsProfileRefresh = false;
	public static boolean cacheCleared = false;
	public static boolean openTrendingTab = false;

	// Feed
	public static int publicFeedUpdates = 0;
	public static int privateFeedUpdates = 0;
	public static int newFeedItemCount = 0;
	public static int feedOffset = 0;

	public static void saveState(Context context, int loginState) {
		// apply() puts the value in the in-memory preferences at once and writes the file in the
		// background.
		context.getSharedPreferences(PREFS_NAME, 0).edit().putInt("login_state", loginState).apply();
	}

	public static void saveFeedOffset(Context context, int offset) {
		context.getSharedPreferences(PREFS_NAME, 0).edit().putInt("feed_offset", offset).apply();
	}

	public static void applyFeedUpdates(Context context, int updates) {
		newFeedItemCount = updates;
	}

	public static void registerNotification(Context context, String id) {
		context.getSharedPreferences(PREFS_NAME, 0).edit().putString("notification_id", id).apply();
	}

	public static boolean isCurrentUser(String name) {
		// Stays false while logged out even if a username is still stored; a null name also gives
		// false.
		return loggedIn && username != null && username.equals(name);
	}

	/** The anonymous owner shows neither avatar nor name. */
	public static boolean isHiddenUser(String name) {
		// Case-insensitive, so "Anonymous" matches too; null gives false.
		return ANONYMOUS_USER.equalsIgnoreCase(name);
	}

	public static boolean isExcludedUser(String name) {
		return isBlank(name) || isHiddenUser(name);
	}

	public static boolean isBlank(String s) {
		// Whitespace-only counts as blank: " " gives true.
		return s == null || s.trim().isEmpty();
	}

	public static String defaultIfEmpty(String s, String defaultValue) {
		return isBlank(s) ? defaultValue : s;
	}

	/** "a,b,c" from [a, b, c]; null for no list. */
	public static String joinTags(List<String> tags) {
		// An empty list gives "", not null.
		if (tags == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (String tag : tags) {
			// A comma goes only between items: [a, b] gives "a,b". Only tags with no comma and no
			// edge spaces survive a round trip through splitTags.
			if (sb.length() > 0)
				sb.append(",");
			sb.append(tag);
		}
		return sb.toString();
	}

	public static List<String> splitTags(String tags) {
		List<String> list = new ArrayList<String>();
		if (tags != null) {
			// Pieces are trimmed and empty ones dropped: " a, ,b ," gives [a, b]. Null input gives
			// an empty list, never null.
			for (String tag : tags.split(",")) {
				if (!tag.trim().isEmpty())
					list.add(tag.trim());
			}
		}
		return list;
	}

	public static String getStorageDir(Context context) {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static int getExportWidth() {
		// Width in pixels that ExportActivity passes to renderToFile.
		return 4096;
	}

	public static int log2(int n) {
		// Floor of log2, with 0 and negatives treated as 1: 4096 has 19 leading zeros and gives
		// 12, 5000 also gives 12, and 0 gives 0.
		return 31 - Integer.numberOfLeadingZeros(Math.max(n, 1));
	}

	/** Degrees as the EXIF rational "d/1,m/1,s/1000". */
	public static String toGpsString(double degrees) {
		// Each part is truncated, and seconds keep three decimals: 12.5 gives d=12, rest=30.0,
		// m=30, s=0, so "12/1,30/1,0/1000".
		int d = (int) degrees;
		double rest = (degrees - d) * 60;
		int m = (int) rest;
		int s = (int) Math.round((rest - m) * 60 * 1000);
		return d + "/1," + m + "/1," + s + "/1000";
	}

	public static void copyStream(String path, InputStream in) throws IOException {
		OutputStream out;
		try {
			out = new FileOutputStream(path);
		} catch (IOException e) {
			// Closing the input before rethrowing means it is closed on every path, not just after
			// a copy.
			in.close();
			throw e;
		}
		try {
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at end of stream, which ends the loop.
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		} finally {
			out.close();
			in.close();
		}
	}

	/** Copies the app's assets into the viewer's assets folder, once. */
	public static void prepareAssets(Context context, String dir) {
		new File(dir).mkdirs();
		AssetManager assets = context.getAssets();
		try {
			// Lists only top-level asset names; if listing fails, the whole copy stops quietly.
			for (String name : assets.list("")) {
				File target = new File(dir, name);
				// An existing file is never overwritten, so a changed asset is not copied again.
				if (target.exists())
					continue;
				try {
					// Opening a folder name throws, and deleting the target also removes a partly
					// written file.
					copyStream(target.getPath(), assets.open(name));
				} catch (IOException e) {
					// a folder, not a file, or a copy that did not complete
					target.delete();
				}
			}
		} catch (IOException e) {
		}
	}

	/** File path of a picked image: the file itself, or the media store's data column. */
	public static String resolvePath(Context context, Uri uri) {
		if (uri == null)
			return null;
		// A file URI already holds the path; other schemes go through the media store query.
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		// The content resolver can return no cursor.
		if (cursor == null)
			return null;
		try {
			// The first row's DATA column, or null when the query finds no row; the cursor is
			// closed either way.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
