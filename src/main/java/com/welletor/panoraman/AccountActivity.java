/*
 * Runs the sign-in screen: it reads a username and password, and LoginTask posts them to the auth
 * endpoint on a background thread. It saves the Set-Cookie headers to shared preferences and
 * parses the JSON reply into the static AppSettings account fields before finishing. Whether a
 * result code is reported to the caller depends on startedForResult, read from the starting
 * intent. On creation, if no account fetch has succeeded yet, AccountFetchTask runs behind a
 * loading dialog. Signup is opened for result with request code 1 and handled in onActivityResult.
 */
package com.welletor.panoraman;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.nearme.AccountFetchTask;
import app.nearme.AccountListener;
import app.nearme.AppSettings;

import com.welletor.panorama.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends AppCompatActivity {
	/**
	 * Set in onCreate when the starting intent carries the "started_for_result" extra; exit paths
	 * call setResult only when this is true.
	 */
	private boolean startedForResult; 
	/**
	 * Created on each login click with credentials, and dismissed at the start of onPostExecute.
	 */
	private ProgressDialog signInDialog;
	/**
	 * Created at most once per activity instance and shown while AccountFetchTask runs; its
	 * listener dismisses it.
	 */
	private ProgressDialog loadingDialog;
	
	private EditText usernameField;
	private EditText passwordField;
	private Button loginButton;
	private Button forgotPasswordButton;
	private Button signupButton;	
	
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Reads the fields on the UI thread, does the network work in doInBackground, and returns the
	 * response body or null; onPostExecute turns that string into account state.
	 */
	public class LoginTask extends AsyncTask < Void, String, String > {
		private String username;
		private String password;

		@Override
		protected void
		onPreExecute() {
			// The views are read here because onPreExecute runs on the UI thread, unlike
			// doInBackground.
			username = usernameField.getText().toString();
			password = passwordField.getText().toString();
		}

		@Override
		protected String
		doInBackground(Void ... params) {
			InputStream ins;
			HttpsURLConnection conn;
			try {
				// This cookie manager is local to the task and not installed as a default handler;
				// what persists past the task is the raw header set saved below.
				CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
				
				String url = "https://www.photo-service.example/php/auth.php";
				// Username and password are encoded, joined into one query string and encoded as
				// a whole, so the server receives them intact inside the single params field.
				String data  = "action=login"
					+ "&params=" + URLEncoder.encode("username=" + URLEncoder.encode(username, "UTF-8") 
							+ "&password=" + URLEncoder.encode(password, "UTF-8"), "UTF-8")
					+ "&rememberme=true";
				
				// The notification fields are appended only when a notification id is set, joining
				// the manufacturer and model as the device name.
				if (AppSettings.notificationId != null
						&& !AppSettings.notificationId.isEmpty()) {	
					String devName = android.os.Build.MANUFACTURER
							+ " " + android.os.Build.MODEL;
					data += "&notif_type=and"
							+ "&notif_id=" + AppSettings.notificationId
							+ "&notif_device_name=" + devName;
				}

				URL object = new URL(url);
				
				conn = (HttpsURLConnection) object.openConnection();

				conn.setRequestMethod("POST");
				// The length is the character count; it matches the bytes sent because writeBytes
				// below writes one byte per character.
				conn.setRequestProperty("Content-length", String.valueOf(data.length()));
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setDoOutput(true);
				conn.setDoInput(true);

				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				dos.writeBytes(data);
				dos.close();
				
				// Get the cookies.
	            List < String > cookiesHeader =  conn.getHeaderFields().get("Set-Cookie") ;
	            // The HashSet drops duplicate header strings.
	            Set<String> cookie = new HashSet<String>();
	            if (cookiesHeader != null)
	                cookie.addAll(cookiesHeader);
	                // Put each cookie in the cookie manager.
	                if (cookiesHeader != null)
	                    for (String c: cookiesHeader)
	                        cookieManager.getCookieStore().add(null, HttpCookie.parse(c).get(0));
	                // These preference writes run whether or not the header was present, so a
	                // response without cookies stores an empty set under "dmdcookies" in place of
	                // any earlier one.
	                SharedPreferences settings = getSharedPreferences(AppSettings.PREFS_NAME, MODE_PRIVATE);
	                SharedPreferences.Editor ed = settings.edit();
	                ed.putStringSet("dmdcookies", cookie);
	                // commit writes synchronously, which here happens on the background thread.
	                ed.commit();
				
	                
				// HttpURLConnection throws IOException here for an error status; the catch below
				// then returns null.
				ins = conn.getInputStream();
				
			} catch (UnsupportedEncodingException e) {
				// Each of these catch blocks logs and returns null, which onPostExecute treats as
				// a failed request: it clears the account fields and shows a retry message.
				final String message = e.getMessage();
				Log.e("UnsupportedEncoding", (message != null) ? message : "null");
				e.printStackTrace();
				
				return null;
			} catch (IllegalStateException e) {
				final String message = e.getMessage();
				Log.e("IllegalStateException", (message != null) ? message : "null");
				e.printStackTrace();
				
				return null;
			} catch (IOException e) {
				final String message = e.getMessage();
				Log.e("IOException", (message != null) ? message : "null");
				e.printStackTrace();
				
				return null;
			} catch (Exception e) {
				final String message = e.getMessage();
				Log.e("Exception", (message != null) ? message : "null");
				e.printStackTrace();
				
				return null;
			}

			// A read error leaves result null. An empty body gives an empty string, which fails
			// JSON parsing in onPostExecute and shows a retry message.
			String result = null;
			try {
				// The body is decoded as ISO-8859-1, and every line gets "\n" appended, so a
				// non-empty result always ends with a newline.
				BufferedReader reader = new BufferedReader(new InputStreamReader(ins, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;

				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}

				ins.close();
				result = sb.toString();
			} catch (Exception e) {
				final String message = e.getMessage();
				Log.e("StringBuilding", "Error converting result " + 
						  (((message != null) ? message : "null")));
			} finally {
				// This runs on both paths, closing the stream again after a successful read and
				// ignoring any close error before disconnecting.
				try {
					ins.close();
				} catch (IOException e) {
				}
				conn.disconnect();
			}

			return result;
		}

		@Override
		protected void
		onProgressUpdate(String ... message) {
		}

		@Override
		protected void
		onPostExecute(String result) {
			// The dialog is dismissed before any branch, so every outcome, including the early
			// return, removes it.
			if (signInDialog != null && signInDialog.isShowing())
				signInDialog.dismiss();
			
			if (result != null) {
				try {
					JSONObject json = new JSONObject(result);
					
					// There are three outcomes. If "account" holds an empty or "null" value, a
					// wrong-credentials message is shown. If it holds an object with publicid and
					// username, AppSettings is filled and the screen closes. If the key is absent,
					// the account fields are cleared silently and accountFetched is left
					// unchanged.
					if (json.has("account")) {
						AppSettings.accountFetched = true;
						
						String accString = json.getString("account");
						// With the Android JSON library, a JSON null value read by getString comes
						// back as the text "null", so that text is treated as a failed login too.
						if (accString == null || accString.isEmpty()
								|| accString.equals("null")) {
							//show error msg
							if (!isFinishing())
								Toast.makeText(AccountActivity.this,
										R.string.wrong_username_or_password, Toast.LENGTH_SHORT).show();
							return;
						}
						JSONObject acc = new JSONObject(accString);

						// Only publicid and username are checked. If any other key read below is
						// missing, a JSONException leads to the retry message, and AppSettings
						// stays untouched because all reads come before the assignments. If either
						// checked key is missing, nothing more happens and the screen stays open.
						if (acc.has("publicid") && acc.has("username")) {
							
							String id = acc.getString("publicid");
							String name = acc.getString("username");
							String ppeId = acc.getString("ppeid");
							String bio = acc.getString("bio");
							int fp = acc.getInt("num_fav_panos");
							int fu = acc.getInt("num_fav_users");
							int pp = acc.getInt("num_pub_panos");
							int fans = acc.getInt("num_fans");
							int sumVotes = acc.getInt("sum_votes");
							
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
							
							
							// The result is set before finish is called at the end of this block,
							// so the caller receives RESULT_OK.
							if (startedForResult)
								setResult(RESULT_OK);
							
							AppSettings.featureFlag1 = true;
							AppSettings.featureFlag2 = true;
							AppSettings.featureFlag3 = true;
							AppSettings.featureFlag4 = true;
							AppSettings.featureFlag5 = true;
							
							// The keyboard is hidden through the login button's window token
							// before the activity closes.
							hideKeyboard(loginButton);
							
							if (AppSettings.notificationId != null
									&& !AppSettings.notificationId.isEmpty()) {
								AppSettings.registerNotification(
										AccountActivity.this,
										AppSettings.notificationId);
							}
							
							finish();
						}
					} else {
						// The "account" key is missing here; unlike the null-result branch,
						// accountFetched is not reset and no message is shown.
						AppSettings.loggedIn = false;
						AppSettings.publicId = null;
						AppSettings.username = null;
						AppSettings.ppeId = null;
						AppSettings.bio = null;
						AppSettings.numFavPanos = 0;
						AppSettings.numFavUsers = 0;
						AppSettings.numPubPanos = 0;
						AppSettings.numFans = 0;
						AppSettings.sumVotes = 0;
					}
					
				} catch (JSONException e) {
					final String message = e.getMessage();
					Log.e("JSONException", ((message != null) ? message : "null"));
					e.printStackTrace();
					if (!isFinishing())
						Toast.makeText(AccountActivity.this, R.string.please_try_again, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					final String message = e.getMessage();
					Log.e("Exception", ((message != null) ? message : "null"));
					e.printStackTrace();
					if (!isFinishing())
						Toast.makeText(AccountActivity.this, R.string.please_try_again, Toast.LENGTH_SHORT).show();
				}
			} else {
				// A null result comes from any network or read failure in doInBackground;
				// accountFetched is reset so the next onCreate runs AccountFetchTask again.
				AppSettings.accountFetched = false;
				AppSettings.loggedIn = false;
				AppSettings.publicId = null;
				AppSettings.username = null;
				AppSettings.ppeId = null;
				AppSettings.bio = null;
				AppSettings.numFavPanos = 0;
				AppSettings.numFavUsers = 0;
				AppSettings.numPubPanos = 0;
				AppSettings.numFans = 0;
				AppSettings.sumVotes = 0;
				
				if (!isFinishing())
					Toast.makeText(AccountActivity.this, R.string.please_try_again, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Both fields must be non-empty; a value of only spaces still counts. When this returns false,
	 * the login click does nothing.
	 */
	private boolean hasCredentials() {
		String str;
		
		str = usernameField.getText().toString();
		if (str == null || str.isEmpty())
			return false;
		
		str = passwordField.getText().toString();
		if (str == null || str.isEmpty())
			return false;
		
		return true;
	}
	
	private void startLoginTask() {
		// executeOnExecutor with the thread pool lets this run alongside AccountFetchTask instead
		// of queuing behind it on AsyncTask's default serial executor.
		new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	private void RefreshAccount()
	{	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The home button cancels any waiting caller, closes the screen and uses the slide-out
		// exit animation; other items return false, leaving them unhandled here.
		switch (item.getItemId()) {
		case android.R.id.home:
			if (startedForResult)
				setResult(RESULT_CANCELED);
			finish();
			overridePendingTransition(R.anim.nothing, R.anim.slide_out);
			return true;

		default:
			break;
		}

		return false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (startedForResult)
			setResult(RESULT_CANCELED);
		// This is the same slide-out exit animation the home button uses.
		overridePendingTransition(R.anim.nothing, R.anim.slide_out);
	}
	
	private void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, 
				int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		// Request code 1 is the signup screen started below. A successful signup signs in and
		// closes this screen; the signup result is passed on only when a caller is waiting for one.
		case 1:
			// Not started for result: a successful signup closes this screen, and a cancelled one
			// leaves it open. Started for result: any signup result code is passed through and the
			// screen closes.
			if (resultCode == RESULT_OK && !startedForResult)
				finish();
			else if (startedForResult) {
				setResult(resultCode);
				finish();
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		
		// isTablet is saved here and restored in onCreate, so the static value is put back when
		// the activity is recreated from saved state.
		outstate.putBoolean("is_tablet", AppSettings.isTablet);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		RefreshAccount();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_activity);

		Intent iintent = null;
				
		if (getIntent() != null)
			iintent = getIntent();
		
		// Only the presence of the extra matters; its value is never read.
		if (iintent != null && iintent.hasExtra("started_for_result"))
			startedForResult = true;
		
		if (savedInstanceState != null) {
			AppSettings.isTablet = savedInstanceState.getBoolean("is_tablet");
		}

		usernameField = findViewById(R.id.editTextUsername);
		passwordField = findViewById(R.id.editTextPassword);
		loginButton = findViewById(R.id.buttonLogin);
		forgotPasswordButton = findViewById(R.id.buttonForgotPassword);
		signupButton = findViewById(R.id.buttonSignup);		
		
		forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Open the password reset page in the browser.
				Uri forgotPassUri = Uri.parse("http://www.photo-service.example/resetpassword/");
				final Intent browserIntent = new Intent(Intent.ACTION_VIEW, forgotPassUri);
				startActivity(browserIntent);				
			}
		});
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The spinner cannot be cancelled by the user; only LoginTask's onPostExecute
				// dismisses it.
				if (hasCredentials()) {
					signInDialog = new ProgressDialog(AccountActivity.this);
					signInDialog.setCancelable(false);
					signInDialog.setTitle(R.string.signing_in);
					signInDialog.setMessage(
							getResources().getString(R.string.authenticating));
					signInDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					signInDialog.show();
					startLoginTask();
				}					
			}
		});
		
		signupButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(getApplicationContext(), SignupActivity.class);
				// Request code 1 is the case handled in onActivityResult.
				startActivityForResult(intent, 1);
			}
		});

		
		
	    // accountFetched is false before any fetch and after a failed login. The listener closes
	    // the screen only when AppSettings.loggedIn is true and a caller is waiting; otherwise the
	    // form stays usable.
	    if (AppSettings.accountFetched == false)	{
			if (loadingDialog == null) {
				loadingDialog = new ProgressDialog(AccountActivity.this);
				loadingDialog.setCancelable(false);
				loadingDialog.setTitle(R.string.signing_in);
				loadingDialog.setMessage(
						getResources().getString(R.string.authenticating));
				loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			loadingDialog.show();
			
			new AccountFetchTask(this, 
					new AccountListener() {	
				@Override
				public void onAccountChecked(boolean fetchSuccessful) {	
					if (loadingDialog != null)
						loadingDialog.dismiss();
					
					if (AppSettings.loggedIn && startedForResult) {
						setResult(RESULT_OK);
						finish();
					}
				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (getPackageName().equals("com.welletor.panoramaa"))
		{}
		else if (getPackageName().equals("com.welletor.bemobi"))
		{} 
		else if (getPackageName().equals("com.welletor.panoraman"))
		{}
		
		// Automatically focus and show keyboard.
		usernameField.requestFocus();
		// After 100 ms, a down and up event pair at (0,0) is dispatched to the username field so
		// it handles them as a tap, following the focus request above.
		usernameField.postDelayed(new Runnable() {
			public void run() {
				// Simulate a touch event.
				long downTime = SystemClock.uptimeMillis();
				long eventTime = SystemClock.uptimeMillis();
				float x = 0.0f;
				float y = 0.0f;
				int metaState = 0;
				MotionEvent motionEvent = MotionEvent.obtain(
						downTime, 
						eventTime, 
						MotionEvent.ACTION_DOWN, 
						x, 
						y, 
						metaState
				);

				usernameField.dispatchTouchEvent(motionEvent);

				// Simulate a touch event.
				downTime = SystemClock.uptimeMillis();
				eventTime = SystemClock.uptimeMillis();
				motionEvent = MotionEvent.obtain(
						downTime, 
						eventTime, 
						MotionEvent.ACTION_UP, 
						x, 
						y, 
						metaState
				);
				usernameField.dispatchTouchEvent(motionEvent);
			}
		}, 100);
		
	}

}
