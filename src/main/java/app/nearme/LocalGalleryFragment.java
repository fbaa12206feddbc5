/*
 * Shows the panoramas stored on the device in a vertical list and lets the user open, edit,
 * delete, upload, share and export them. LoadLocalTask scans the storage folders off the main
 * thread and swaps the result into GalleryAdapter, whose rows send taps through touchListener,
 * itemListener and actionListener. The share button opens a context menu, and its choices start
 * UploadTask, an export screen or a share intent; all of them find their row through the static
 * selectedIndex, so that index must be set before the menu opens. An uploaded link is kept in the
 * panorama folder's url.txt, and an exported image path is read from link.txt; both are serialized
 * maps keyed by the folder path with a trailing slash. The static flags refreshOnResume and
 * reloadOnResume let other screens ask for a reload on the next onResume.
 */
package app.nearme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;

import com.welletor.panorama.R;
import com.welletor.panoraman.AccountActivity;
import com.welletor.panoraman.EditInfoActivity;
import com.welletor.panoraman.ExportActivity;
import com.welletor.panoraman.ExportPhotoVideoActivity;
import com.welletor.panoraman.ImageDetailActivity;
import com.welletor.panoraman.PartialImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LocalGalleryFragment extends Fragment
{
	/**
	 * Counts GalleryAdapter constructions across all instances of this fragment; each adapter
	 * copies the current value into its adapterId, which only appears in log output.
	 */
	private static int instanceCount = 0;
	/**
	 * Incremented in every onCreate; the new value seeds pendingRefreshes, so the nth fragment
	 * created starts with n pending refreshes.
	 */
	private static int createdCount = 0;
	/**
	 * Counts down once per resume that sees refreshOnResume; the shared flag is cleared only by a
	 * resume that finds this at zero or below. Example with 2: first resume 2→1, second 1→0, third
	 * sees 0, clears the flag and goes to -1; all three resumes reload.
	 */
	private int pendingRefreshes = 0;
	private int instanceId = 0;
	/**
	 * Static, so every live instance of this fragment sees the same value; onResume reads both
	 * flags and resets them.
	 */
	public static boolean refreshOnResume = false;
	public static boolean reloadOnResume = false;
	/**
	 * Row whose share button last opened the context menu; getPanoramaUrl, onContextItemSelected,
	 * the upload prompts and the export result all index the adapter with it. It stays -1 until
	 * the first share tap.
	 */
	public static int selectedIndex = -1;

	/**
	 * Request codes told apart in onActivityResult; EDIT and VIEW share one branch, and
	 * REQUEST_GET_ACCOUNT has no branch, so its result falls through the switch.
	 */
	private static final int REQUEST_ACTION_EDIT = 14;
	private static final int REQUEST_ACTION_VIEW = 15;
	private static final int REQUEST_GET_ACCOUNT = 16;
	private static final int REQUEST_EXPORT = 17;
	
	/**
	 * Callbacks for taps on a row's preview image; position is the adapter position captured when
	 * the row was last bound.
	 */
	private interface ItemClickListener
	{
		void onItemClick(View view, int position);

		void onItemLongClick(View view, int position);
	}
	
	/**
	 * Fired for a row's share, edit or delete button once the touch is released; the switch in the
	 * implementation goes by view.getId(), not by the id argument.
	 */
	private interface ActionClickListener
	{
		void onAction(View view, int id, int position);
	}
	
	/**
	 * Contextual bar shown during multi-select; created on the first long press and finished when
	 * the selection empties, on delete, or on reload.
	 */
	private ActionMode actionMode;
	private SwipeRefreshLayout swipeRefresh;
	private RecyclerView recyclerView;
	private GalleryAdapter adapter;
	/**
	 * True while multi-select is active; selectedItems then holds adapter positions, which
	 * onBindViewHolder reads to highlight rows.
	 */
	private boolean selectionMode;
	private ArrayList<Integer> selectedItems;
	private SensorManager sensorManager;
	private Sensor sensor;
	/**
	 * firstLoad is true from onCreate until the first onCreateView; loading is true while a
	 * LoadLocalTask runs and blocks overlapping loads; pendingDelayedRefresh keeps a visibility
	 * request that arrived before the view existed.
	 */
	private boolean firstLoad, loading, pendingDelayedRefresh;
	private SimpleDateFormat dateFormat;
	/**
	 * Read from preferences on each resume; it only has effect for a logged-in upload, where it
	 * sends pub=0.
	 */
	private boolean uploadedPrivate;
	/**
	 * Chooses which single folder onResume's reload path opens; LoadLocalTask scans both folders
	 * whatever its value.
	 */
	private boolean useExternalSdCard;
	private int uploadPosition;

	/**
	 * The column width is the full screen width, so each preview spans the row and setPanoWidth
	 * derives its height from it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.e("rmh", "local oncreate view");
		View rootView = inflater.inflate(R.layout.local_gallery_fragment, container, false);

		swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayoutLocalGallery);
		recyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerViewLocalGallery);

		selectedItems = new ArrayList<Integer>();
		adapter = new GalleryAdapter(getActivity());
		adapter.setColumnWidth(getActivity().getResources().getDisplayMetrics().widthPixels);

		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A pull during a running load is ignored, so two tasks never race to replace the
				// list.
				if (loading) {
					return;
				}
				// Pull-to-refresh stays disabled until LoadLocalTask.onPostExecute or the
				// permission-denied branch enables it again.
				swipeRefresh.setEnabled(false);
				loadPanoramas();
			}
		});

		
		// A setMenuVisibility(true) that came before the view existed is honoured here with the
		// same 300 ms delayed load, skipped if a load has started by then.
		if (pendingDelayedRefresh)
			swipeRefresh.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!loading) {
						swipeRefresh.setRefreshing(true);
						swipeRefresh.setEnabled(false);
						loadPanoramas();
					}
				}
			}, 300);
		
		// Clearing both flags means later visibility changes go straight through
		// setMenuVisibility, which only loads when firstLoad is false.
		pendingDelayedRefresh = false;
		firstLoad = false;
		return rootView;
	}
	
	/**
	 * Edit or view screens returning RESULT_OK or RESULT_FIRST_USER trigger a full reload. An
	 * export returning RESULT_OK shares the exported image of the row at selectedIndex, so that
	 * index must still point at the row that started the export.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("rmh","akal: " + requestCode);
		switch (requestCode)
		{
		case REQUEST_ACTION_EDIT:
		case REQUEST_ACTION_VIEW:
			if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_FIRST_USER)
			{
				Log.e("rmh", "details refreshing");
				swipeRefresh.setRefreshing(true);
				swipeRefresh.setEnabled(false);
				loadPanoramas();
			}
			break;
		case REQUEST_EXPORT:
		    Log.e("rmh","onActivityResult:"+selectedIndex);
			if (resultCode != Activity.RESULT_OK)
				break;
            Toast.makeText(getActivity(), R.string.equi_exported_msg, Toast.LENGTH_SHORT).show();
			String newPath = findLinkedPath(adapter.getItem(selectedIndex).getPath());
			if (newPath != null)
				shareImage(newPath);
			break;
		}
	}

	/**
	 * Builds the panorama list on a worker thread and hands it to the adapter on the main thread;
	 * loading brackets the run so other triggers skip while it is busy.
	 */
	private class LoadLocalTask extends AsyncTask<Void, Void, Void>
	{
		private ArrayList<PanoInfo> panoramas;

		@Override
		protected void onPreExecute()
		{
			loading = true;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			panoramas = new ArrayList<PanoInfo>();
			// Both the app storage folder and the fixed external card folder are scanned; only
			// directories whose names don't start with a dot become entries, and load() reads each
			// one's stored info.
			File panoDirectory = new File(AppSettings.getStorageDir(getActivity()) + "/" + ".DMD_Pano/");
			File[] panos = panoDirectory.listFiles(new FileFilter()
			{
				public boolean accept(File pathname)
				{
					if (pathname.isDirectory() && !pathname.getName().startsWith("."))
						return true;
					return false;
				}
			});
			// listFiles returns null when the folder is missing or unreadable, so such a folder
			// just adds no entries.
			if (panos != null)
			for (int i = 0; i < panos.length; i++)
			{
				PanoInfo panoInfo = new PanoInfo(panos[i].getName(), panos[i].getPath());
				panoInfo.load();
				panoramas.add(panoInfo);
			}
			// When the fragment is detached mid-scan the task is cancelled; AsyncTask then calls
			// onCancelled instead of onPostExecute, which would touch the adapter and views.
			if (getActivity() == null)
			{
				cancel(true);
				return null;
			}
			File panoDirectory2 = new File("/storage/extSdCard/Android/data/" + getActivity().getPackageName() + "/Panoramas/");
			File[] panos2 = panoDirectory2.listFiles(new FileFilter()
			{
				public boolean accept(File pathname)
				{
					if (pathname.isDirectory() && !pathname.getName().startsWith("."))
					{
						return true;
					}
					return false;
				}
			});
			if (panos2 != null)
			for (int i = 0; i < panos2.length; i++)
			{
				PanoInfo item = new PanoInfo(panos2[i].getName(), panos2[i].getPath());
				item.load();
				panoramas.add(item);
			}
			// Order comes from PanoInfo's own Comparable implementation.
			Collections.sort(panoramas);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			Log.e("rmh", "post execute local " + panoramas.size());
			loading = false;
			// Selected positions refer to the old list, so multi-select ends before the list is
			// replaced.
			if (selectionMode && actionMode != null)
			{
				actionMode.finish();
			}
			// The list is replaced whole and the adapter told everything changed, so any stored
			// positions from before are reset.
			adapter.items.clear();
			adapter.items.addAll(panoramas);
			adapter.notifyDataSetChanged();
			swipeRefresh.setRefreshing(false);
			swipeRefresh.setEnabled(true);
		}
	}

	// Uploads a local panorama and stores the returned link next to it
	private class UploadTask extends AsyncTask<PanoInfo, Integer, String>
	{
		ProgressDialog progressDialog;
		PanoInfo panoInfo;
		String error;
		String status;
		/**
		 * What happens after a successful upload: 1 shares the link, 2 copies it to the clipboard,
		 * any other value only stores it.
		 */
		int action = 0;
		public UploadTask(int action) { this.action = action; }

		/**
		 * Returns fallback for null, empty or whitespace-only input, otherwise the value
		 * untrimmed: "  " gives the fallback, " a " stays " a ".
		 */
		private String firstNonBlank(String value, String fallback)
		{
			if (value == null || value.isEmpty() || value.trim().isEmpty())
				return fallback;
			return value;
		}

		/**
		 * Splits on commas, trims each piece, drops empty pieces and joins with single commas: "
		 * sea, ,sky ,," becomes "sea,sky". Null or "" is returned as given.
		 */
		private String normalizeTags(String rawTags)
		{
			if (rawTags == null || rawTags.isEmpty())
				return rawTags;
			String[] parts = rawTags.trim().split(",");
			String tags = "";
			for (int i = 0; i < parts.length; ++i) {
				String part = parts[i].trim();
				if (part.isEmpty()) continue;
				if (!tags.isEmpty()) tags += ",";
				tags += part;
			}
			return tags;
		}

		/**
		 * Builds one multipart request (data.txt, the numbered images, then form fields), sends it
		 * and parses the JSON reply. Returns the "epid" value when status is "ok"; returns null
		 * with error set for status "error", and null for any exception or other status.
		 */
		@Override
		protected String doInBackground(PanoInfo... uri)
		{
			panoInfo = uri[0];

			String urlString = "https://uploads.example/php/upload.php?android=1";

			String panoUrl = null;
			MultipartUploader multipart = null;
			try
			{
				// A construction failure is swallowed and multipart stays null, so the next
				// addFilePart throws and the catch below returns null.
				multipart = new MultipartUploader(getActivity(), urlString, "UTF-8");
			}
			catch (Exception e1)
			{
			}

			File data = null;
			try
			{
				Log.e("rmh", "upload11");
				data = new File(panoInfo.getPath() + "/data.txt");
				multipart.addFilePart("data", data);

				// The image count is the run of digits ending the first line of data.txt, after at
				// least one non-digit: "images 12" gives 12. A read failure, an empty file or no
				// trailing digits leaves 0, and only data.txt is sent.
				int numImages = 0;
				try
				{
					FileInputStream fis = new FileInputStream(data);
					BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
					String line = reader.readLine();
					fis.close();
					Pattern pattern = Pattern.compile("[^0-9]+([0-9]+)$");
					Matcher matcher = pattern.matcher(line);
					if (matcher.find())
					{
						String theOneYouWant = matcher.group(1);
						numImages = Integer.parseInt(theOneYouWant);
					}
				}
				catch (Exception e)
				{
					Log.e("", e.getMessage() == null ? "null" : e.getMessage());
				}
				Log.e("", "Number Images:" + numImages);
				for (int i = 0; i < numImages; i++)
				{
					// Names are "00", the index padded to two digits, then "+0.jpeg": i=3 gives
					// "0003+0.jpeg", i=12 gives "0012+0.jpeg"; from 100 the index takes three
					// digits.
					String name = String.format(Locale.US, "00%02d+0.jpeg", i);
					String imgPath = panoInfo.getPath() + "/" + name;
					File imgFile = new File(imgPath);
					multipart.addFilePart("uploaded_file[]", imgFile);
				}
			}
			catch (Exception e)
			{
				Log.e("", e.getMessage() == null ? "null" : e.getMessage());
				return null;
			}

			PackageInfo pInfo = null;
			try
			{
				try
				{
					// A lookup failure leaves pInfo null, and appVersion then falls back to "n-a".
					pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				}
				catch (PackageManager.NameNotFoundException e)
				{
				}

				String title = firstNonBlank(panoInfo.getName(), "Untitled");
				String keywords = firstNonBlank(AppSettings.joinTags(panoInfo.getTags()), "");
				keywords = normalizeTags(keywords);
				String desc = firstNonBlank(panoInfo.getDescription(), "");
				String lat = firstNonBlank(String.valueOf(panoInfo.getLatitude()), "0.0");
				String lon = firstNonBlank(String.valueOf(panoInfo.getLongitude()), "0.0");
				String alt = firstNonBlank(String.valueOf(panoInfo.getAltitude()), "0.0");
				String dir = firstNonBlank(String.valueOf(panoInfo.getDirection()), "-1");
				String time = firstNonBlank(String.valueOf(panoInfo.getCreationTime()), "0");
				// Device fields prefer values stored with the panorama and fall back to the
				// current device's Build values.
				String deviceModel = firstNonBlank(panoInfo.getDeviceModel(), android.os.Build.MANUFACTURER);
				String deviceOSName = firstNonBlank(panoInfo.getDeviceOsName(), "Android");
				String deviceOSVersion = firstNonBlank(panoInfo.getDeviceOsVersion(), "" + android.os.Build.VERSION.RELEASE + ", " + android.os.Build.DISPLAY);
				String deviceMachName = firstNonBlank(panoInfo.getDeviceMachName(), android.os.Build.PRODUCT);
				String deviceHWModel = firstNonBlank(panoInfo.getDeviceHwModel(), android.os.Build.MODEL);
				String appVersion = firstNonBlank(panoInfo.getAppVersion(), "" + (pInfo != null ? pInfo.versionName : "n-a"));
				// The pairs are joined without URL encoding; Base64.DEFAULT wraps lines and ends
				// with a newline, and the server receives that text as the meta field.
				String metaSrting = "device_model=" + deviceModel + "&device_osname=" + deviceOSName + "&device_osversion="
						+ deviceOSVersion + "&device_machname=" + deviceMachName + "&device_hwmodel=" + deviceHWModel
						+ "&app_version=" + appVersion;

				byte[] buffer = metaSrting.getBytes();

				byte[] encoded = Base64.encode(buffer, Base64.DEFAULT); // android.util.Base64
				String meta = new String(encoded);

				// The api_key field is sent only for anonymous uploads.
				if (!AppSettings.loggedIn)
					multipart.addFormField("api_key", "YOUR_API_KEY");

				multipart.addFormField("pano", title);
				multipart.addFormField("tags", keywords);
				multipart.addFormField("description", desc);
				// pub=0 needs both the private preference and a login, so anonymous uploads are
				// always sent with pub=1.
				if (uploadedPrivate && AppSettings.loggedIn)
					multipart.addFormField("pub", Integer.toString(0));
				else
					multipart.addFormField("pub", Integer.toString(1));
				multipart.addFormField("lat", lat);
				multipart.addFormField("lon", lon);
				multipart.addFormField("altitude", alt);
				multipart.addFormField("direction", dir);
				multipart.addFormField("ctime", time);
				multipart.addFormField("meta", meta);

				// Progress moves in two fixed steps around the blocking execute call; it does not
				// track bytes sent.
				progressDialog.setProgress(50);
				String result = multipart.execute();
				progressDialog.setProgress(100);

				// A null reply leaves panoUrl null; a missing "status", "epid" or "error" key
				// makes getString throw, which the catch turns into null.
				if (result != null)
				{
					Log.e("", "response: " + result);
					JSONObject json = new JSONObject(result);
					status = json.getString("status");
					if (status != null)
					{
						if (status.equals("ok"))
						{
							panoUrl = json.getString("epid");
						}
						else if (status.equals("error"))
						{
							error = json.getString("error");
							return null;
						}
					}
				}

				return panoUrl;
			}
			catch (Exception e)
			{
				Log.e("", e.getMessage() == null ? "null" : e.getMessage());
				return null;
			}

		}

		/**
		 * Maps a server error code to a short numbered suffix for the toast: "BAD_UPLOAD" gives
		 * "(error 4)". Null or any unknown code gives "", leaving only the base message.
		 */
		private String errorMessage(String error)
		{
			if (error != null)
			{
				if (error.equals("NO_AUTH"))
					return "(error 1)";
				if (error.equals("BAD_DATA"))
					return "(error 2)";
				if (error.equals("NO_UPLOADS"))
					return "(error 3)";
				if (error.equals("BAD_UPLOAD"))
					return "(error 4)";
				if (error.equals("MISSING_UPLOAD"))
					return "(error 5)";
				if (error.equals("INCOMPLETE_REQUEST"))
					return "(error 6)";
				if (error.equals("BAD_ASP"))
					return "(error 7)";
				if (error.equals("IMPOSSIBLE_VALUES"))
					return "(error 8)";
				if (error.equals("BAD_REQUEST"))
					return "(error 9)";
				if (error.equals("NO_PDIR"))
					return "(error 10)";
			}
			return "";
		}

		/**
		 * On success a one-entry map from folder path to link is written to url.txt, replacing the
		 * old file, before the activity check, so the link is kept even when the screen is gone;
		 * getPanoramaUrl later reads it to offer share, copy or re-upload.
		 */
		@Override
		protected void onPostExecute(String id)
		{
			progressDialog.dismiss();
			if (id != null)
			{
				Map<String, String> trackerParams = new HashMap<String, String>();

				trackerParams.put("status", "success");
				String panoUrl = "http://links.example/" + id;

				LinkedHashMap<String, String> linkedMap = new LinkedHashMap<String, String>();
				// The key gets a trailing slash to match getPanoramaUrl's lookup: "/x/pano1" is
				// stored as "/x/pano1/".
				linkedMap.put(panoInfo.getPath() + (!panoInfo.getPath().endsWith("/") ? "/" : ""), panoUrl);
				saveLinkMap(linkedMap, panoInfo.getPath() + "/url.txt");
				if (getActivity() == null || getActivity().isFinishing())
					return;
				
				if (action == 1)
					shareUrl(panoUrl);
				else
				if (action == 2)
				{
					ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("label", panoUrl);
					clipboard.setPrimaryClip(clip);
					Toast.makeText(getActivity(), R.string.the_url_is_copied_to_your_clipboard, Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				// A cancelled task shows nothing; a server error shows the base message plus its
				// numbered suffix; any other failure shows only the base message.
				Map<String, String> trackerParams = new HashMap<String, String>();

				// Both branches check for a live activity before using it.
				if (getActivity() == null || getActivity().isFinishing())
					return;
				if (isCancelled())
				{
					trackerParams.put("status", "canceled");
				}
				else if (error != null)
				{
					trackerParams.put("status", error);
					Toast.makeText(
							getActivity(),
							getResources().getString(R.string.could_not_establish_a_connection) + " " + errorMessage(error),
							Toast.LENGTH_SHORT).show();
				}
				else
				{
					trackerParams.put("status", status);
					Toast.makeText(getActivity(), R.string.could_not_establish_a_connection, Toast.LENGTH_SHORT).show();
				}
			}
		}

		/**
		 * The dialog can't be dismissed by back or outside taps, so its Cancel button is the only
		 * way out; that click calls cancel(true), which interrupts the worker thread.
		 */
		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(getResources().getString(R.string.uploading_to_welletor));
			progressDialog.setCancelable(false);
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							UploadTask.this.cancel(true);
						}
					});
			progressDialog.show();
		}

		/**
		 * Only the first published value is applied.
		 */
		@Override
		protected void onProgressUpdate(Integer... values)
		{
			progressDialog.setProgress(values[0]);
		}

	}

	/**
	 * Each parameter is a panorama folder; the files directly inside are deleted, then the folder.
	 * File.delete only removes an empty directory and its result is ignored, so a folder that
	 * still holds a subfolder stays on disk without notice.
	 */
	private class DeleteTask extends AsyncTask<String, Void, Void>
	{
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("Delete");
			progressDialog.setMessage("Deleting panoramas...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(String... params)
		{
			if (params != null)
				for (int i = 0; i < params.length; i++)
				{
					File panoDir = new File(params[i]);
					// Paths that no longer exist are skipped.
					if (!panoDir.exists())
						continue;
					File[] images = panoDir.listFiles();
					if (images != null)
						for (int j = 0; j < images.length; j++)
							if (images[j] != null)
								images[j].delete();
					panoDir.delete();
				}
					return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			progressDialog.dismiss();
		}

	}

	/**
	 * Holds the views of one list row; setPanoWidth must run once on creation to size the image
	 * frame.
	 */
	private class GalleryViewHolder extends RecyclerView.ViewHolder
	{
		RelativeLayout rootLayout;
		FrameLayout frameLayout;
		PartialImageView panoView;
		ImageButton shareButton, editButton, deleteButton;
		TextView dateView;
		TextView nameView;

		public GalleryViewHolder(View view)
		{
			super(view);
			rootLayout = (RelativeLayout)view.findViewById(R.id.relativeLayoutRootLocalGalleryItem);
			frameLayout = (FrameLayout)view.findViewById(R.id.frameLayoutPanoLocalGalleryItem);
			panoView = (PartialImageView)view.findViewById(R.id.partialImageViewPanoLocalGalleryItem);
			LinearLayout buttonsLayout = (LinearLayout)view.findViewById(R.id.linearLayoutButtonsLocalGalleryItem);
			dateView = (TextView)view.findViewById(R.id.textViewDateLocalGalleryItem);
			nameView = (TextView)view.findViewById(R.id.textViewNameLocalGalleryItem);
			shareButton = (ImageButton)view.findViewById(R.id.imageButtonShareLocalGalleryItem);
			editButton = (ImageButton)view.findViewById(R.id.imageButtonEditLocalGalleryItem);
			deleteButton = (ImageButton)view.findViewById(R.id.imageButtonDeleteLocalGalleryItem);
		}

		/**
		 * Height is width / 2.5 rounded: a 1080 px wide row gets a 432 px high frame.
		 */
		public void setPanoWidth(int width)
		{
			android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams)frameLayout
					.getLayoutParams();
			params.width = width;
			params.height = (int)Math.round(width / 2.5);
			frameLayout.setLayoutParams(params);
		}
	}

	/**
	 * Owns the list shown on screen; LoadLocalTask replaces items whole, and the delete paths
	 * remove from it by position before the files go.
	 */
	private class GalleryAdapter extends RecyclerView.Adapter<GalleryViewHolder>
	{
		private LayoutInflater inflater;
		private ArrayList<PanoInfo> items;
		private int columnWidth;
		private int adapterId=0;

		public GalleryAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
			items = new ArrayList<PanoInfo>();
			// The id comes from the static counter and is only written to the log in getItem.
			adapterId = instanceCount;
			instanceCount++;
		}

		public void setColumnWidth(int columnWidth)
		{
			this.columnWidth = columnWidth;
		}
		
		/**
		 * Out-of-range indexes throw IndexOutOfBoundsException, including selectedIndex while it
		 * is still -1.
		 */
		public PanoInfo getItem(int itemIndex)
		{
			Log.e("rmh","getPanoItem: "+adapterId+"##"+itemIndex);
			return items.get(itemIndex);
		}

		@Override
		public int getItemCount()
		{
			return items.size();
		}

		/**
		 * The listeners and button tags capture the position at bind time, which is why the delete
		 * paths rebind the visible range after a removal.
		 */
		@Override
		public void onBindViewHolder(final GalleryViewHolder viewHolder, final int position)
		{
			PanoInfo panoInfo = items.get(position);
			// contains compares Integer values with equals, so a newly boxed position matches a
			// stored one.
			if (selectedItems != null && selectedItems.contains(new Integer(position)))
				viewHolder.rootLayout.setSelected(true);
			else
				viewHolder.rootLayout.setSelected(false);
			// dateFormat is created in onCreate, so binding relies on onCreate having run first.
			viewHolder.dateView.setText(dateFormat.format(panoInfo.getDate()));
			viewHolder.nameView.setText(panoInfo.getName());
			viewHolder.panoView.setVisibility(View.VISIBLE);
			viewHolder.panoView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					itemListener.onItemClick(v, position);
				}
			});
			viewHolder.panoView.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View v)
				{
					itemListener.onItemLongClick(v, position);
					return true;
				}
			});
			// Each button's tag holds the row position; touchListener reads it back on release and
			// passes it to actionListener.
			viewHolder.shareButton.setTag(new Integer(position));
			viewHolder.shareButton.setOnTouchListener(touchListener);
			viewHolder.editButton.setTag(new Integer(position));
			viewHolder.editButton.setOnTouchListener(touchListener);
			viewHolder.deleteButton.setTag(new Integer(position));
			viewHolder.deleteButton.setOnTouchListener(touchListener);
			// Picasso loads the preview file asynchronously; a new load into a recycled view
			// replaces the earlier request for that view.
			Picasso.with(getActivity()).load(new File(panoInfo.getPreviewPath())).into(viewHolder.panoView);
		}

		@Override
		public GalleryViewHolder onCreateViewHolder(ViewGroup viewGroup, int arg1)
		{
			View view = inflater.inflate(R.layout.local_gallery_item, viewGroup, false);
			GalleryViewHolder viewHolder = new GalleryViewHolder(view);
			viewHolder.setPanoWidth(columnWidth);

			return viewHolder;
		}

		/**
		 * Removal alone does not notify the RecyclerView; callers follow it with
		 * notifyItemRemoved.
		 */
		public PanoInfo removeItem(int position)
		{
			return items.remove(position);
		}
	}
	
	/**
	 * Press feedback for the row buttons: the view dims to half opacity on down and returns to
	 * full on up or cancel, and the action fires only on up. Returning true for down is what
	 * delivers the rest of the gesture here; a release fires even when the finger has left the
	 * button.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent ev)
		{
			float ALPHA = 0.5f;
			final View target = v;

			final int action = ev.getAction();
			switch (action)
			{

			case MotionEvent.ACTION_DOWN:
				target.setAlpha(ALPHA);
				return true;
			case MotionEvent.ACTION_MOVE:
				break;

			case MotionEvent.ACTION_UP:
				target.setAlpha(1f);
				// Touch events already arrive on the main thread, so runOnUiThread runs the action
				// at once.
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						actionListener.onAction(target, target.getId(), (Integer)target.getTag());
					}
				});
				Log.e("rmh","mOnClickListenerAction2:"+selectedIndex);
				return true;
			case MotionEvent.ACTION_CANCEL:
				target.setAlpha(1f);
				return true;
			}
			return false;

		}
	};
	
	/**
	 * In multi-select a tap toggles the row; the last deselection ends the mode. Otherwise the
	 * row's PanoInfo is passed as an extra to the detail screen.
	 */
	private ItemClickListener itemListener = new ItemClickListener()
	{
		@Override
		public void onItemClick(View view, final int position)
		{
			Integer positionObj = new Integer(position);
			if (selectionMode)
			{
				if (selectedItems.contains(positionObj))
				{
					// positionObj is an Integer, so this calls remove(Object) and removes by
					// value, not by index.
					selectedItems.remove(positionObj);
					actionMode.setTitle(selectedItems.size() + " selected");
					if (selectedItems.size() == 0)
					{
						// finish runs onDestroyActionMode while selectionMode is still true, so
						// that callback clears the list and rebinds the rows.
						actionMode.finish();
						selectionMode = false;
					}
				}
				else
				{
					selectedItems.add(positionObj);
					actionMode.setTitle(selectedItems.size() + " selected");
				}
				adapter.notifyItemChanged(positionObj);
			}
			else
			{
				Intent detailIntent = new Intent(getActivity(), ImageDetailActivity.class);
				detailIntent.putExtra("is_local", true);
				detailIntent.putExtra("is_linked", false);
				detailIntent.putExtra("panorama_item", adapter.getItem(position));
				detailIntent.putExtra("show_user_picture", false);
				startActivity(detailIntent);
			}
		}

		// Inside multi-select a long press toggles like a tap; outside it, the row becomes the
		// first selection and the contextual bar starts.
		@Override
		public void onItemLongClick(View view, int position)
		{
			Integer positionObj = new Integer(position);
			if (selectionMode)
			{
				if (selectedItems.contains(positionObj))
				{
					selectedItems.remove(positionObj);
					actionMode.setTitle(selectedItems.size() + " selected");
					if (selectedItems.size() == 0)
					{
						actionMode.finish();
						selectionMode = false;
					}
				}
				else
				{
					selectedItems.add(positionObj);
					actionMode.setTitle(selectedItems.size() + " selected");
				}
				adapter.notifyItemChanged(positionObj);
			}
			else
			{
				selectedItems.add(positionObj);
				adapter.notifyItemChanged(positionObj);
				selectionMode = true;
				// startSupportActionMode calls onCreateActionMode, which inflates the bar's delete
				// menu.
				actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(actionModeCallback);
				actionMode.setTitle(selectedItems.size() + " selected");
			}
		}
	};
	
	/**
	 * Delete asks for confirmation and then removes the row; edit opens the edit screen for a
	 * result that triggers a reload; share records the row and opens the context menu.
	 */
	private ActionClickListener actionListener = new ActionClickListener()
	{
		@Override
		public void onAction(final View view, int menuId, final int position)
		{
			switch (view.getId())
			{
			case R.id.imageButtonDeleteLocalGalleryItem:
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.delete_panorama).setMessage(R.string.are_you_sure)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								// The row leaves the list at once and its folder is deleted
								// afterwards on a worker thread, so the list updates without
								// waiting for disk work.
								PanoInfo selected = adapter.items.remove(position);
								String[] deleteList = new String[1];
								deleteList[0] = selected.getPath();
								adapter.notifyItemRemoved(position);
								// Rows after a removal move up, but their listeners and tags still
								// hold old positions; rebinding the visible range refreshes them.
								// Removing row 2 of rows 0–5 makes the old row 3 the new row 2.
								final int first = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
								final int last = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();
								adapter.notifyItemRangeChanged(first, last - first + 1);
								new DeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deleteList);
							}
						}).setNegativeButton(R.string.no, null);
				androidx.appcompat.app.AlertDialog dialog = builder.create();
				dialog.show();
				break;
			case R.id.imageButtonEditLocalGalleryItem:
				Intent editIntent = new Intent(getActivity(), EditInfoActivity.class);
				editIntent.putExtra("is_local", true);
				editIntent.putExtra("panorama_item", adapter.getItem(position));
				startActivityForResult(editIntent, REQUEST_ACTION_EDIT);
				break;
			case R.id.imageButtonShareLocalGalleryItem:
				Log.e("rmh","mOnClickListenerAction1:"+selectedIndex+" $$"+view.getTag());
				// selectedIndex must be set before showContextMenu, because onCreateContextMenu
				// reads it through getPanoramaUrl.
				selectedIndex=position;
				// Registration lasts only for this call, so the button has a context menu only
				// when opened from here.
				registerForContextMenu(view);
				
				view.showContextMenu();
				
				unregisterForContextMenu(view);
				Log.e("rmh","mOnClickListenerAction2:"+selectedIndex);

				break;
			}
		}
	};
	
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback()
	{
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.menu_content, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Returning false tells the framework the menu was left unchanged.
			return false; // Return false if nothing is done
		}

		// Only the delete item is handled; it confirms, removes all selected rows and deletes
		// their folders in one background task.
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			switch (item.getItemId())
			{
			case R.id.content_delete:
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.delete_panorama).setMessage(R.string.are_you_sure)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								// Sorting ascending and removing from the highest index down keeps
								// the positions still to remove valid: selection {4,1,7} becomes
								// [1,4,7], removed as 7, 4, 1, and deleteList holds those rows'
								// paths in that order.
								Collections.sort(selectedItems);
								String[] deleteList = new String[selectedItems.size()];
								for (int i = selectedItems.size() - 1, j = 0; i >= 0; i--, j++)
								{
									int index = selectedItems.get(i);
									PanoInfo item = adapter.removeItem(index);
									adapter.notifyItemRemoved(index);
									deleteList[j] = item.getPath();
								}
								// selectionMode is cleared before finish so onDestroyActionMode
								// does not rebind positions that were just removed.
								selectionMode = false;
								selectedItems.clear();
								mode.finish();
								final int first = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
								final int last = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();
								adapter.notifyItemRangeChanged(first, last - first + 1);
								new DeleteTask()
										.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deleteList);
							}
						}).setNegativeButton(R.string.no, null);
				androidx.appcompat.app.AlertDialog dialog = builder.create();
				dialog.show();
				return true;
			default:
				return false;
			}
		}

		// Runs for every exit from the bar. When selection is still active, the positions are
		// copied, the live list is cleared so rebinding shows no highlight, and each copied
		// position is rebound.
		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			if (selectionMode)
			{
				selectionMode = false;
				ArrayList<Integer> updateList = (ArrayList<Integer>)selectedItems.clone();
				selectedItems.clear();
				for (Integer index : updateList)
					adapter.notifyItemChanged(index);
			}
		}
	};
	
	/**
	 * When the page becomes visible with a view and after the first load, a reload runs 300 ms
	 * later unless one is in progress. Otherwise the request is remembered for onCreateView;
	 * becoming hidden clears a remembered request.
	 */
	@Override
	public void setMenuVisibility(final boolean visibility)
	{
		super.setMenuVisibility(visibility);
		pendingDelayedRefresh = visibility;
		if (visibility && getView() != null && !firstLoad)
		{
			pendingDelayedRefresh = false;
			swipeRefresh.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!loading)
					{
						swipeRefresh.setRefreshing(true);
						swipeRefresh.setEnabled(false);
						loadPanoramas();
					}
				}
			}, 300);
		}
	}

	/**
	 * Looks up the gyroscope, sets up the date format, numbers this instance and reads the
	 * external card preference.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.e("rmh","local oncreate");
		
		sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

		// No Locale is given, so month names follow the device's default locale.
		dateFormat = new SimpleDateFormat("HH:mm dd-MMM-yyyy");

		firstLoad = true;
		instanceId = createdCount;
		createdCount++;
		// Each new fragment gets as many refresh turns as fragments created so far.
		pendingRefreshes = createdCount;
    	useExternalSdCard = getActivity().getSharedPreferences("DMDPref",Context.MODE_PRIVATE).getBoolean("UseExternalSdCard", false);

	}
	
	/**
	 * Zero until the first sensor event, which only stamps the time; every later event adds to the
	 * static tilt in PartialImageView, whose values are shared by all its views.
	 */
	private long lastSensorTime = 0;
	private SensorEventListener sensorListener = new SensorEventListener()
	{
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}

		public void onSensorChanged(SensorEvent event)
		{
			if (lastSensorTime == 0)
				lastSensorTime = System.currentTimeMillis();
			else
			{
				// Each event adds scaled, negated rotation rates: values[1] = 0.35 lowers tiltX by
				// 0.002, values[0] = 0.3 lowers tiltY by 0.002. Increments add up per event,
				// without scaling by the time between events.
				PartialImageView.tiltX += -event.values[1] / 175;
				PartialImageView.tiltY += -event.values[0] / 150;
			}

		}
	};
	
	/**
	 * Unregistering stops gyroscope events while the fragment is paused; onResume registers again.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		sensorManager.unregisterListener(sensorListener);
	}

	/**
	 * Code 3 comes from loadPanoramas; the load proceeds only when both requested permissions are
	 * granted. Otherwise a toast shows and the refresh control is reset, since the caller started
	 * its spinner.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    	Log.e("rmh", "onRequestPermissionsResult local");
		switch (requestCode) {
			case 3: {
				if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					new LoadLocalTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					showToast("To view local gallery, we need access to the storage!");
					swipeRefresh.setRefreshing(false);
					swipeRefresh.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Checks only that the fixed external card mount path exists.
	 */
	private boolean hasExternalSdCard() {
		File extCard = new File("/storage/extSdCard/");
		return extCard.exists();
	}

	/**
	 * Refreshes the privacy preference, resumes gyroscope input at the fastest rate, then serves
	 * any reload or refresh request that other screens left in the static flags.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		loadPrivacyPreference();

		sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);

		Log.e("rmh","nresume: " + reloadOnResume+"%"+refreshOnResume+" id:"+instanceId);
		if (reloadOnResume) {
			reloadOnResume = false;

			// The preference is read again here so a change made on another screen applies to this
			// reload.
			useExternalSdCard = getActivity().getSharedPreferences("DMDPref",Context.MODE_PRIVATE).getBoolean("UseExternalSdCard", false);
			String rootFolder;
			if( useExternalSdCard && hasExternalSdCard() )
				rootFolder = "/storage/extSdCard/Android/data/" + getActivity().getPackageName() + "/Panoramas/";
			else
				rootFolder = AppSettings.getStorageDir(getActivity()) + "/.DMD_Pano/";
            File panoDirectory = new File(rootFolder);
			File[] panos = panoDirectory.listFiles(new FileFilter()
			{
				public boolean accept(File pathname)
				{
					if (pathname.isDirectory()
							&& !pathname.getName().startsWith("."))
						return true;
					return false;
				}
			});
			// Unlike LoadLocalTask, these PanoInfo objects are not load()ed before sorting. An
			// empty or missing folder opens nothing, although reloadOnResume has already been
			// reset.
			if (panos != null && panos.length > 0) {
				ArrayList<PanoInfo> panoramas = new ArrayList<PanoInfo>();
				for (int i = 0; i < panos.length; i++) {
					PanoInfo item = new PanoInfo(panos[i].getName(),
							panos[i].getPath());
					panoramas.add(item);
				}
				Collections.sort(panoramas);

				// open the first panorama of the sorted list
				ImageDetailActivity.exportPending = true;
				Intent detailIntent = new Intent(getActivity(), ImageDetailActivity.class);
				detailIntent.putExtra("is_local", true);
				detailIntent.putExtra("is_linked", false);
				detailIntent.putExtra("show_user_picture", false);
				detailIntent.putExtra("panorama_item", panoramas.get(0));
				startActivity(detailIntent);
			}
		}

		// Example with pendingRefreshes 1: the first resume leaves the flag set and counts down to
		// 0; the next one clears it. Both reload.
		if (refreshOnResume) {
			if (pendingRefreshes <= 0)
				refreshOnResume = false;
			pendingRefreshes--;
			swipeRefresh.setRefreshing(true);
			swipeRefresh.setEnabled(false);
			loadPanoramas();
		}
	}

	/**
	 * Missing preference means public uploads.
	 */
	private void loadPrivacyPreference()
	{
		SharedPreferences prefs = getActivity().getSharedPreferences("DMDPref", Context.MODE_PRIVATE);
		uploadedPrivate = prefs.getBoolean("UploadedPanosPrivate", false);
	}

	/**
	 * On API 23 and above, when AppSettings demands it, both storage permissions are needed; if
	 * either is missing both are requested under code 3 and the load continues in
	 * onRequestPermissionsResult. Callers set the refresh spinner before calling.
	 */
	public void loadPanoramas()
	{
		if (Build.VERSION.SDK_INT >= 23 && AppSettings.needsStoragePermission
				&& (ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED))
		{
			requestPermissions(new String[] { "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" }, 3);
			return;
		}
		new LoadLocalTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Reads url.txt of the row at selectedIndex; a missing file, a read failure or an unknown key
	 * gives null, which callers treat as not yet uploaded.
	 */
	private String getPanoramaUrl()
	{
	    Log.e("rmh","getPanoramaLink:"+selectedIndex);
		String url = null;
		PanoInfo panoInfo = adapter.getItem(selectedIndex);
		String panoPath = panoInfo.getPath();
		File urlFile = new File(panoPath + "/url.txt");
		if (!urlFile.exists())
			return null;
		LinkedHashMap<String, String> linkMap = null;
		try (FileInputStream linkFile = new FileInputStream(urlFile))
		{
			ObjectInputStream ois = openLinkMapStream(linkFile);
			linkMap = (LinkedHashMap<String, String>)ois.readObject();
			ois.close();
		}
		catch (Exception e)
		{
			return null;
		}
		if (linkMap == null)
			return null;
		// The key always ends in one slash, matching how UploadTask stores it.
		String key = (panoPath.endsWith("/")) ? panoPath : panoPath + "/";
		url = linkMap.get(key);

		return url;
	}

	/**
	 * Restricts deserialization by name: any class descriptor other than LinkedHashMap, HashMap or
	 * String throws InvalidClassException, which both readers catch and turn into null.
	 */
	private static ObjectInputStream openLinkMapStream(InputStream in) throws IOException
	{
		return new ObjectInputStream(in)
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				String name = desc.getName();
				if (!name.equals(LinkedHashMap.class.getName()) && !name.equals(HashMap.class.getName())
						&& !name.equals(String.class.getName()))
					throw new InvalidClassException(name, "Unexpected class in link map");
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Overwrites the file each time, so url.txt only ever holds the latest map; write failures are
	 * ignored, and getPanoramaUrl then returns null as if nothing was uploaded.
	 */
	private void saveLinkMap(LinkedHashMap<String, String> linkMap, String linkFilePath)
	{
		File linkFile = new File(linkFilePath);
		try
		{
			FileOutputStream fos = new FileOutputStream(linkFile, false);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(linkMap);
			oos.flush();
			oos.close();
			fos.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns the exported image path stored in the folder's link.txt, only when that file still
	 * exists. The key is path plus "/" with no trailing-slash check: "/a/p" looks up "/a/p/",
	 * while "/a/p/" would look up "/a/p//".
	 */
	private final String findLinkedPath(String path)
	{
		File linkFile = new File(path + "/link.txt");
		if (!linkFile.exists())
			return null;
		LinkedHashMap<String, String> linkMap = null;
		try (FileInputStream fis = new FileInputStream(linkFile))
		{
			ObjectInputStream ois = openLinkMapStream(fis);
			linkMap = (LinkedHashMap<String, String>)ois.readObject();
			ois.close();
		}
		catch (Exception e)
		{
			return null;
		}
		if (linkMap == null)
			return null;
		String value = linkMap.get(path + "/");
		if (value == null)
			return null;
		if (!new File(value).exists())
			return null;
		return value;
	}
	/**
	 * From Android 7.0 a FileProvider content URI is used, with a read grant for the receiving
	 * app; the authority built here must match a provider declared in the manifest. Older versions
	 * pass a file URI.
	 */
	private void shareImage(String path)
	{
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// procedure to enable sharing for Android >= 7.0
			String fileNameWithPackage = getActivity().getApplicationContext().getPackageName() + ".dmd.image.share.provider";
			Uri imageUri = FileProvider.getUriForFile(getActivity(), fileNameWithPackage, new File(path));
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
		} else {
			shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		}
		startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_image_msg)));
	}
    
	private void showToast(String toast) {
		Toast.makeText(getActivity(), toast, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * i becomes the UploadTask action: 1 shares the link, 2 copies it. An anonymous upload takes
	 * the row at selectedIndex when the button is pressed; sign-in opens the account screen for a
	 * result.
	 */
	private void promptUpload(int i)
	{
		DialogInterface.OnClickListener uploadDialogListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				HashMap<String, String> trackerParams = new HashMap<String, String>();
				switch (which)
				{
				case DialogInterface.BUTTON_NEGATIVE:
					// User cancelled the dialog
					trackerParams.put("answer", "cancel");
					dialog.dismiss();
					break;
				case DialogInterface.BUTTON_POSITIVE:
					trackerParams.put("answer", "upload");
					dialog.dismiss();
					uploadPosition = i;
					UploadTask uploadTask = new UploadTask(i);
				    Log.e("rmh","promptPanoramaUpload:"+selectedIndex);
					uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adapter.getItem(selectedIndex));
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					trackerParams.put("answer", "login");
					dialog.dismiss();
					Intent getAccountIntent = new Intent(getActivity(), AccountActivity.class);
					getAccountIntent.putExtra("started_for_result", true);
					startActivityForResult(getAccountIntent, REQUEST_GET_ACCOUNT);
					break;
				}
			}
		};

		new AlertDialog.Builder(getActivity())
				.setMessage(
						R.string.sharing_a_link_to_an_interactive_panorama_requires_uploading_it_to_welletor)
				.setPositiveButton(R.string.anonymous_upload, uploadDialogListener)
				.setNeutralButton(R.string.sign_in_sign_up, uploadDialogListener)
				.setNegativeButton(R.string.cancel, uploadDialogListener).show();
	}

	/**
	 * position is passed on as the UploadTask action; the only caller passes 2, so a re-upload
	 * ends by copying the new link. The neutral button copies the existing url without uploading.
	 */
	private void promptReupload(final String url, final int position)
	{
		DialogInterface.OnClickListener reuploadDialogListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_NEGATIVE:
					// User cancelled the dialog
					dialog.dismiss();
					break;
				case DialogInterface.BUTTON_POSITIVE:
					dialog.dismiss();
					uploadPosition = position;
					UploadTask uploadTask = new UploadTask(position);
	                Log.e("rmh","promptPanoramaReupload:"+selectedIndex);
		    		uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,adapter.getItem(selectedIndex));
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					dialog.dismiss();
					ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("label", url);
					clipboard.setPrimaryClip(clip);
					Toast.makeText(getActivity(), R.string.the_url_is_copied_to_your_clipboard,
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};

		new AlertDialog.Builder(getActivity()).setMessage(R.string.this_panorama_is_already_uploaded)
				.setPositiveButton(R.string.re_upload, reuploadDialogListener)
				.setNeutralButton(R.string.copy_url, reuploadDialogListener)
				.setNegativeButton(R.string.cancel, reuploadDialogListener).show();
	}
	
	private void shareUrl(String url)
	{
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
		startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_url_msg)));
	}
	
	/**
	 * The menu is cleared before inflating so repeated openings don't add items twice; without a
	 * stored link the share and copy items are removed, leaving the rest of the menu resource.
	 */
	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View v,
			final android.view.ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getActivity().getMenuInflater();
		menu.clear();
		inflater.inflate(R.menu.context_menu_detail_local, menu);

		String panoramaUrl = getPanoramaUrl();
		if (panoramaUrl == null) {
			menu.removeItem(R.id.context_menu_detail_local_share);
			menu.removeItem(R.id.context_menu_detail_local_copy_url);
		}
	}

	/**
	 * Works on the row at selectedIndex. Upload needs a login and offers a re-upload when a link
	 * exists. Share and copy use a stored link, upload first when logged in, or prompt otherwise.
	 * Flat share reuses an exported image or starts an export whose result is shared; export picks
	 * photo/video or image export. Every item, known or not, is reported as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
	    Log.e("rmh","onContextItemSelected:"+selectedIndex);
		PanoInfo panoInfo = adapter.getItem(selectedIndex);

		String panoramaUrl = null;
		switch (item.getItemId())
		{
		case R.id.context_menu_detail_local_upload:
			panoramaUrl = getPanoramaUrl();
			if (AppSettings.loggedIn)
			{
				if (panoramaUrl != null)
				{
					promptReupload(panoramaUrl, 2);
				}
				else
					new UploadTask(2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							panoInfo);
			}
			else
			{
				HashMap<String, String> trackerParams = new HashMap<String, String>();
				trackerParams.put("answer", "login");
				Intent getAccountIntent = new Intent(getActivity(), AccountActivity.class);
				getAccountIntent.putExtra("started_for_result", true);
				startActivityForResult(getAccountIntent, REQUEST_GET_ACCOUNT);
			}
			return true;

		case R.id.context_menu_detail_local_share:
			panoramaUrl = getPanoramaUrl();
			if (panoramaUrl != null) {
				Map<String, String> trackerParams = new HashMap<String, String>();
				trackerParams.put("target", "android");
				trackerParams.put("is_uploaded", "true");
				shareUrl(panoramaUrl);
			} else if (AppSettings.loggedIn){
				Map<String, String> trackerParams = new HashMap<String, String>();
				trackerParams.put("target", "android");
				trackerParams.put("is_uploaded", "false");
				new UploadTask(1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, panoInfo);
			} else {
				promptUpload(1);
			}
			return true;

		case R.id.context_menu_detail_local_copy_url:
			panoramaUrl = getPanoramaUrl();
			if (panoramaUrl != null)
			{
				ClipboardManager clipboard = (ClipboardManager)getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("label", panoramaUrl);
				clipboard.setPrimaryClip(clip);
				Toast.makeText(getActivity(), R.string.the_url_is_copied_to_your_clipboard, Toast.LENGTH_SHORT)
						.show();
			}
			else if(AppSettings.loggedIn)
			{
				new UploadTask(2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, panoInfo);
			}
			else
				promptUpload(2);
			return true;
		case R.id.context_menu_detail_local_share_flat:
			String equiPath = findLinkedPath(panoInfo.getPath());
			if (equiPath != null)
				shareImage(equiPath);
			else
			{
				Intent equiIntent = new Intent(getActivity(), ExportActivity.class);
				equiIntent.putExtra("extra_path", panoInfo.getPath());
				equiIntent.putExtra("extra_name", panoInfo.getFolderName());
				// REQUEST_EXPORT makes onActivityResult share the new image when the export
				// returns RESULT_OK.
				startActivityForResult(equiIntent, REQUEST_EXPORT);
			}
			return true;
		case R.id.context_menu_detail_local_export:
            if (DeviceUtil.supportsPhotoVideoExport()) 
            {
                Log.e("rmh","path:"+panoInfo.getPath());
                Intent exportPhotoIntent = new Intent(getActivity(),
                        ExportPhotoVideoActivity.class);
                exportPhotoIntent.putExtra("pano_path", panoInfo.getPath());
                startActivity(exportPhotoIntent);
            } 
            else
            {
                String result = findLinkedPath(panoInfo.getPath());

                // A stored export path means the image already exists, so only a message is shown.
                if(result != null){//check if already exported
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.export_exists_msg),
                            Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Intent exportIntent = new Intent(getActivity(),
                            ExportActivity.class);
                    exportIntent.putExtra("extra_path", panoInfo.getPath());
                    exportIntent.putExtra("extra_name", panoInfo.getFolderName());
                    // Started without a result code, so nothing is shared when this export
                    // finishes.
                    startActivity(exportIntent);
                }
            }
			return true;
			default:
				return true;
		}
	}
}
