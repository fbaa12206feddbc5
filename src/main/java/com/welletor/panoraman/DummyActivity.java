/*
 * Runs a sign-in screen built on Google Play services: a GoogleApiClient with the Plus API and two
 * scopes connects in onStart and disconnects in onStop, and the sign-in button connects again with
 * error resolution enabled. The connection callbacks show or hide the profile views and toggle the
 * button. On success, the current person's name, nickname, tagline and photo URL fill the views,
 * and the account name yields a candidate username. Two AsyncTasks run on the thread pool: one
 * downloads the photo into profileImage, and the other asks a server whether the username is valid
 * and writes the verdict or suggestions into nameText. The shouldResolve and isResolving flags,
 * shared by the click handler, onConnectionFailed and onActivityResult, keep at most one
 * resolution intent pending, and only after the user has asked to sign in.
 */
package com.welletor.panoraman;

import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.nearme.AppSettings;

import com.welletor.panorama.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.io.BufferedReader;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as both the connection callbacks and the failure listener of client, so the
 * overrides below receive its connection events.
 */
public class DummyActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Class.toString() prefixes the name with "class ", so log entries are tagged "class
     * com.welletor.panoraman.DummyActivity".
     */
    private static final String TAG = DummyActivity.class.toString();
    // Request code for auto Google Play Services error resolution.
    protected static final int REQUEST_CODE_RESOLUTION = 6;
    // Google API Client.
    GoogleApiClient client;
    // Determines if the client is in a resolution state, and
    // waiting for resolution intent to return.
    boolean isResolving = false;
    // Determines if the Sign-in button was clicked, or if reolution
    // is needed for background connection failure.  Only true if the
    // user wants to be signed in.
    boolean shouldResolve = false;

    // Sign-in button.
    Button signInButton;
    /**
     * Hidden on failure or suspension and shown again in onConnected; ImageDownloadTask puts the
     * downloaded photo here.
     */
    ImageView profileImage;
    TextView statusText;
    /**
     * Gets the display name, then the account name is appended, and UsernameCheckTask may later
     * replace the whole text.
     */
    TextView nameText;
    TextView infoText;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById lookups below, or they find no views.
        setContentView(R.layout.dummy_activity);
        profileImage=(ImageView)findViewById(R.id.imageViewProfile);
        // Find the Sign in button.
        signInButton = (Button)findViewById(R.id.sign_in_button);
        statusText = (TextView)findViewById(R.id.textView1);
        nameText = (TextView)findViewById(R.id.textView2);
        infoText = (TextView)findViewById(R.id.textView3);
        // Add click listener to Sign in button.
        signInButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // User clicked the sign-in button, so begin the sign-in process and automatically
                // attempt to resolve any errors that occur.
                shouldResolve = true;
                // shouldResolve is set first so that a failure reported for this connect starts
                // the resolution flow in onConnectionFailed instead of only showing "Signed out".
                client.connect();
                statusText.setText("Signing In");
            }
        });


        // Build a GoogleApiClient with access to basic profile
        client = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(new Scope("profile"))
                .addScope(new Scope("https://www.googleapis.com/auth/plus.login"))
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connects on each start without setting shouldResolve, so a failure here only shows the
        // signed-out state until the user clicks the button.
        client.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pairs with the connect in onStart, so the connection lives only while the activity is
        // visible.
        client.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // onConnected indicates that an account was selected on the device, that the selected
        // account has granted any requested permissions to our app and that we were able to
        // establish a service connection to Google Play services.

        // Reaching onConnected means we consider the user signed in.

        shouldResolve = false;

        profileImage.setVisibility(View.VISIBLE);
        nameText.setVisibility(View.VISIBLE);
        infoText.setVisibility(View.VISIBLE);

        // disable the sign-in button now that the user is signed in

        signInButton.setEnabled(false);

        // When no person data is returned, the name, info text and photo keep their previous
        // contents.
        if (Plus.PeopleApi.getCurrentPerson(client) != null) {
            Person person =  Plus.PeopleApi.getCurrentPerson(client);
            String name    = person.getDisplayName();
            String nickName    = person.getNickname();
            String tagLine = person.getTagline();
            String profilePhoto = person.getImage().getUrl();

            nameText.setText(name);
            // The second setText appends to the first, giving "About
            // Me:<nickname>\nTagline:<tagline>"; string concatenation turns a null nickname or
            // tagline into "null".
            infoText.setText("About Me:"+nickName);
            infoText.setText(infoText.getText()+"\nTagline:"+tagLine);

            // Forces a size of 150. For example, ".../photo.jpg?sz=50" splits on "sz=" into
            // ".../photo.jpg?" and becomes ".../photo.jpg?sz=150", while a URL without "?sz=" just
            // gets "?sz=150" appended.
            if(profilePhoto.contains("?sz=")){
                profilePhoto = profilePhoto.split("sz=")[0]+"sz=150";
            }
            else{
                profilePhoto +="?sz=150";
            }
            // The thread-pool executor lets this download run alongside the username check instead
            // of queueing behind it on AsyncTask's default serial executor.
            new ImageDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,profilePhoto);


        }

        //username
        if(Plus.AccountApi.getAccountName(client)!=null) {
            String email = Plus.AccountApi.getAccountName(client);
            nameText.setText(nameText.getText() + "\n" + email);
            // check whether a username derived from the e-mail is available
            String username = email.split("@")[0];
            if(username.length()<4){
                int missing = 4-username.length();
                for(int i=0;i<missing;i++){
                    username+="1";
                }
            }
            if(username.contains(".")){
                username = username.replace('.','_');
            }
            // username and email arrive in doInBackground as param[0] and param[1].
            new UsernameCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,username,email);

        }

        // Set as soon as both tasks have been started; their results arrive later on the UI
        // thread.
        statusText.setText("Signed in");
    }


    @Override
    public void onConnectionSuspended(int i) {
        // Called when we are disconnected from Google Play services.
        statusText.setText("Connection suspended:" + i);

        // Mirrors onConnected: the profile views are hidden until the client connects again.
        profileImage.setVisibility(View.INVISIBLE);
        nameText.setVisibility(View.INVISIBLE);
        infoText.setVisibility(View.INVISIBLE);

        // enable the sign-in button again
        signInButton.setEnabled(true);

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Called when the client is in a failed state.  This can happen if there
        // is a problem with the remote service, or if Google Play services is not available
        // on the device.
        if (!isResolving && shouldResolve) {
            if (connectionResult.hasResolution()) {
                try {
                    connectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
                    // Set only after the intent has started. If starting it throws, the flag stays
                    // false and connect is retried; because shouldResolve is still true, the next
                    // failure tries to resolve again.
                    isResolving = true;
                } catch (IntentSender.SendIntentException e) {
                    Log.e(TAG, "Could not resolve ConnectionResult.", e);
                    isResolving = false;
                    client.connect();
                }
            } else {
                // Could not resolve the connection result, show the user the
                // error code.
                statusText.setText("Error:" + connectionResult.getErrorCode());
            }
        } else {
            // Show the signed-out UI

            statusText.setText("Signed out");
        }


        // Runs after every branch above, so any failure leaves the profile hidden and the button
        // enabled for another try.
        profileImage.setVisibility(View.INVISIBLE);
        nameText.setVisibility(View.INVISIBLE);
        infoText.setVisibility(View.INVISIBLE);

        signInButton.setEnabled(true);

    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent){
        super.onActivityResult(requestCode, responseCode, intent);
        // Only resolution results are handled here. A cancelled or failed resolution clears
        // shouldResolve, so if the reconnect below fails it ends in "Signed out" instead of
        // launching resolution again.
        if (requestCode == REQUEST_CODE_RESOLUTION) {
            if (responseCode != RESULT_OK) {
                shouldResolve = false;
            }

            // Cleared before reconnecting so that a new failure can be resolved again.
            isResolving = false;
            client.connect();
        }

    }

    /**
     * Downloads the URL in the background, decodes the body into a Bitmap and sets it on
     * profileImage; a null result leaves the image unchanged.
     */
    private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(String... param) {
            return downloadBitmap(param[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                profileImage.setImageBitmap(bitmap);
            }
        }

        private Bitmap downloadBitmap(String url) {
            try {
                CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
                // The cookie strings stored under "dmdcookies" are joined with ";" into one Cookie
                // header, and a missing set is treated as empty.
                SharedPreferences settings = getSharedPreferences(AppSettings.PREFS_NAME, 0);
                HashSet<String> cookies = (HashSet)settings.getStringSet("dmdcookies",null);

                if(cookies==null){
                    cookies = new HashSet<String>();
                }
                String dmdcookie = TextUtils.join(";", cookies);
                URL urlObj;
                HttpsURLConnection urlConnection = null;
                urlObj = new URL(url);

                try {
                    urlConnection = (HttpsURLConnection) urlObj.openConnection();
                    urlConnection.setRequestProperty("Cookie", dmdcookie);

                } catch (Exception e) {
                    Log.e("AMS", "Error !!!: " + e.getMessage());
                }

                // Any status other than 200 returns null, which onPostExecute ignores.
                int statusCode = urlConnection.getResponseCode();

                // 200 represents HTTP OK
                if (statusCode != 200) {
                    return null;
                }

                // Read the binary data and convert it to a Bitmap object
                InputStream inputStream = null;

                try {

                    inputStream = urlConnection.getInputStream();
                    // BitmapFactory returns null for data it cannot decode. The finally block
                    // closes the stream and disconnects before the value is returned.
                    return BitmapFactory.decodeStream(inputStream);

                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    urlConnection.disconnect();

                }
            } catch (Exception e) {
                // Every exception, including one thrown by getResponseCode, is logged here and
                // then falls through to return null.
                Log.e("ImageDownloader", "Something went wrong while"
                        + " retrieving bitmap from " + url + e.toString());
            }

            return null;
        }
    }

    /**
     * Stores the username and email from its parameters so that onPostExecute can build its
     * message from the same values that were sent.
     */
    private class UsernameCheckTask extends AsyncTask<String, Void, String> {
        private String username;
        private String email;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... param) {

            username=param[0];
            email=param[1];
            String invalidErrorMessage = "null";



            try {
                // The username is URL-encoded as UTF-8 and placed inside the already
                // percent-encoded params value, which also asks for a suggestions count of 3.
                String checkuserurl = "https://www.panorama.example/php/auth.php?action=check_username&params=username%3D"+URLEncoder.encode(username, "UTF-8")+"%26suggestions%3D3";
                Log.e(TAG,checkuserurl);

                CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
                SharedPreferences settings = getSharedPreferences(AppSettings.PREFS_NAME, 0);
                HashSet<String> cookies = (HashSet)settings.getStringSet("dmdcookies",null);

                if(cookies==null){
                    cookies = new HashSet<String>();
                }
                String dmdcookie = TextUtils.join(";", cookies);
                URL urlObj;
                HttpsURLConnection urlConnection = null;

                urlObj = new URL(checkuserurl);

                try {
                    urlConnection = (HttpsURLConnection) urlObj.openConnection();
                    urlConnection.setRequestProperty("Cookie", dmdcookie);

                } catch (Exception e) {
                    Log.e("AMS", "Error !!!: " + e.getMessage());
                }

                InputStream inputStream = urlConnection.getInputStream();
                try {
                    // Reads the body as ISO-8859-1 line by line, adds "\n" back after each line,
                    // and returns the whole text for JSON parsing in onPostExecute.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    inputStream.close();
                    return sb.toString();
                } catch (Exception e) {
                    Log.e("StringBuilding", "Error converting result "+(e.getMessage()!=null?e.getMessage():invalidErrorMessage));
                    inputStream.close();
                    return null;
                } finally {
                    urlConnection.disconnect();
                }

            } catch (UnsupportedEncodingException e) {
                Log.e("UnsupportedEncoding" , e.getMessage()!=null?e.getMessage():invalidErrorMessage);
                e.printStackTrace();
                return null;
            } catch (IllegalStateException e) {
                Log.e("IllegalStateException" , e.getMessage()!=null?e.getMessage():invalidErrorMessage);
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                Log.e("IOException" , e.getMessage()!=null?e.getMessage():invalidErrorMessage);
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                Log.e("Exception" , e.getMessage()!=null?e.getMessage():invalidErrorMessage);
                e.printStackTrace();
                return null;
            }

        }

        @Override
        protected void onPostExecute(String result) {
            Log.e(TAG,String.valueOf(result));
            if (result == null) {
                Toast.makeText(DummyActivity.this, "connection_error", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    String message;
                    JSONObject json = new JSONObject(result);
                    // The server must answer with "error" equal to 0; any other value, or a
                    // missing key, shows an "error" toast and leaves nameText unchanged.
                    if (json.has("error") && json.getInt("error") == 0) {
                        // A true "valid" marks the name valid. Otherwise each entry of the
                        // optional "suggestions" array is listed on its own line after "Invalid,
                        // Suggestions:".
                        if(json.has("valid") && json.getBoolean("valid")){
                            nameText.setText(username+"\n"+email+"\nValid");
                        }else{
                            message = username+"\n"+email+"\nInvalid, Suggestions:";
                            if(json.has("suggestions")){
                                JSONArray suggestions = json.getJSONArray("suggestions");
                                for (int i=0;i<suggestions.length();i++){
                                    message+="\n" + suggestions.get(i).toString();
                                }
                            }
                            nameText.setText(message);
                        }
                    } else {
                        Toast.makeText(DummyActivity.this, "error", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Unparseable JSON is only logged, so nameText keeps the name and email set in
                    // onConnected.
                    Log.e("" , "Error:"+e.getMessage());
                }
            }
        }
    }



}
