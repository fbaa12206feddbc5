/*
 * Signs a test user in by posting the login form over HTTPS and saves the returned Set-Cookie
 * values in the app's preferences under dmdcookies. get fetches any URL, and read returns a
 * response body as a string.
 */
package app.nearme;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/** Test helper: talks to the stubs/server web service the way the app's sign-in does. */
public final class ServerCalls {

	/**
	 * Only static helpers, so no instance is ever made.
	 */
	private ServerCalls() {
	}

	/** Signs in and stores the session cookie where the app's tasks read it. */
	public static void signIn(Context context, String username, String password) throws Exception {
		HttpsURLConnection conn = (HttpsURLConnection) new URL("https://www.panoramas.example/php/auth.php").openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		// Username and password go into one params value that is URL-encoded as a whole; the two
		// fields themselves are not escaped before they are joined.
		out.writeBytes("action=login&params=" + URLEncoder.encode("username=" + username + "&password=" + password, "UTF-8") + "&rememberme=true");
		out.close();
		// Reading the headers sends the request; the list is null if the server set no cookie.
		List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
		// Reads the body to the end and closes the stream.
		read(conn.getInputStream());
		// No cookies stores an empty set instead of leaving the key out; commit writes
		// synchronously, so tasks started next see the value.
		context.getSharedPreferences(AppSettings.PREFS_NAME, 0).edit()
				.putStringSet("dmdcookies", cookies == null ? new HashSet<String>() : new HashSet<String>(cookies)).commit();
	}

	public static String get(String url) throws Exception {
		return read(new URL(url).openConnection().getInputStream());
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at end of stream, so the loop stops there; a read of 0 bytes would also
		// end it.
		for (int n; (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		in.close();
		// ISO-8859-1 maps each byte to one char, so any body decodes without error; multibyte
		// UTF-8 text turns into several chars, which tests only ever search for ASCII in.
		return bytes.toString("ISO-8859-1");
	}
}
