/*
 * Edits the name, description, tags, location and, for online items, the public flag of a panorama
 * that is either a local PanoInfo or an online Panorama, as "is_local" selects. Working values
 * live in fields, and LocationEditActivity (request 1) replaces the coordinates. hasChanges
 * compares the form with the item, and saveChanges either saves the local item or posts to the web
 * service, first opening AccountActivity (request 2) when not logged in. Leaving with unsaved
 * edits opens EditConfirmation (request 3). The caller gets RESULT_OK with the item after a save,
 * RESULT_FIRST_USER after a delete, and RESULT_CANCELED when leaving without a save.
 */
package com.welletor.panoraman;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import app.nearme.AppSettings;
import app.nearme.PanoInfo;
import app.nearme.Panorama;
import com.welletor.panorama.R;
import com.flurry.android.FlurryAgent;

public class EditInfoActivity extends Activity {
	
	private TextView publicStatusView;
	
	private EditText nameField, descriptionField, tagsField;
	
	private Switch publicSwitch;
	
	private Button editLocationButton, deleteButton;
	
	boolean isLocal;
	
	/**
	 * Set only after a save went through; back and home then return the item with RESULT_OK
	 * instead of RESULT_CANCELED.
	 */
	boolean changed;
	
	Panorama onlinePanorama;
	
	PanoInfo localPanorama;
	
	/**
	 * Working copies: filled from the item in onCreate, overwritten from the form by saveChanges,
	 * and read by UpdatePanoramaTask in the background.
	 */
	String name, description, tags;
	
	boolean isPublic;
	
	/**
	 * Working coordinates, changed only by the location editor's result and compared against the
	 * item's own in hasChanges.
	 */
	double latitude;
	
	double longitude;
	
	double altitude;
	
	/**
	 * Rewritten by each hasChanges call, one flag per compared value.
	 */
	boolean nameChanged, descriptionChanged, tagsChanged,
		publicChanged, latitudeChanged, longitudeChanged, altitudeChanged;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.edit_info);
		setActionBar((Toolbar) findViewById(R.id.toolbarEditInfo));
		
		// After recreation, the mode and item come from the bundle written by onSaveInstanceState,
		// not from the intent.
		if (savedInstanceState != null) {
			AppSettings.isTablet = savedInstanceState.getBoolean("is_tablet");
			isLocal = savedInstanceState.getBoolean("is_local");
			
			if (isLocal) {
				localPanorama = (PanoInfo) savedInstanceState.
					getSerializable("panorama_item");
			} else {
				onlinePanorama = (Panorama) savedInstanceState.
					getSerializable("panorama_item");
			}
		} else {
			// Without the extra the item is treated as local, so the "panorama_item" extra must
			// then hold a PanoInfo for the cast.
			isLocal = getIntent().getBooleanExtra("is_local", true);
			
			if (isLocal) {
				localPanorama = (PanoInfo) getIntent().
					getSerializableExtra("panorama_item");
			} else {
				onlinePanorama = (Panorama) getIntent().
					getSerializableExtra("panorama_item");
			}
		}
		
		publicStatusView = (TextView) findViewById(R.id.textViewEditInfoPublic);
		nameField = (EditText) findViewById(R.id.editTextEditInfoName);
		descriptionField = (EditText) findViewById(R.id.editTextEditInfoDescription);
		tagsField = (EditText) findViewById(R.id.editTextEditInfoTags);
		publicSwitch = (Switch) findViewById(R.id.switchEditInfoPublic);
		editLocationButton = (Button) findViewById(R.id.buttonEditInfoEditLocation);
		deleteButton = (Button) findViewById(R.id.buttonEditInfoDeletePanorama);
		
		deleteButton.setOnClickListener(new DeleteClickListener(this));
		editLocationButton.setOnClickListener(new EditLocationClickListener(this));
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
		changed = false;
		
		if (isLocal) {
			// Local items have no public flag, so isPublic keeps its default false and the hidden
			// switch stays unchecked.
			publicStatusView.setVisibility(View.GONE);
			publicSwitch.setVisibility(View.GONE);
			
			name = localPanorama.getName();
			description = localPanorama.getDescription();
			tags = AppSettings.joinTags(localPanorama.getTags());
			latitude = localPanorama.getLatitude();
			longitude = localPanorama.getLongitude();
			altitude = localPanorama.getAltitude();
		} else {
			publicStatusView.setVisibility(View.VISIBLE);
			publicSwitch.setVisibility(View.VISIBLE);
			deleteButton.setText(R.string.delete_online_panorama);
			
			name = onlinePanorama.getName();
			description = onlinePanorama.getDescription();
			tags = onlinePanorama.getTagsString();
			isPublic = onlinePanorama.isPublic();
			latitude = onlinePanorama.getLatitude();
			longitude = onlinePanorama.getLongitude();
			altitude = onlinePanorama.getAltitude();
		}
		
		nameField.setText(name);
		descriptionField.setText(description);
		tagsField.setText(tags);
		publicSwitch.setChecked(isPublic);
		
		if (AppSettings.isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putBoolean("is_tablet", AppSettings.isTablet);
		// Mode and item go under the same keys that onCreate reads back; the item's type follows
		// is_local.
		outState.putBoolean("is_local", isLocal);
		
		if (isLocal) {
			outState.putSerializable("panorama_item", localPanorama);
		} else {
			outState.putSerializable("panorama_item", onlinePanorama);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		
		case 1: {
			// Coordinates are replaced only on RESULT_OK; a missing extra becomes 0.
			if (resultCode == RESULT_OK) {
				latitude = data.getDoubleExtra("extra_latitude", 0);
				longitude = data.getDoubleExtra("extra_longitude", 0);
				altitude = data.getDoubleExtra("extra_altitude", 0);
			}
			break;
		}
		
		case 2: {
			// The login screen returned success, so the save is retried with the current form.
			if (resultCode == RESULT_OK) {
				saveChanges();
			}
			break;
		}
		
		case 3: {
			// From the confirmation screen, OK saves and RESULT_FIRST_USER discards and leaves
			// with RESULT_CANCELED; any other code keeps the editor open.
			if (resultCode == RESULT_OK) {
				saveChanges();
			} else if (resultCode == RESULT_FIRST_USER) {
				setResult(RESULT_CANCELED);
				finish();
			}
			break;
		}
		
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// Trims each comma-separated tag and drops empty ones
	private String normalizeTags(String tags) {
		String normalizedTags = tags;
		
		// Example: " a , ,b ," is trimmed to "a , ,b ,", splits into "a ", " " and "b " (split
		// drops the trailing empty piece), and gives "a,b"; null or "" comes back unchanged.
		if (tags != null && ! tags.isEmpty()) {
			normalizedTags = "";
			tags = tags.trim();
			String[] tagParts = tags.split(",");
			
			for (int i = 0; i < tagParts.length; i++) {
				String tag = tagParts[i].trim();
				
				if (! tag.isEmpty()) {
					if (! normalizedTags.isEmpty()) {
						normalizedTags = normalizedTags + ",";
					}
					
					normalizedTags = normalizedTags + tag;
				}
			}
		}
		
		return normalizedTags;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// An agent is built on every start before the session opens, and then the view event is
		// logged.
		new FlurryAgent.Builder().build(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onStartSession(this);
		FlurryAgent.logEvent("VIEW_PANOEDIT");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onBackPressed() {
		// Unsaved edits go to the confirmation screen instead of leaving; its answer arrives under
		// request code 3.
		if (hasChanges()) {
			showDiscardConfirmation();
		} else {
			if (changed) {
				returnResult();
			} else {
				setResult(RESULT_CANCELED);
			}
			
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_info_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts true, so both handled items report the event as consumed; only the default branch
		// asks the superclass.
		boolean result = true;
		
		switch (item.getItemId()) {
		
		case android.R.id.home: {
			if (hasChanges()) {
				showDiscardConfirmation();
			} else {
				if (changed) {
					returnResult();
				} else {
					setResult(RESULT_CANCELED);
				}
				finish();
			}
			break;
		}
		
		case R.id.edit_info_menu_save: {
			// Saving an unchanged form only shows a toast.
			if (hasChanges()) {
				saveChanges();
			} else {
				Toast.makeText(this, R.string.nothing_has_changed, Toast.LENGTH_SHORT).show();
			}
			break;
		}
		
		default: {
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		}
		
		return result;
	}
	
	private void showDiscardConfirmation() {
		startActivityForResult(new Intent(this, EditConfirmation.class), 3);
	}
	
	/**
	 * Only sets the result; callers still call finish() themselves.
	 */
	final void returnResult() {
		Intent data = new Intent();
		data.putExtra("is_local", isLocal);			
		
		if (isLocal) {
			data.putExtra("panorama_item", localPanorama);
		} else {
			data.putExtra("panorama_item", onlinePanorama);
		}
		
		setResult(RESULT_OK, data);
	}
	
	/**
	 * Compares the current form text, switch and working coordinates with the item itself; because
	 * a save writes into the item, saved edits no longer count.
	 */
	private boolean hasChanges() {
		String name = "" + nameField.getText();
		String description = "" + descriptionField.getText();
		String tags = "" + tagsField.getText();
		boolean isPublic = publicSwitch.isChecked();
		String originalName;
		String originalDescription;
		String originalTags;
		boolean originalIsPublic;
		double originalLatitude;
		double originalLongitude;
		double originalAltitude;
		
		if (isLocal) {
			originalName = localPanorama.getName();
			originalDescription = localPanorama.getDescription();
			originalTags = AppSettings.joinTags(localPanorama.getTags());
			// For local items both public values are forced to false, so the hidden switch can
			// never count as a change.
			originalIsPublic = false;
			originalLatitude = localPanorama.getLatitude();
			originalLongitude = localPanorama.getLongitude();
			originalAltitude = localPanorama.getAltitude();
			isPublic = false;
		} else {
			originalName = onlinePanorama.getName();
			originalDescription = onlinePanorama.getDescription();
			// A panorama without tags has a null list; its field shows "".
			originalTags = AppSettings.defaultIfEmpty(onlinePanorama.getTagsString(), "");
			originalIsPublic = onlinePanorama.isPublic();
			originalLatitude = onlinePanorama.getLatitude();
			originalLongitude = onlinePanorama.getLongitude();
			originalAltitude = onlinePanorama.getAltitude();
		}
		
		nameChanged = ! name.equals(originalName);
		descriptionChanged = ! description.equals(originalDescription);
		// Tags are compared as raw field text against the joined original, before normalizeTags
		// runs.
		tagsChanged = ! tags.equals(originalTags);
		publicChanged = originalIsPublic ^ isPublic;
		// Exact double comparison: any coordinate from the location editor that differs at all
		// counts as a change.
		latitudeChanged = latitude != originalLatitude;
		longitudeChanged = longitude != originalLongitude;
		altitudeChanged = altitude != originalAltitude;
		
		return nameChanged || descriptionChanged || tagsChanged || publicChanged ||
			latitudeChanged || longitudeChanged || altitudeChanged;
	}
	
	private void saveChanges() {
		// Form values are copied into the working fields first, with "Untitled" given as the name
		// fallback; UpdatePanoramaTask reads these fields, so this must happen before it starts.
		name = AppSettings.defaultIfEmpty(nameField.getText().toString(), "Untitled");
		description = AppSettings.defaultIfEmpty(descriptionField.getText().toString(), "");
		tags = normalizeTags(AppSettings.defaultIfEmpty(tagsField.getText().toString(), ""));
		isPublic = publicSwitch.isChecked();
		
		if (isLocal) {
			localPanorama.setName(name);
			localPanorama.setDescription(description);
			localPanorama.setTags(tags);
			localPanorama.setLatitude(latitude);
			localPanorama.setLongitude(longitude);
			localPanorama.setAltitude(altitude);
			// The local path finishes synchronously: it saves, marks the item changed, sets
			// RESULT_OK with the item, and then closes.
			localPanorama.save();
			changed = true;
			returnResult();
			Toast.makeText(this, R.string.panorama_was_successfully_updated,
				Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// Without a session, the login screen opens under request code 2 and the save is
			// repeated when it returns RESULT_OK.
			if (AppSettings.loggedIn) {
				new UpdatePanoramaTask(this).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, onlinePanorama.getPublicId()
				);
			} else {
				Intent loginIntent = new Intent(this, AccountActivity.class);
				loginIntent.putExtra("started_for_result", true);
				startActivityForResult(loginIntent, 2);
			}
		}
	}
	
	/**
	 * Asks before deleting. A local panorama's folder is removed here; an online one is deleted
	 * on the server by DeletePanoramaTask. Either way the screen closes with RESULT_FIRST_USER,
	 * which the callers take as "the panorama is gone".
	 */
	static class DeleteClickListener implements View.OnClickListener {
		private final EditInfoActivity host;
		
		DeleteClickListener(EditInfoActivity host) {
			this.host = host;
		}
		
		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(host)
				.setTitle(host.isLocal ? R.string.delete_panorama : R.string.delete_online_panorama)
				.setMessage(R.string.are_you_sure)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (host.isLocal) {
							// listFiles returns null when the path is not a readable directory,
							// and the loop is then skipped; the files are removed before the
							// folder itself.
							File panoDir = new File(host.localPanorama.getPath());
							File[] files = panoDir.listFiles();
							if (files != null) {
								for (File file : files) {
									file.delete();
								}
							}
							panoDir.delete();
							host.setResult(RESULT_FIRST_USER);
							host.finish();
						} else {
							// For online items nothing is removed locally; the task closes the
							// screen only after the server confirms.
							new DeletePanoramaTask(host).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, host.onlinePanorama.getPublicId());
						}
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
		}
	}
	
	/**
	 * Opens the map in edit mode on the current coordinates; the picked ones come back to
	 * onActivityResult under request code 1.
	 */
	static class EditLocationClickListener implements View.OnClickListener {
		private final EditInfoActivity host;
		
		EditLocationClickListener(EditInfoActivity host) {
			this.host = host;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(host, LocationEditActivity.class);
			intent.putExtra("allow_edit", true);
			intent.putExtra("extra_latitude", host.latitude);
			intent.putExtra("extra_longitude", host.longitude);
			intent.putExtra("extra_altitude", host.altitude);
			host.startActivityForResult(intent, 1);
		}
	}
	
	/**
	 * Posts a form to the web service with the session cookies and returns the reply, or null when
	 * the service cannot be reached.
	 */
	static String post(Context context, String endPointUrl, String urlParameters) {
		HttpsURLConnection connection = null;
		try {
			connection = (HttpsURLConnection) new URL(endPointUrl).openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Cookies are a string set under "dmdcookies" in the app preferences; absent cookies
			// give an empty Cookie header.
			HashSet<String> cookies = (HashSet<String>) context.getSharedPreferences(AppSettings.PREFS_NAME,
				Context.MODE_PRIVATE).getStringSet("dmdcookies", null);
			connection.setRequestProperty("Cookie", TextUtils.join(";", (cookies == null) ? new HashSet<String>() : cookies));
			connection.setDoOutput(true);
			connection.setDoInput(true);
			
			// writeBytes keeps only the low byte of each char, so the parameters must already be
			// URL-encoded ASCII.
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.close();
			
			InputStream is = connection.getInputStream();
			// The reply is decoded as ISO-8859-1, and each line is rejoined with a newline, so a
			// one-line reply gains a trailing newline.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			return sb.toString();
		} catch (Exception ex) {
			Log.e("EditInfoActivity", ex.getMessage() != null ? ex.getMessage() : "null");
			if (connection != null) {
				connection.disconnect();
			}
			return null;
		}
	}
	
	/**
	 * True when the reply is {"success": true}.
	 */
	static boolean succeeded(String json) {
		try {
			// Null, malformed JSON, a missing key or a false value all give false.
			return json != null && new JSONObject(json).optBoolean("success", false);
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Sends the edited values of the online panorama (params[0] is its public id). Once the server
	 * confirms, they are copied into the item, which goes back to the caller.
	 */
	static class UpdatePanoramaTask extends AsyncTask<String, Void, String> {
		private final EditInfoActivity host;
		
		UpdatePanoramaTask(EditInfoActivity host) {
			this.host = host;
		}
		
		@Override
		protected String doInBackground(String... params) {
			try {
				// Booleans go as 1 or 0 and text is UTF-8 form-encoded. Coordinates use
				// Double.toString, so 47.25 becomes "47.25" but 0.0001 becomes "1.0E-4".
				String urlParameters = "publicid=" + URLEncoder.encode(params[0], "UTF-8")
					+ "&public=" + (host.isPublic ? "1" : "0")
					+ "&name=" + URLEncoder.encode(host.name, "UTF-8")
					+ "&description=" + URLEncoder.encode(host.description, "UTF-8")
					+ "&tags=" + URLEncoder.encode(host.tags, "UTF-8")
					+ "&latitude=" + host.latitude
					+ "&longitude=" + host.longitude
					+ "&altitude=" + host.altitude;
				return post(host, "https://www.panoshare.example/api/edit/update/", urlParameters);
			} catch (Exception ex) {
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(String json) {
			// Runs on the UI thread. Only a confirmed reply copies the values into the item, so a
			// failure leaves both the item and the open editor as they were.
			if (succeeded(json)) {
				host.onlinePanorama.setName(host.name);
				host.onlinePanorama.setDescription(host.description);
				// Tags travel as a comma-joined string and are split back into a list for the
				// item.
				host.onlinePanorama.setTags(AppSettings.splitTags(host.tags));
				host.onlinePanorama.setPublic(host.isPublic);
				host.onlinePanorama.setLatitude(host.latitude);
				host.onlinePanorama.setLongitude(host.longitude);
				host.onlinePanorama.setAltitude(host.altitude);
				host.changed = true;
				host.returnResult();
				Toast.makeText(host, R.string.panorama_was_successfully_updated, Toast.LENGTH_SHORT).show();
				host.finish();
			} else {
				Toast.makeText(host, R.string.could_not_update_panorama, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Deletes the online panorama (params[0] is its public id) and closes with RESULT_FIRST_USER
	 * once the server confirms.
	 */
	static class DeletePanoramaTask extends AsyncTask<String, Void, String> {
		private final EditInfoActivity host;
		
		DeletePanoramaTask(EditInfoActivity host) {
			this.host = host;
		}
		
		@Override
		protected String doInBackground(String... params) {
			try {
				return post(host, "https://www.panoshare.example/api/edit/delete/",
					"publicid=" + URLEncoder.encode(params[0], "UTF-8"));
			} catch (Exception ex) {
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(String json) {
			// On failure the editor stays open and the update-failure message is shown.
			if (succeeded(json)) {
				host.setResult(RESULT_FIRST_USER);
				host.finish();
			} else {
				Toast.makeText(host, R.string.could_not_update_panorama, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
