/*
 * Asks a remote server how many updates are waiting in the public and private feeds for a given
 * feed id, and stores the counts in AppSettings. doInBackground builds a user agent from the app
 * package and version, the locale and the OS release. It sends that with the saved cookies and
 * returns the response text, or null on failure. onPostExecute parses the JSON, records counts
 * only for feeds flagged as updated, applies the private count and saves the feed id. The task
 * must be executed with at least one Integer, and both methods share it through feedId.
 */
package app.nearme;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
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

import org.json.JSONObject;

public class FeedCheckTask extends AsyncTask<Integer, Void, String> {

    Context context;
    int feedId;

    public FeedCheckTask(Context _context) {
        this.context = _context;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(Integer... params) {
        // Executing the task with no arguments throws here.
        feedId = params[0];
        StringBuilder result;

        // The feed id goes into the path, followed by a trailing slash.
        String urlString = "https://www.panoramas.example/api/browse/check_feed2/" + feedId + "/";
        InputStream in;
        HttpsURLConnection urlConnection = null;

        try {

            //////////////////////////////////////////
            // USER AGENT

            // get app version name
            PackageInfo pinfo = null;
            try {
                pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            // The default flavor, used unless the package name matches one of the three names
            // below.
            String flavor = "Pro";
            if (pinfo.packageName.equals("com.welletor.panoramaa")) {
                flavor = "Amazon";
            } else if (pinfo.packageName.equals("com.welletor.bemobi")) {
                flavor = "Bemobi";
            } else if (pinfo.packageName.equals("com.welletor.panoraman")) {
                flavor = "Free";
            }

            // The prefix and flavor are followed by the version name, the locale and the OS
            // release, joined by dashes. A Free build in locale en_US ends with
            // Free-<version>-en_US-android-<release>.
            String UserAgent = "DMD-Pano" + flavor + "-" + pinfo.versionName + "-" + Locale.getDefault().toString() + "-android-" + Build.VERSION.RELEASE;
            // END OF USER AGENT
            //////////////////////////////////////////


            CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

            SharedPreferences prefs = context.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
            HashSet<String> cookies_hs = (HashSet<String>) prefs.getStringSet("dmdcookies", null);
            if (cookies_hs == null) {
                cookies_hs = new HashSet<>();
            }
            String cookies = TextUtils.join(";", cookies_hs);

            // A failure here is only logged, and urlConnection stays null. The getInputStream call
            // then throws into the generic catch, which returns null.
            try {
                URL url = new URL(urlString);
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestProperty("User-Agent", UserAgent);
                urlConnection.setRequestProperty("Cookie", cookies);
            } catch (Exception ex) {
                Log.e("AMS", "Error !!!: " + ex.getMessage());
            }

            in = urlConnection.getInputStream();

        } catch (UnsupportedEncodingException ex) {
            Log.e("UnsupportedEncoding", ex.getMessage() != null ? ex.getMessage() : "null");
            ex.printStackTrace();
            return null;
        } catch (IllegalStateException ex) {
            Log.e("IllegalStateException", ex.getMessage() != null ? ex.getMessage() : "null");
            ex.printStackTrace();
            return null;
        } catch (IOException ex) {
            Log.e("IOException", ex.getMessage() != null ? ex.getMessage() : "null");
            ex.printStackTrace();
            return null;
        } catch (Exception ex) {
            Log.e("Exception", ex.getMessage() != null ? ex.getMessage() : "null");
            ex.printStackTrace();
            return null;
        }
        try {
            // Same reading as in the account task: a byte-per-character decode, with a newline
            // after each line.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            in.close();
            result = sb;
            return result.toString();
        } catch (Exception ex) {
            Log.e("StringBuilding", "Error converting result " + (ex.getMessage() != null ? ex.getMessage() : "null"));
            return null;
        } finally {
            // Closes the stream a second time on success and ignores that IOException, then
            // disconnects.
            try {
                in.close();
            } catch (IOException e) {
            }
            urlConnection.disconnect();
        }

    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null) {

            // Becomes true as soon as the body is valid JSON. If a feed key below is missing, the
            // private count is still applied and the id still saved.
            boolean parsed = false;
            try {

                JSONObject aFeedJSONObject = new JSONObject(result);
                parsed = true;

                JSONObject aFollowingJSONObject = aFeedJSONObject.getJSONObject("public_feed");
                boolean available = aFollowingJSONObject.getBoolean("available_update");
                // When no update is flagged, the earlier count is kept rather than reset to zero.
                if (available) {
                    AppSettings.publicFeedUpdates = aFollowingJSONObject.getInt("number_of_updates");
                }

                aFollowingJSONObject = aFeedJSONObject.getJSONObject("private_feed");
                available = aFollowingJSONObject.getBoolean("available_update");
                if (available) {
                    AppSettings.privateFeedUpdates = aFollowingJSONObject.getInt("number_of_updates");
                }


            } catch (Exception ex) {
                Log.e("", ex.getMessage() == null ? "null" : ex.getMessage());
                ex.printStackTrace();
            }

            if (parsed) {
                // May pass a private count left from an earlier check if this response flagged
                // none.
                AppSettings.applyFeedUpdates(context, AppSettings.privateFeedUpdates);

                // This is "DMDPref", a separate file from AppSettings.PREFS_NAME, where the cookies
                // are read.
                SharedPreferences settings = context.getSharedPreferences("DMDPref", Context.MODE_PRIVATE);
                if (settings != null) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("LastCheckedPublicFeedID", feedId);
                    // apply() writes the preference asynchronously and does not report failure.
                    editor.apply();
                }
            }
        }
        // Dropped so the finished task no longer holds the context.
        this.context = null;
    }
}
