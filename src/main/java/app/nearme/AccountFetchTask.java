/*
 * Asks a remote server whether the saved session belongs to an account, and copies the answer into
 * static AppSettings fields. doInBackground sends the saved cookie set as a single Cookie header
 * and returns the response body as text, or null on any failure. onPostExecute then parses that
 * text as JSON, fills or clears the account fields and reports true or false to the listener. A
 * non-null listener is called exactly once per run, and the context reference is dropped
 * afterwards.
 */
package app.nearme;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountFetchTask extends AsyncTask<Void, Void, String> {

    /**
     * Used only to read preferences in the background step; it is set to null at the end of
     * onPostExecute.
     */
    Context context;
    AccountListener listener;

    public AccountFetchTask(Context _context, AccountListener _listener) {
        context = _context;
        listener = _listener;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(Void... params) {

        StringBuilder result;

        String urlString = "https://www.panoramas.example/php/auth.php?action=authenticate&params=";

        CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

        SharedPreferences prefs = context.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
        // The saved cookie strings are joined with semicolons into one header value; if none are
        // saved, the header is empty.
        HashSet<String> cookies_hs = (HashSet<String>) prefs.getStringSet("dmdcookies", null);
        if (cookies_hs == null) {
            cookies_hs = new HashSet<>();
        }
        String cookies = TextUtils.join(";", cookies_hs);
        HttpsURLConnection urlConnection = null;

        // If opening fails, only the log records it. urlConnection then stays null, so the
        // getInputStream call below throws into the generic catch, which returns null.
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Cookie", cookies);
        } catch (Exception ex) {
            Log.e("AMS", "Error !!!: " + ex.getMessage());
        }
        InputStream in;
        // Each branch logs the error and returns null, which onPostExecute handles as the
        // no-response case.
        try {
            in = urlConnection.getInputStream();
        } catch (UnsupportedEncodingException ex) {
            Log.e("UnsupportedEncoding", ex.toString() != null ? ex.toString() : "null");
            ex.printStackTrace();
            return null;
        } catch (IllegalStateException ex) {
            Log.e("IllegalStateException", ex.toString() != null ? ex.toString() : "null");
            ex.printStackTrace();
            return null;
        } catch (IOException ex) {
            Log.e("IOException", ex.toString() != null ? ex.toString() : "null");
            ex.printStackTrace();
            return null;
        } catch (Exception ex) {
            Log.e("Exception", ex.toString() != null ? ex.toString() : "null");
            ex.printStackTrace();
            return null;
        }
        try {
            // ISO-8859-1 maps each byte to one character, so decoding cannot fail. A newline is
            // appended after every line, so a non-empty body always ends with one.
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
            Log.e("StringBuilding", ex.toString() != null ? ex.toString() : "null");
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
            urlConnection.disconnect();
        }

    }

    @Override
    protected void onPostExecute(String result) {

        if (result != null) {
            try {
                JSONObject aJSONObject = new JSONObject(result);

                // hasAccount is set even when the value is empty, "null" or missing fields. Without
                // a valid account the fields are cleared below and the listener gets false.
                if (aJSONObject.has("account")) {
                    AppSettings.hasAccount = true;

                    String acrountString = aJSONObject.getString("account");
                    // An empty value or the literal text null means the server sent no account
                    // object.
                    if (acrountString != null && acrountString.isEmpty() == false && !acrountString.equals("null")) {

                        JSONObject aAccountJSONObject = new JSONObject(acrountString);
                        // Only publicid and username are checked before reading. The other keys
                        // are read with getString/getInt, so if one is missing a JSONException is
                        // thrown.
                        if (aAccountJSONObject.has("publicid") && aAccountJSONObject.has("username")) {
                            String publicid = aAccountJSONObject.getString("publicid");
                            String username = aAccountJSONObject.getString("username");
                            String ppeid = aAccountJSONObject.getString("ppeid");
                            String bio = aAccountJSONObject.getString("bio");
                            int num_fav_panos = aAccountJSONObject.getInt("num_fav_panos");
                            int num_fav_users = aAccountJSONObject.getInt("num_fav_users");
                            // The num_pub_panos value is held in total_views and stored as
                            // numPubPanos.
                            int total_views = aAccountJSONObject.getInt("num_pub_panos");
                            int num_fans = aAccountJSONObject.getInt("num_fans");
                            int num_votes = aAccountJSONObject.getInt("sum_votes");
                            if (publicid != null && publicid.isEmpty() == false && username != null && username.isEmpty() == false) {
                                // Valide Account

                                AppSettings.loggedIn = true;
                                AppSettings.publicId = publicid;
                                AppSettings.username = username;
                                AppSettings.ppeId = ppeid;
                                AppSettings.bio = bio;
                                AppSettings.numFavPanos = num_fav_panos;
                                AppSettings.numFavUsers = num_fav_users;
                                AppSettings.numPubPanos = total_views;
                                AppSettings.numFans = num_fans;
                                AppSettings.sumVotes = num_votes;

                                if (listener != null) {
                                    listener.onAccountChecked(true);
                                }
                                // Returning here stops the false callback at the end from also
                                // firing.
                                context = null;
                                return;
                            }
                        }
                    }
                }

                // Reached when the account value is missing, empty or lacks its ids, or when the
                // ids are empty; hasAccount keeps whatever was set above.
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

            } catch (JSONException ex) {
                Log.e("JSONException", ex.toString() != null ? ex.toString() : "null");
                ex.printStackTrace();
            } catch (Exception ex) {
                Log.e("Exception", ex.toString() != null ? ex.toString() : "null");
                ex.printStackTrace();
            }
        } else {
            // A null body also clears hasAccount, which the parsed path never does.
            AppSettings.hasAccount = false;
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
        if (listener != null) {
            listener.onAccountChecked(false);
        }
        context = null;
    }
}
