/*
 * Shows a list of panoramas fetched from a link passed in the launching intent, under the title
 * given by the title extra. On first creation the activity builds a PanoListFragment with the link
 * and two flags in its arguments. The fragment starts LoadPanosTask, which downloads JSON on a
 * background thread using the stored cookies. The task hands back one row string per panorama for
 * a plain list adapter. The link and title survive restarts through the saved state bundle.
 */
package com.welletor.panorama.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import app.nearme.AppSettings;
import app.nearme.Panorama;
import com.welletor.panorama.R;
import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class PanoBrowserActivity extends FragmentActivity {
	/**
	 * Public keys for the intent extras that callers set; the same keys are reused in the saved
	 * state bundle.
	 */
	public static String linkExtra = "extra_link";
	public static String titleExtra = "extra_title";
    private String pageTitle;
	private String linkUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The fragment is added only on first creation; after a restart the fragment manager
		// restores the earlier one with its arguments, so adding it again would stack a second
		// list.
		if (savedInstanceState == null) {
			linkUrl = getIntent().getExtras().getString(linkExtra);
			pageTitle = getIntent().getExtras().getString(titleExtra);

			PanoListFragment panoListFragment = new PanoListFragment();
			Bundle panoListBundle = new Bundle();
			panoListBundle.putString("link", linkUrl);
			panoListBundle.putBoolean("load_create", true);
			panoListBundle.putBoolean("show_favorite_user", true);
			panoListFragment.setArguments(panoListBundle);

			getSupportFragmentManager().beginTransaction().add(android.R.id.content, panoListFragment).commit();
		} else {
			AppSettings.isTablet = savedInstanceState.getBoolean("is_tablet");
			linkUrl = savedInstanceState.getString(linkExtra);
			pageTitle = savedInstanceState.getString(titleExtra);
		}
		
		// Without a title the action bar keeps its default title setting.
		if (pageTitle != null) {
			actionBar.setTitle(pageTitle);
			actionBar.setDisplayShowTitleEnabled(true);
		}
		
		if (AppSettings.isTablet) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		new FlurryAgent.Builder().build(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onStartSession(this);
		
		FlurryAgent.logEvent("VIEW_USERPANOS");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("is_tablet", AppSettings.isTablet);
		outState.putString(linkExtra, linkUrl);
		outState.putString(titleExtra, pageTitle);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			// Home just closes this screen.
			finish();
			break;
			
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * Lists the panoramas the link's page gives (its "panos"), each by name and, with
	 * show_favorite_user, its owner; load_create loads them as the list is made.
	 */
	public static class PanoListFragment extends ListFragment {
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			setEmptyText(getString(R.string.pano_list_empty));
			// Loading starts only when load_create is true; otherwise the list stays empty and
			// shows the empty text.
			if (getArguments().getBoolean("load_create"))
				new LoadPanosTask(this).execute(getArguments().getString("link"));
		}
	}

	static class LoadPanosTask extends AsyncTask<String, Void, List<String>> {
		private final PanoListFragment fragment;
		private final boolean showUser;
		private final String cookies;

		LoadPanosTask(PanoListFragment fragment) {
			this.fragment = fragment;
			showUser = fragment.getArguments().getBoolean("show_favorite_user");
			// The cookie set is read on the main thread when the task is built and joined with ";"
			// into one Cookie header; with none saved the header is an empty string.
			Set<String> stored = fragment.getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE)
					.getStringSet("dmdcookies", null);
			cookies = stored == null ? "" : TextUtils.join(";", stored);
		}

		@Override
		protected List<String> doInBackground(String... links) {
			HttpsURLConnection connection = null;
			BufferedReader reader = null;
			try {
				// Only the first link is used. A link that does not open an HTTPS connection fails
				// the cast and ends in the catch, which returns null.
				connection = (HttpsURLConnection) new URL(links[0]).openConnection();
				connection.setRequestProperty("Cookie", cookies);
				// The body is decoded as ISO-8859-1 whatever the server declares, and lines are
				// rejoined with newlines before JSON parsing.
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "iso-8859-1"));
				StringBuilder body = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null)
					body.append(line).append('\n');
				reader.close();
				// The response must be a JSON object with a "panos" array. Each element becomes a
				// Panorama, and with showUser its row reads "name – owner".
				JSONArray panos = new JSONObject(body.toString()).getJSONArray("panos");
				List<String> rows = new ArrayList<String>();
				for (int i = 0; i < panos.length(); i++) {
					Panorama panorama = new Panorama(panos.getJSONObject(i));
					rows.add(showUser ? panorama.getName() + " – " + panorama.getOwnerUsername() : panorama.getName());
				}
				return rows;
			} catch (Exception e) {
				// Any failure, network or JSON, is logged and gives null rather than a partial
				// list.
				Log.e("PanoListFragment", e.getMessage() != null ? e.getMessage() : "null");
				return null;
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ignored) {
					}
				}
				if (connection != null)
					connection.disconnect();
			}
		}

		@Override
		protected void onPostExecute(List<String> rows) {
			// The fragment may have been detached while loading; then there is no activity to
			// build the adapter, and the result is dropped.
			if (fragment.getActivity() == null)
				return;
			// A null result becomes an empty list, so the empty text shows after a failed load.
			fragment.setListAdapter(new ArrayAdapter<String>(fragment.getActivity(), android.R.layout.simple_list_item_1,
					rows != null ? rows : new ArrayList<String>()));
		}
	}
}
