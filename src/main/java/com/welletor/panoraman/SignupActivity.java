/*
 * Runs sign-up as a chain of two background requests behind one progress dialog. A click checks
 * that the fields are filled, shows the dialog and starts UsernameCheckTask. A free name starts
 * SignupTask, which keeps the reply's session cookies and, when the reply holds an account, copies
 * it into AppSettings and finishes. Each ending path dismisses the dialog and shows either a
 * status text or a retry toast.
 */
package com.welletor.panoraman;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.nearme.AppSettings;

import com.welletor.panorama.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sign-up form, started for result by AccountActivity (request code 1). The username is checked
 * with the server first; when it is free the account is created, which also signs in: the screen
 * then closes with RESULT_OK.
 */
public class SignupActivity extends AppCompatActivity {
	/**
	 * Endpoint of both requests; the action parameter selects the operation.
	 */
	private static final String AUTH_URL = "https://www.photo-service.example/php/auth.php";

	private EditText usernameField;
	private EditText emailField;
	private EditText passwordField;
	private TextView statusText;
	private Button signupButton;
	private ProgressDialog signUpDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup_activity);

		usernameField = findViewById(R.id.editTextUsername);
		emailField = findViewById(R.id.editTextEmail);
		passwordField = findViewById(R.id.editTextPassword);
		statusText = findViewById(R.id.textViewSignupStatus);
		signupButton = findViewById(R.id.buttonSignup);

		signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = usernameField.getText().toString();
				String email = emailField.getText().toString();
				String password = passwordField.getText().toString();
				// Values are not trimmed, so a field of only spaces passes.
				if (username.isEmpty() || email.isEmpty() || password.isEmpty()) {
					statusText.setText(R.string.signup_fill_all_fields);
					return;
				}
				statusText.setText("");
				// A new dialog for each attempt, not cancelable. It stays up from the username
				// check through sign-up until one of the tasks dismisses it.
				signUpDialog = new ProgressDialog(SignupActivity.this);
				signUpDialog.setCancelable(false);
				signUpDialog.setMessage(getString(R.string.signing_up));
				signUpDialog.show();
				// The thread pool executor runs the task at once, instead of queueing it behind
				// other AsyncTasks.
				new UsernameCheckTask(username, email, password).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}

	private void dismissDialog() {
		// Called from several ending paths; the check lets it run whether or not the dialog is
		// showing.
		if (signUpDialog != null && signUpDialog.isShowing())
			signUpDialog.dismiss();
	}

	/** The reply body read as ISO-8859-1, each line ending in "\n". */
	private static String readReply(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
		StringBuilder sb = new StringBuilder();
		String line;
		// Lines are joined with "\n", so the text always ends in a newline.
		while ((line = reader.readLine()) != null)
			sb.append(line + "\n");
		in.close();
		return sb.toString();
	}

	/**
	 * GET auth.php?action=check_username; the reply is {error, valid, suggestions}. A free name
	 * goes on to the sign-up request; a taken one shows the suggestions.
	 */
	private class UsernameCheckTask extends AsyncTask<Void, Void, String> {
		private String username;
		private String email;
		private String password;

		UsernameCheckTask(String username, String email, String password) {
			this.username = username;
			this.email = email;
			this.password = password;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// The params value is encoded twice, the username inside it and then the whole
				// string: "a b" becomes "username%3Da%2Bb%26suggestions%3D3".
				String url = AUTH_URL + "?action=check_username&params="
						+ URLEncoder.encode("username=" + URLEncoder.encode(username, "UTF-8") + "&suggestions=3", "UTF-8");
				HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
				return readReply(conn.getInputStream());
			} catch (Exception e) {
				Log.e("UsernameCheck", String.valueOf(e.getMessage()));
				// A null result makes the JSONObject in onPostExecute throw, which leads to the
				// retry toast.
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject json = new JSONObject(result);
				// The dialog is left up here; SignupTask dismisses it when it ends.
				if (json.getInt("error") == 0 && json.getBoolean("valid")) {
					new SignupTask(username, email, password).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					return;
				}
				dismissDialog();
				// Error 0 with valid false means the name is taken. Each suggestion goes on its
				// own line below the message, and a missing array leaves just the message.
				if (json.getInt("error") == 0) {
					String message = getString(R.string.signup_username_taken);
					JSONArray suggestions = json.optJSONArray("suggestions");
					if (suggestions != null)
						for (int i = 0; i < suggestions.length(); i++)
							message += "\n" + suggestions.getString(i);
					statusText.setText(message);
					return;
				}
			} catch (Exception e) {
				dismissDialog();
				Log.e("UsernameCheck", String.valueOf(e.getMessage()));
			}
			// Reached on a non-zero error or an exception. The toast is skipped once the screen is
			// closing.
			if (!isFinishing())
				Toast.makeText(SignupActivity.this, R.string.please_try_again, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * POST auth.php action=signup, in the form of AccountActivity's login: the fields, each encoded,
	 * joined in the one params value. The reply is the login's: Set-Cookie and {account}.
	 */
	private class SignupTask extends AsyncTask<Void, Void, String> {
		private String username;
		private String email;
		private String password;

		SignupTask(String username, String email, String password) {
			this.username = username;
			this.email = email;
			this.password = password;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// Fields are nested and encoded twice, as in the username check; rememberme sits
				// outside params.
				String data = "action=signup"
						+ "&params=" + URLEncoder.encode("username=" + URLEncoder.encode(username, "UTF-8")
								+ "&password=" + URLEncoder.encode(password, "UTF-8")
								+ "&email=" + URLEncoder.encode(email, "UTF-8"), "UTF-8")
						+ "&rememberme=true";

				HttpsURLConnection conn = (HttpsURLConnection) new URL(AUTH_URL).openConnection();
				conn.setRequestMethod("POST");
				// After URL encoding the body is ASCII, so its character count equals its byte
				// count. writeBytes, which keeps only the low byte of each char, sends it
				// unchanged.
				conn.setRequestProperty("Content-length", String.valueOf(data.length()));
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setDoOutput(true);
				conn.setDoInput(true);

				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				dos.writeBytes(data);
				dos.close();

				String reply = readReply(conn.getInputStream());

				// The session cookies are kept only when the reply carries some.
				List<String> cookiesHeader = conn.getHeaderFields().get("Set-Cookie");
				if (cookiesHeader != null) {
					Set<String> cookie = new HashSet<String>(cookiesHeader);
					SharedPreferences.Editor ed = getSharedPreferences(AppSettings.PREFS_NAME, MODE_PRIVATE).edit();
					// Replaces the whole stored cookie set with this reply's cookies.
					ed.putStringSet("dmdcookies", cookie);
					// commit() writes at once, which is fine on this background thread.
					ed.commit();
				}
				return reply;
			} catch (Exception e) {
				Log.e("Signup", String.valueOf(e.getMessage()));
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed first, so every outcome below ends with the dialog gone.
			dismissDialog();
			try {
				JSONObject json = new JSONObject(result);
				JSONObject acc = json.optJSONObject("account");
				if (acc != null) {
					// Every field is read before any AppSettings value is set, so a missing key
					// throws before the global account is partly changed.
					String id = acc.getString("publicid");
					String name = acc.getString("username");
					String ppeId = acc.getString("ppeid");
					String bio = acc.getString("bio");
					int fp = acc.getInt("num_fav_panos");
					int fu = acc.getInt("num_fav_users");
					int pp = acc.getInt("num_pub_panos");
					int fans = acc.getInt("num_fans");
					int sumVotes = acc.getInt("sum_votes");

					AppSettings.accountFetched = true;
					AppSettings.loggedIn = true;
					AppSettings.publicId = id;
					AppSettings.username = name;
					AppSettings.ppeId = ppeId;
					AppSettings.bio = bio;
					AppSettings.numFavPanos = fp;
					AppSettings.numFavUsers = fu;
					AppSettings.numPubPanos = pp;
					AppSettings.numFans = fans;
					AppSettings.sumVotes = sumVotes;

					// Tells AccountActivity, which started this screen for request code 1, that
					// the user is now signed in.
					setResult(RESULT_OK);
					finish();
					return;
				}
				if (json.has("message")) {
					// A server message shows in the status line and no toast follows.
					statusText.setText(json.getString("message"));
					return;
				}
			} catch (Exception e) {
				Log.e("Signup", String.valueOf(e.getMessage()));
			}
			if (!isFinishing())
				Toast.makeText(SignupActivity.this, R.string.please_try_again, Toast.LENGTH_SHORT).show();
		}
	}
}
