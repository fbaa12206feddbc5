package com.welletor.panoraman;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welletor.panorama.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import app.nearme.AppSettings;
import app.nearme.DeviceUtil;

public class ReportActivity extends AppCompatActivity {

	/**
	 * Sent as the publicid form field. It comes from the "pano_id" intent extra on first creation
	 * and from the saved state after recreation.
	 */
	private String panoId;

	/**
	 * Becomes true only after the server confirms success. Once it is true, the message field is
	 * disabled, the buttons no longer respond and the submit menu is not inflated.
	 */
	private boolean isPosted;

	private EditText messageField;

	private Button abusiveButton, copyrightButton;

	private boolean abuseSelected;

	private Drawable defaultBackground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.report_activity);

		abusiveButton = (Button) findViewById(R.id.buttonReportActivityAbusiveContent);
		copyrightButton = (Button) findViewById(R.id.buttonReportActivityCopyright);
		messageField = (EditText) findViewById(R.id.editTextReportActivityMessage);

		// default

		abuseSelected = true;
		abusiveButton
				.setBackgroundColor(getResources().getColor(R.color.color_text_blue));
		defaultBackground = copyrightButton.getBackground();

		abusiveButton.setOnClickListener(abuseClickListener);
		copyrightButton.setOnClickListener(copyrightClickListener);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar8);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		if (savedInstanceState != null) {

			panoId = savedInstanceState.getString("pano_id");
			messageField.setText(savedInstanceState.getString("message"));
			isPosted = savedInstanceState.getBoolean("is_posted");

		} else {

			panoId = getIntent().getStringExtra("pano_id");

		}
		
		// In the restored, already-posted case this drops the listeners set a few lines above, so
		// the selection can no longer change.
		if (isPosted) {

			messageField.setEnabled(false);

			abusiveButton.setOnClickListener(null);
			copyrightButton.setOnClickListener(null);

		} else {

			messageField.setEnabled(true);

			messageField.requestFocus();
			messageField.postDelayed(new Runnable() {

				@Override
				public void run() {

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(messageField, 0);

				}

			}, 200L);

			abusiveButton.setOnClickListener(abuseClickListener);
			copyrightButton.setOnClickListener(copyrightClickListener);

		}

	}
	
	private OnClickListener abuseClickListener = new OnClickListener() {

		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {

			abuseSelected = true;

			abusiveButton
					.setBackgroundColor(getResources().getColor(R.color.color_text_blue));

			if (DeviceUtil.supportsSetBackground()) {

				copyrightButton.setBackground(defaultBackground);

			} else {

				copyrightButton.setBackgroundDrawable(defaultBackground);

			}

		}

	};

	private OnClickListener copyrightClickListener = new OnClickListener() {

		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {

			abuseSelected = false;

			if (DeviceUtil.supportsSetBackground()) {

				abusiveButton.setBackground(defaultBackground);

			} else {

				abusiveButton.setBackgroundDrawable(defaultBackground);

			}

			copyrightButton
					.setBackgroundColor(getResources().getColor(R.color.color_text_blue));

		}

	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// While isPosted is true the menu stays empty, so the submit item cannot be chosen. The
		// invalidateOptionsMenu call after a successful post re-runs this method.
		if (!isPosted) {

			getMenuInflater().inflate(R.menu.menu_report, menu);

		}

		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case (android.R.id.home):

			finish();
			return true;

		case (R.id.menuReportSubmit):

			if (hasMessage()) {

				submitReport();

			} else {

				showDetailsRequiredDialog();

			}

			return true;

		default:

			return super.onOptionsItemSelected(item);

		}

	}

	private boolean hasMessage() {

		// Appending "" turns the Editable into a String. Only emptiness is checked, so a message
		// made only of spaces counts as present.
		return !(messageField.getText() + "").isEmpty();

	}

	private void showDetailsRequiredDialog() {

		new AlertDialog.Builder(this)
				.setMessage(R.string.please_provide_a_message_explaining_why_you_reported_this_panorama)
				.setTitle(R.string.details_required)
				.setPositiveButton(R.string.ok, null).show();

	}

	private void submitReport() {
		
		// The keyboard is hidden after 200 ms, while the task below starts at once.
		messageField.postDelayed(new Runnable() {

			@Override
			public void run() {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(messageField.getWindowToken(), 0);

			}

		}, 200L);

		ReportTask task = new ReportTask();
		// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing on
		// the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * onPreExecute runs on the main thread, showing a non-cancelable spinner and copying the
	 * report type and text. doInBackground sends the request and returns the response body, or
	 * null on any failure. onPostExecute reads the JSON and updates the screen.
	 */
	private class ReportTask extends AsyncTask<Void, Void, String> {

		ProgressDialog progressDialog;

		String reportType, details;

		@Override
		protected void onPreExecute() {

			progressDialog = new ProgressDialog(ReportActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("");
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			// Both values are captured here on the main thread so that doInBackground never reads
			// views.
			reportType = abuseSelected ? "abuse" : "copyright";
			details = "" + messageField.getText();

		}

		@Override
		protected String doInBackground(Void... arg0) {

			String URL = "https://www.welletor.com/api/edit/report/"
					+ reportType + "/";

			try {

				CookieManager cookieManager = new CookieManager(null,
						CookiePolicy.ACCEPT_ALL);

				// Only details is URL-encoded, so "bad pic" becomes "details=bad+pic". panoId is
				// inserted exactly as stored.
				String urlParameters = "publicid=" + panoId + "&" + "details="
						+ URLEncoder.encode(details, "UTF-8");

				URL url = new URL(URL);
				HttpsURLConnection conn = (HttpsURLConnection) url
						.openConnection();
				conn.setRequestMethod("POST");

				conn.setRequestProperty("Content-length",
						String.valueOf(urlParameters.length()));

				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");

				SharedPreferences prefs = getSharedPreferences(
						AppSettings.PREFS_NAME, 0);
				// Cookies saved in the app preferences under "dmdcookies" are joined with ";" into
				// a single Cookie header. With no saved set, the header is empty.
				HashSet<String> savedCookies = (HashSet<String>) prefs.getStringSet(
						"dmdcookies", null);
				HashSet<String> tempCookies = new HashSet<String>();
				if (savedCookies != null) {
					tempCookies = savedCookies;
				} else {
					tempCookies = new HashSet<String>();
				}
				conn.setRequestProperty("Cookie", TextUtils.join(";", tempCookies));

				conn.setDoOutput(true);

				conn.setDoInput(true);

				// Opening the output stream starts the request, so every request property must
				// already be set above.
				DataOutputStream dStream = new DataOutputStream(
						conn.getOutputStream());
				dStream.writeBytes(urlParameters);
				dStream.close();

				InputStream is = conn.getInputStream();

				try {

					// The body is decoded as ISO-8859-1 and each line gets "\n" appended, so a
					// non-empty result always ends with a newline.
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, "iso-8859-1"), 8);

					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					is.close();

					String result = sb.toString();
					return result;

				} catch (Exception e) {

					Log.e("StringBuilding", "Error converting result "
							+ (e.getMessage() != null ? e.getMessage() : "null"));

				} finally {

					// Runs both after the normal return and after a read error. After a read
					// error, control falls through to return null.
					try {
						is.close();
					} catch (IOException e) {
						Log.e("IOException", (e.getMessage() != null ? e.getMessage() : "null"));
					}
					conn.disconnect();

				}

			} catch (UnsupportedEncodingException e) {

				// Each of these handlers only logs, then reaches return null, which onPostExecute
				// shows as the failure toast.
				Log.e("UnsupportedEncoding",
						(e.getMessage() != null ? e.getMessage() : "null"));
				e.printStackTrace();

			} catch (IllegalStateException e) {

				Log.e("IllegalStateException", (e.getMessage() != null ? e
						.getMessage() : "null"));
				e.printStackTrace();

			} catch (IOException e) {

				Log.e("IOException",
						(e.getMessage() != null ? e.getMessage() : "null"));
				e.printStackTrace();

			} catch (Exception e) {

				Log.e("Exception",
						(e.getMessage() != null ? e.getMessage() : "null"));
				e.printStackTrace();

			}

			return null;

		}

		@Override
		protected void onPostExecute(String result) {

			// Dismissed before any branch, so the spinner closes on every outcome.
			progressDialog.dismiss();

			if (result != null) {

				try {

					JSONObject resultJsonObject = new JSONObject(result);

					// A reply without "success", "success": false, or text that is not JSON all
					// show the failure toast.
					if (resultJsonObject.has("success")) {

						if (resultJsonObject.getBoolean("success")) {

							// Applies the same locked state that onCreate rebuilds from a saved
							// isPosted, so a later recreation still shows the form locked.
							isPosted = true;

							invalidateOptionsMenu();

							messageField.setEnabled(false);

							abusiveButton.setOnClickListener(null);
							copyrightButton.setOnClickListener(null);

							new AlertDialog.Builder(ReportActivity.this)
									.setMessage(
											R.string.panorama_successfully_reported)
									.setTitle("")
									.setPositiveButton(R.string.ok, null)
									.show();

						} else {

							Toast.makeText(ReportActivity.this,
									R.string.could_not_report_the_panorama,
									Toast.LENGTH_SHORT).show();

						}

					} else {

						Toast.makeText(ReportActivity.this,
								R.string.could_not_report_the_panorama,
								Toast.LENGTH_SHORT).show();

					}

				} catch (JSONException e) {

					e.printStackTrace();

					Toast.makeText(ReportActivity.this,
							R.string.could_not_report_the_panorama,
							Toast.LENGTH_SHORT).show();

				} catch (Exception e) {

					// Any other exception is only printed, and no toast is shown.
					e.printStackTrace();

				}

			} else {

				Toast.makeText(ReportActivity.this,
						R.string.could_not_report_the_panorama,
						Toast.LENGTH_SHORT).show();

			}

		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// The message is saved as a plain string. abuseSelected is not saved.
		outState.putString("pano_id", panoId);
		outState.putString("message", messageField.getText() + "");
		outState.putBoolean("is_posted", isPosted);

	}

	@Override
	protected void onStart() {

		super.onStart();

		if (!getPackageName().equals("com.welletor.panoramaa")
				&& !getPackageName().equals("com.welletor.bemobi")) {
			getPackageName().equals("com.welletor.panoraman");
		}

	}

	@Override
	protected void onStop() {

		super.onStop();

	}

}
