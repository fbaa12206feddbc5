/*
 * Login screen. It locks the orientation from the shared tablet flag and wires the login,
 * forgot-password and sign-up buttons to listener objects that receive this activity. If no login
 * has been attempted yet, it shows a spinner and starts LoginTask on the thread pool. An OK result
 * from request 1 closes it. When opened with the "started_for_result" extra, it also passes any
 * other request-1 result on to the caller, and it sets RESULT_CANCELED on home or back.
 */
package com.welletor.panorama.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.welletor.dmd4x.GlobalSettings;
import com.welletor.panorama.R;
import com.flurry.android.FlurryAgent;

public class AccountActivity extends Activity {
	
	EditText usernameField;
	
	EditText passwordField;
	
	Button loginButton;
	
	private Button forgotPasswordButton;
	
	private Button signupButton;
	
	ProgressDialog progressDialog;
	
	SignInTask signInTask;
	
	/**
	 * Set when the launching intent carries the "started_for_result" extra at all; its value is
	 * never read, so an extra of false also counts.
	 */
	boolean startedForResult;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.account_activity);
		
		if (getIntent() != null && getIntent().hasExtra("started_for_result")) {
			startedForResult = true;
		}
		
		// Restores the static tablet flag saved by onSaveInstanceState, so a recreated screen
		// picks the same orientation lock below.
		if (savedInstanceState != null) {
			GlobalSettings.isTablet = savedInstanceState.getBoolean("is_tablet");
		}
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.login_info);
		
		usernameField = (EditText) findViewById(R.id.editTextUsername);
		passwordField = (EditText) findViewById(R.id.editTextPassword);
		loginButton = (Button) findViewById(R.id.buttonLogin);
		forgotPasswordButton = (Button) findViewById(R.id.buttonForgotPassword);
		signupButton = (Button) findViewById(R.id.buttonSignup);
		
		forgotPasswordButton.setOnClickListener(new ForgotPasswordClickListener(this));
		
		loginButton.setOnClickListener(new LoginClickListener(this));
		
		signupButton.setOnClickListener(new SignupClickListener(this));
		
		if (GlobalSettings.isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// No login attempt has been made yet: sign in with the stored account
		if (! GlobalSettings.loginAttempted) {			
			if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			// Back cannot dismiss the spinner, so the screen stays blocked while the login task
			// runs.
			progressDialog.setCancelable(false);
			progressDialog.setTitle(R.string.signing_in);
			progressDialog.setMessage(getResources().getString(R.string.authenticating));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);			
		}
		progressDialog.show();
			// Runs on the thread pool rather than the default serial executor, so it does not wait
			// behind other AsyncTasks.
			new LoginTask(this, new LoginCallback(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
		usernameField.requestFocus();
		// The keyboard request is posted 100 ms later on the field's queue, after the focus
		// request above.
		usernameField.postDelayed(new ShowKeyboardRunnable(this), 100);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putBoolean("is_tablet", GlobalSettings.isTablet);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		
		case 1: {
			// Success closes this screen. A failure or cancel closes it only when a caller is
			// waiting, and the caller gets the same result code.
			if (resultCode == RESULT_OK) {
				finish();
			} else if (startedForResult) {
				setResult(resultCode);
				finish();
			}
			break;
		}
		
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		// Only the home arrow is handled; other items return false, so the framework keeps its
		// default handling.
		switch (item.getItemId()) {
		
		case android.R.id.home: {
			if (startedForResult) {
				setResult(RESULT_CANCELED);
			}
			finish();
			overridePendingTransition(R.anim.nothing, R.anim.slide_out);
			result = true;
			break;
		}
		
		}
		
		return result;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		if (startedForResult) {
			setResult(RESULT_CANCELED);
		}
		
		overridePendingTransition(R.anim.nothing, R.anim.slide_out);
	}
	
	/**
	 * True only when both fields hold at least one character; whitespace-only input still counts
	 * as present.
	 */
	final boolean isInputValid() {
		String username = usernameField.getText().toString();
		String password = passwordField.getText().toString();
		
		return username != null && ! username.isEmpty() &&
			password != null && ! password.isEmpty();
	}
	
	final void hideKeyboard(View view) {
		InputMethodManager inputManager =
			(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Uses the given view's window token, so any view attached to this window works.
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
}
