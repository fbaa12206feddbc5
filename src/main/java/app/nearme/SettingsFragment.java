/*
 * Settings screen that shows switches bound to boolean keys in the "DMDPref" shared preferences,
 * plus buttons that open web pages, store pages and other activities. onResume loads the stored
 * values into the fields, pushes them onto the switches and reattaches listeners; onPause reads
 * the switches back into the fields and saves them, so the switches are what gets stored. The
 * account switch follows AppSettings.loggedIn: turning it on opens the account screen, and turning
 * it off runs LogoutTask, which posts to the auth endpoint and clears the session only on a zero
 * error code. The private-uploads switch stays off while logged out, and a sign-in finished
 * through its prompt turns it on at the next onResume.
 */
package app.nearme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welletor.panorama.R;
import com.welletor.panoraman.AccountActivity;
import com.welletor.panoraman.GyroscopeCalibrationActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {

	/**
	 * View references bound in onCreateView; the listeners and lifecycle methods below use them
	 * without null checks, so they need the view to have been created.
	 */
	private Switch accountSwitch, copyToCameraSwitch, uploadedPrivateSwitch, copyOriginalSwitch, externalSdSwitch, cardboardSwitch, bubblePodSwitch;
	private Button clearCacheButton, faqButton, contactButton, rateButton, calibrateGyroButton;
	private TextView versionText, cardboardText, bubblePodText;
	private ImageView cardboardImage, bubblePodImage;
	private LinearLayout cardboardLayout, bubblePodLayout;
	private Dialog proDialog;
	/**
	 * Working copies of the stored preferences: loadPreferences fills them, onResume shows them,
	 * onPause overwrites them from the switches, and savePreferences writes them.
	 * copyOriginalUnlocked is only read here, so the copy-original switch follows whatever value
	 * the field holds.
	 */
	private boolean copyToGallery, uploadedPanosPrivate, copyOriginalImages, copyOriginalUnlocked, useExternalSdCard, cardboardEnabled, continuousShooting;
	/**
	 * Set by onActivityResult after a sign-in started from the private-uploads prompt; onResume
	 * uses it once and then clears it.
	 */
	private boolean privatePending = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed for onCreateOptionsMenu below to be called.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes every item the menu already holds before the super call, so this screen shows an
		// empty options menu.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated without attaching it, and the framework adds the returned view to
		// the container.
		View viewGroup = inflater.inflate(R.layout.settings_fragment, container, false);

		copyToCameraSwitch = (Switch) viewGroup.findViewById(R.id.switchCopyToCamera);
		uploadedPrivateSwitch = (Switch) viewGroup.findViewById(R.id.switchUploadedPrivate);
		copyOriginalSwitch = (Switch) viewGroup.findViewById(R.id.switchCopyOriginal);
		externalSdSwitch = (Switch) viewGroup.findViewById(R.id.switchUseExternalSDCard);
		cardboardSwitch = (Switch) viewGroup.findViewById(R.id.switchCardboard);
		bubblePodSwitch = (Switch) viewGroup.findViewById(R.id.switchBubblePod);
		clearCacheButton = (Button) viewGroup.findViewById(R.id.buttonClearApplicationCache);
		calibrateGyroButton = (Button) viewGroup.findViewById(R.id.buttonCalibrateGyro);
		// Kept as a local because nothing else in the fragment refers to this button.
		Button importSettingsButton = (Button) viewGroup.findViewById(R.id.buttonImportAllSettings);
		importSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), com.welletor.panorama.ui.ImportAllActivity.class));
			}
		});
		accountSwitch = (Switch) viewGroup.findViewById(R.id.switchAccount);
		cardboardLayout = (LinearLayout) viewGroup.findViewById(R.id.linearLayoutCardboard);
		bubblePodLayout = (LinearLayout) viewGroup.findViewById(R.id.linearLayoutBubblePod);
		cardboardText = (TextView) viewGroup.findViewById(R.id.textViewCardboard);
		bubblePodText = (TextView) viewGroup.findViewById(R.id.textViewBubblePod);
		cardboardImage = (ImageView) viewGroup.findViewById(R.id.imageViewCardboard);
		bubblePodImage = (ImageView) viewGroup.findViewById(R.id.imageViewBubblePod);

		faqButton = (Button) viewGroup.findViewById(R.id.buttonFAQ);
		
		contactButton = (Button) viewGroup.findViewById(R.id.buttonContactus);
		rateButton = (Button) viewGroup.findViewById(R.id.buttonRate);
		// The button label is built by putting the free app name into a format string.
		rateButton.setText(getString(R.string.settings_feedback_rate, getString(R.string.full_app_name_free)));
		
		cardboardImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The viewer image and its text both have click handlers, but only the text
				// changes the switch; the image only opens a web page.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.viewer-shop.example/"));
				startActivity(browserIntent);				
			}
		});
		
		bubblePodImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.viewer-shop.example/"));
				startActivity(browserIntent);				
			}
		});
		
		cardboardText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sets the field to the opposite of the switch and mirrors it on the switch. Only
				// the switch state is saved, because the field is overwritten from the switch
				// before saving.
				cardboardEnabled = !cardboardSwitch.isChecked();
				cardboardSwitch.setChecked(cardboardEnabled);	
			}
		});
		
		bubblePodText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same pattern as the cardboard text: the field gets the flipped switch state and
				// the switch mirrors it, and onPause saves the switch value.
				continuousShooting = !bubblePodSwitch.isChecked();
				bubblePodSwitch.setChecked(continuousShooting);	
			}
		});
		
		clearCacheButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				// Other code that reads AppSettings.cacheCleared sees this flag even when there is
				// no external cache directory to delete.
				AppSettings.cacheCleared = true;

				// Disabled for the rest of this view's life, so the cache can be cleared only once
				// per view.
				clearCacheButton.setEnabled(false);

				// getExternalCacheDir can return null when external storage is not available; in
				// that case nothing is deleted, but the button still shows done.
				if(getActivity().getExternalCacheDir() != null){
					File fileOrDirectory = new File(getActivity().getExternalCacheDir().getPath());
					try{
						deleteDirectory(fileOrDirectory.getPath());
					}
					catch(Exception e){
						Log.e("", "Error: " + e.getMessage());
					}
				}
				
				if(clearCacheButton != null) {
					try {
						clearCacheButton.setText(getString(R.string.done));
					} catch(Exception ex) {
						Log.e("", "Error: " + ex.getMessage());

					}
				}
			}
		});
		
		
		calibrateGyroButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getActivity(), GyroscopeCalibrationActivity.class);
				startActivity(intent);			
			}
		});

		faqButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.panoapp.example/faq/"));
				startActivity(browserIntent);
			}
		});

		contactButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.panoapp.example/contact/"));
				startActivity(browserIntent);
			}
		});
		
		rateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The store link depends on the package name: one exact package id uses the Amazon
				// Appstore scheme and every other id uses the Play market scheme. Each branch
				// falls back to a web page when no app handles the scheme.
				if(getActivity().getPackageName().equals("com.welletor.panoramaa")) {
					try {
						 Intent goToAmazonShop = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + getActivity().getPackageName()));
						 startActivity(goToAmazonShop);
				    } catch (ActivityNotFoundException anfe1) {
				         Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				         browserIntent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getActivity().getPackageName()));
				         startActivity(browserIntent);
				    }
				} else {
					try {
				        Intent goToMarket = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + getActivity().getPackageName()));
				        startActivity(goToMarket);
				    } catch (ActivityNotFoundException anfe) {
				         Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				         browserIntent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName()));
				         startActivity(browserIntent);
				    }
				}
			}
		});

		versionText = (TextView) viewGroup.findViewById(R.id.textViewVersion);
		showVersion();
		
		// A missing key keeps the current value.
		if(savedInstanceState != null) {
			AppSettings.isTablet = savedInstanceState.getBoolean("is_tablet", AppSettings.isTablet);
		}

		return viewGroup;
	}

	private void openAppStorePage() {
		try {
			// Opens the store entry for this package name with "f" appended, not for the running
			// package, and falls back to the web page when no store app can take the market URI.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName() + "f")));
		} catch (ActivityNotFoundException anfe) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName() + "f"));
			startActivity(browserIntent);
		}
	}

	private boolean canWriteExternalSd() {
		// Checks writability by creating a throwaway file under the app's folder on that mount
		// point.
		String filePath = "/storage/extSdCard/Android/data/" + getActivity().getPackageName() + "/test.txt";
		
		File f = new File(filePath);
		boolean written = false;
		try{
			// A call that returns without an IOException counts as writable, whether or not it
			// created a new file; IOException counts as not writable.
			f.createNewFile();
			written = true;
		}
		catch (java.io.IOException e) {
			written = false;
		}

		// The test file is removed in both outcomes so it leaves nothing behind.
		if(f.exists()) {
			f.delete();
		}
		
		return written;
	}


	/**
	 * Deletes the directory by starting an external rm -r process with the path as its own
	 * argument. The process is not waited on, so the deletion may still be running when the caller
	 * returns, and an IOException from starting it is dropped.
	 */
	private void deleteDirectory(String dirPath) {

		File dir = new File(dirPath);

		if(dir.exists()){
			try{
				Runtime runtime = Runtime.getRuntime();

				//The command, with the path passed as a single argument
				String[] command = {"rm", "-r", dirPath};

				//Execute the command
				runtime.exec(command);
			}
			catch(java.io.IOException e) {
			}
		}
	}
	
	private boolean hasExternalSdCard() {
		// Only this one mount point is checked; on devices that put external SD cards elsewhere
		// this returns false and onResume hides the switch.
		File dir = new File("/storage/extSdCard/");
		return dir.exists();
	}


	/**
	 * A sign-in from the private-uploads prompt (request code 101) turns the switch on in onResume.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only sets the flag, because onResume runs after this callback and loads preferences
		// before it reads privatePending, so setting the switch here would be overwritten.
		if(requestCode == 101 && resultCode == android.app.Activity.RESULT_OK)
			privatePending = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Mode 0 is a private preferences file. Every key defaults to false when it is missing.
	 */
	private void loadPreferences() {
		// restore preferences stored in shared preferences file
		SharedPreferences prefs = getActivity().getSharedPreferences("DMDPref", 0);
		copyToGallery = prefs.getBoolean("CopyToGallery", false);
		copyOriginalImages = prefs.getBoolean("CopyOriginalImages", false);
		uploadedPanosPrivate = prefs.getBoolean("UploadedPanosPrivate", false);
		useExternalSdCard = prefs.getBoolean("UseExternalSdCard", false);
		cardboardEnabled = prefs.getBoolean("CardBoard", false);
		continuousShooting = prefs.getBoolean("ContinuousShooting", false);
	}

	private void showProDialog() {
		// The dialog is built once and reused on later calls; it cannot be cancelled by tapping
		// outside or by back.
		if(proDialog == null) {
			proDialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.inapp_copyoriginal_title)
			.setMessage(getString(R.string.inapp_copyoriginal_message) + "\n" + getString(R.string.inapp_pro_message))
			.setCancelable(false)
			.setPositiveButton(R.string.inapp_button_copyoriginal, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The copy-original button only dismisses; only the pro button opens the
					// store.
					proDialog.dismiss();
				}
			})
			.setNeutralButton(R.string.inapp_button_pro, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					proDialog.dismiss();
					openAppStorePage();
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Canceled
					proDialog.dismiss();
				}
			}).create();
		}

		// Any exception thrown by show, for example while the activity is going away, is caught
		// and dropped.
		try {
			proDialog.show();
		}
		catch(Exception e) {
		}
	}


	/**
	 * commit writes synchronously on the calling thread, which is the UI thread in onPause.
	 */
	private void savePreferences() {
		// Save user preferences. We need an Editor object to
		// make changes.
		SharedPreferences.Editor editor = getActivity().getSharedPreferences("DMDPref", 0).edit();

		editor.putBoolean("CopyToGallery", copyToGallery);
		editor.putBoolean("CopyOriginalImages", copyOriginalImages);
		editor.putBoolean("UploadedPanosPrivate", uploadedPanosPrivate);
		editor.putBoolean("UseExternalSdCard", useExternalSdCard);
		editor.putBoolean("CardBoard", cardboardEnabled);
		editor.putBoolean("ContinuousShooting", continuousShooting);

		// Commit the edits!
		editor.commit();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Reads the switches, not the fields, so the click handlers on the cardboard and bubble
		// texts and every switch toggle count only through the switch state.
		copyToGallery = copyToCameraSwitch.isChecked();
		copyOriginalImages = copyOriginalSwitch.isChecked();
		uploadedPanosPrivate = uploadedPrivateSwitch.isChecked();
		useExternalSdCard = externalSdSwitch.isChecked();		
		cardboardEnabled = cardboardSwitch.isChecked();		
		continuousShooting = bubblePodSwitch.isChecked();

		savePreferences();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Listeners are removed first so that the setChecked calls below do not start sign-in,
		// logout or the SD card dialog.
		accountSwitch.setOnCheckedChangeListener(null);
		externalSdSwitch.setOnCheckedChangeListener(null);
		uploadedPrivateSwitch.setOnCheckedChangeListener(null);

		// When logged out the private switch is also forced off here, but it is set again from the
		// stored preference further down.
		if(AppSettings.loggedIn) {
			accountSwitch.setChecked(true);
		} else {
			accountSwitch.setChecked(false);
			uploadedPrivateSwitch.setChecked(false);
		}
		
		accountSwitch.setOnCheckedChangeListener(accountSwitchListener);

		// The SD card option is shown only when the fixed mount point exists and a test file can
		// be created there; the switch value is still loaded and saved while it is hidden.
		if(hasExternalSdCard() && canWriteExternalSd()) {			
			externalSdSwitch.setVisibility(View.VISIBLE);
		} else {			
			externalSdSwitch.setVisibility(View.GONE);
		}

		// Loaded after the account and SD card setup and before every setChecked that uses the
		// fields.
		loadPreferences();
		
		// A pending sign-in overrides the stored value, so the switch shows on and onPause saves
		// true.
		if(privatePending) {
			uploadedPanosPrivate = true;
			privatePending = false;
		}

		showVersion();

		// When unlocked, the switch shows the stored value and has no listener. When locked, it is
		// dimmed and forced off, and any toggle goes back to its previous state and shows the pro
		// dialog.
		if(copyOriginalUnlocked) {
			copyOriginalSwitch.setAlpha(1.0f);
			copyOriginalSwitch.setChecked(copyOriginalImages);
			copyOriginalSwitch.setOnCheckedChangeListener(null);
		} else {
			copyOriginalSwitch.setAlpha(0.75f);
			copyOriginalSwitch.setChecked(false);
			copyOriginalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Reverts the user's change instead of saving it.
					buttonView.setChecked(!isChecked);
					showProDialog();
				}
			});
		}
		
		// Set before the listener is attached, so restoring a stored true value does not show the
		// SD card message.
		externalSdSwitch.setChecked(useExternalSdCard);		
		externalSdSwitch.setOnCheckedChangeListener(sdCardSwitchListener);		
		
		// On tablets both rows are hidden, but their switches are still set below and saved in
		// onPause.
		if(AppSettings.isTablet) {
			cardboardLayout.setVisibility(View.GONE);
			bubblePodLayout.setVisibility(View.GONE);
		}
		// These two switches have no change listeners, so these calls only update the display.
		cardboardSwitch.setChecked(cardboardEnabled);
		bubblePodSwitch.setChecked(continuousShooting);
		copyToCameraSwitch.setChecked(copyToGallery);
		// The private switch listener is still null here from the start of onResume, so this call
		// cannot open the sign-in prompt.
		uploadedPrivateSwitch.setChecked(uploadedPanosPrivate);
		// The account switch mirrors AppSettings.loggedIn from above. When logged out, the
		// private switch is dimmed and every toggle goes to the sign-in prompt.
		if(accountSwitch.isChecked()) {
			uploadedPrivateSwitch.setAlpha(1.0f);
			uploadedPrivateSwitch.setOnCheckedChangeListener(null);
		} else {
			uploadedPrivateSwitch.setAlpha(0.5f);
			uploadedPrivateSwitch.setOnCheckedChangeListener(privateSwitchListener);
		}
	}

	/**
	 * Shows the app name, version name and version code in the form "name versionName
	 * (versionCode)".
	 */
	private void showVersion() {
		PackageInfo pInfo;
		try {
			pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			versionText.setText(getResources().getString(R.string.full_app_name_free) + " " + pInfo.versionName + " (" + pInfo.versionCode + ")");
			// Matches locale strings such as "ar_EG" but not a bare "ar". The text is set again
			// with a right-to-left mark (U+200F) in front so the line reads in the right-to-left
			// direction.
			if(Locale.getDefault().toString().startsWith("ar_")) {
				versionText.setText("\u200F" + getResources().getString(R.string.full_app_name_free) + " "
						+ pInfo.versionName + " (" + pInfo.versionCode + ")");
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("", e.getMessage() == null ? "null" : e.getMessage());
		}
	}

	/**
	 * Used only while logged out: any toggle is undone and a sign-in prompt is shown instead.
	 */
	private CompoundButton.OnCheckedChangeListener privateSwitchListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			// The listener removes itself before forcing the switch off; otherwise
			// setChecked(false) would call it again.
			uploadedPrivateSwitch.setOnCheckedChangeListener(null);
			uploadedPrivateSwitch.setChecked(false);

			// Posts the dialog to the UI thread; the dialog is skipped when the activity is
			// finishing.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if(!getActivity().isFinishing()){

						DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

							@SuppressWarnings("deprecation")
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									//Yes button clicked
									Intent intent = new Intent(getActivity(), AccountActivity.class);
									intent.putExtra("started_for_result", true);
									// Request code 101 is the one onActivityResult checks to set
									// privatePending.
									startActivityForResult(intent, 101);
									getActivity().overridePendingTransition(R.anim.slide_in, R.anim.nothing);
									dialog.dismiss();

									break;

								case DialogInterface.BUTTON_NEGATIVE:
									//No button clicked
									dialog.dismiss();
									break;
								}
							}
						};
						final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

						builder.setMessage(R.string.you_need_to_sign_in_with_your_welletor_account_to_be_able_to_have_private_panoramas)
						.setPositiveButton(R.string.sign_in, dialogListener)
						.setNegativeButton(R.string.cancel, dialogListener).show();

					}
				}
			});

			// Reattached after the switch has been forced off, so the next user toggle prompts
			// again.
			uploadedPrivateSwitch.setOnCheckedChangeListener(privateSwitchListener);
		}
	};



	/**
	 * The switch state is not kept here: after sign-in onResume resets it from
	 * AppSettings.loggedIn, and after a failed logout onPostExecute sets it back on.
	 */
	private CompoundButton.OnCheckedChangeListener accountSwitchListener = new CompoundButton.OnCheckedChangeListener() {

		@SuppressWarnings("deprecation")
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked) {
				// open account activity
				Intent intent = new Intent(getActivity(), AccountActivity.class);		
				intent.putExtra("started_for_result", true);
				// Started without a result, unlike the private-uploads prompt, so a sign-in from
				// here does not turn on private uploads.
				startActivity(intent);				
				getActivity().overridePendingTransition(R.anim.slide_in, R.anim.nothing);

			} else {
				// Disabled while the logout request runs and re-enabled in onPostExecute whatever
				// the outcome.
				accountSwitch.setEnabled(false);
				// The thread pool executor lets this task run alongside other AsyncTasks instead
				// of waiting behind them on the serial executor.
				new LogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};
	
	private CompoundButton.OnCheckedChangeListener sdCardSwitchListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			if(isChecked) {
				new AlertDialog.Builder(getActivity()).setTitle(R.string.sd_card_msg_title)
				.setMessage(R.string.sd_card_msg_desc)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {

						return;
						
					}
				}).create().show();
			}
		}
	};



	/**
	 * Posts a logout request in the background and applies the result on the UI thread; the result
	 * is the raw response text, or null on any exception.
	 */
	public class LogoutTask extends AsyncTask<Void, Void, String> {

		/** The system calls this to perform work in a worker thread and
	      * delivers it the parameters given to AsyncTask.execute() */
		protected String doInBackground(Void... args) {
			try {
				// This cookie manager is never installed or used; the cookies come from
				// preferences and are sent in a header instead.
				CookieManager cookieManager = new  java.net.CookieManager(null, CookiePolicy.ACCEPT_ALL);

				// The base body "action=logout&params=" is 21 characters. The notification fields
				// are added only when a non-empty id is set, and none of the values are
				// URL-encoded.
				String combinedParams = "action=logout"+"&params=";
				if(AppSettings.notificationId != null && !AppSettings.notificationId.isEmpty()) {
					combinedParams += "&notif_type=and";
					combinedParams += "&notif_id=" + AppSettings.notificationId; 
				}

				URL url = new URL("https://www.panoapp.example/php/auth.php");
				HttpsURLConnection con = (HttpsURLConnection)url.openConnection();			
				con.setRequestMethod("POST");
				// The length is a character count; writeBytes sends one byte per char, so for this
				// body the char count and the byte count agree.
				con.setRequestProperty("Content-length", String.valueOf(combinedParams.length()));
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				HashSet<String> cookies;
				SharedPreferences sp = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, 0);
				// Cookies saved under "dmdcookies" are joined with ";" into one Cookie header; if
				// none are saved, the header value is empty.
				cookies = (HashSet<String>) sp.getStringSet("dmdcookies",null);
				if(cookies == null)
					cookies = new HashSet();
				con.setRequestProperty("Cookie", TextUtils.join(";", cookies));
				con.setDoOutput(true);
				con.setDoInput(true);
				DataOutputStream output = new DataOutputStream(con.getOutputStream());
				output.writeBytes(combinedParams);
				output.close();
				InputStream in = con.getInputStream();

				try {
					// The response is decoded as ISO-8859-1 with an 8-character buffer, and each
					// line gets "\n" so the text can be parsed as JSON.
					BufferedReader buffreader= new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = buffreader.readLine()) != null) {
						sb.append(line + "\n");
					}
					
					in.close();				

					return sb.toString();

				} catch (Exception e) {
					Log.e("StringBuilding", "Error converting result " + (e.getMessage()==null?"null":e.getMessage()));
				} finally {
					try {
						in.close();
					} catch (IOException ignored) {
					}
					// The finally block closes the stream again and disconnects, whether reading
					// succeeded or failed.
					con.disconnect();
				}
			} catch (UnsupportedEncodingException e) {
				Log.e("UnsupportedEncoding", e.getMessage()==null?"null":e.getMessage());
				e.printStackTrace();
			} catch (IllegalStateException e) {
				Log.e("IllegalStateException", e.getMessage()==null?"null":e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("IOException", e.getMessage()==null?"null":e.getMessage());
				e.printStackTrace();
			}  catch (Exception e) {
				Log.e("Exception", e.getMessage()==null?"null":e.getMessage());
				e.printStackTrace();
			}

			// Reached on any caught exception; onPostExecute treats null as a failed logout.
			return null;
		}


		/** The system calls this to perform work in the UI thread and delivers
	      * the result from doInBackground() */
		protected void onPostExecute(String output) {

			// Re-enabled first because every path below leaves the account switch usable.
			accountSwitch.setEnabled(true);

			if(output != null) {
				try {			
					JSONObject outputJson = new JSONObject(output);

					// Only a response with an "error" field equal to 0 counts as success; a
					// missing field, any other value or bad JSON falls through to restoring the
					// switch.
					if(outputJson.has("error") && outputJson.getInt("error") == 0) {

						AppSettings.needsFeedRefresh = true;
						AppSettings.needsProfileRefresh = true;
						AppSettings.needsGalleryRefresh = true;
						AppSettings.needsNearmeRefresh = true;
						AppSettings.favoritesChanged = true;
						
						AppSettings.loggedIn = false;
						AppSettings.username  = "";
						AppSettings.publicId = "";
						AppSettings.bio = "";
						AppSettings.ppeId  = "";
						AppSettings.numFavUsers = 0;
						AppSettings.numFans = 0;
						AppSettings.numPubPanos = 0;
						AppSettings.sumVotes = 0;
						AppSettings.numFavPanos = 0;

						// Session fields are reset in memory first and then saved, so the values
						// written are the cleared ones.
						AppSettings.saveState(getActivity(), 0);
						// clear stored cookies
						SharedPreferences.Editor editor = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, 0).edit();
						// Stored as an empty set rather than removed, so the next request sends an
						// empty Cookie header.
						editor.putStringSet("dmdcookies", new HashSet<String>());
						editor.commit();
						// Puts the private switch into its logged-out look, matching what onResume
						// does when logged out, without waiting for the next resume.
						uploadedPrivateSwitch.setChecked(false);
						uploadedPrivateSwitch.setAlpha(0.5f);
						uploadedPrivateSwitch.setOnCheckedChangeListener(privateSwitchListener);
						
						return;
					}	
				} catch (JSONException e) {
					Log.e("JSONException", e.getMessage()==null?"null":e.getMessage());
					e.printStackTrace();
				}  catch (Exception e) {
					Log.e("Exception", e.getMessage()==null?"null":e.getMessage());
					e.printStackTrace();
				}
			}

			// A failed logout leaves the user signed in, so the switch is turned back on with its
			// listener removed; otherwise it would start the account screen.
			accountSwitch.setOnCheckedChangeListener(null);
			accountSwitch.setChecked(true);
			accountSwitch.setOnCheckedChangeListener(accountSwitchListener);
		}	
		
		protected void onPreExecute() {
		}
	}
}
