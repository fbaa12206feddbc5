/*
 * Sends one multipart/form-data POST over HTTPS, streaming the body as parts are added. The
 * constructor opens the connection and its output stream at once, so callers add parts with
 * addFormField and addFilePart in the order they should appear, then call execute once to write
 * the closing boundary and read the response. The writer is closed by execute, so an uploader
 * serves a single request. Cookies stored in shared preferences are sent with it.
 */
package app.nearme;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

public class MultipartUploader {
    private final String boundary;
    private final String charset;
    private final HttpsURLConnection connection;
    private OutputStream outputStream;
    private PrintWriter writer;

    public MultipartUploader(Context context, String requestURL, String charset) throws IOException {
        this.charset = charset;
        new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        SharedPreferences pref = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);

        // Cookies saved under dmdcookies are joined with semicolons into one Cookie header; with
        // none stored the header is empty.
        HashSet<String> cookieSet = (HashSet<String>) pref.getStringSet("dmdcookies", null);
        if (cookieSet == null) {
            cookieSet = new HashSet<>();
        }
        String cookieString = TextUtils.join(";", cookieSet);

        // The boundary is built from the current time in milliseconds, giving a marker of the form
        // ===millis=== that separates every part.
        this.boundary = "===" + System.currentTimeMillis() + "===";

        URL url = new URL(requestURL);
        Log.e("URL", "URL : " + requestURL);

        this.connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Cookie", cookieString);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + this.boundary);
        // Getting the output stream here starts the request body, so every request header must be
        // set before this line.
        outputStream = connection.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--").append(boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append("\r\n");
        writer.append("Content-Type: ").append(URLConnection.guessContentTypeFromName(fileName)).append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        // The header text is flushed before the raw bytes go straight to outputStream; without it
        // the buffered headers could land after the file data.
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        // The file is copied in 4096-byte chunks; a 10000-byte file takes reads of 4096, 4096 and
        // 1808 bytes.
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            this.outputStream.write(buffer, 0, bytesRead);
        }
        this.outputStream.flush();
        inputStream.close();
        writer.append("\r\n");
        writer.flush();
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append("\r\n");
        writer.append("Content-Type: text/plain; charset=").append(this.charset).append("\r\n");
        writer.append("\r\n");
        // The value is written as text in the charset given to the constructor.
        writer.append(value).append("\r\n");
        writer.flush();
    }

    public String execute() throws IOException {
        StringBuffer response = new StringBuffer();

        // The closing marker is the boundary followed by two dashes, which ends the multipart
        // body.
        writer.append("\r\n").flush();
        writer.append("--").append(boundary).append("--").append("\r\n");
        writer.close();


        // checks server's status code first
        int status = connection.getResponseCode();
        // Only status 200 counts as success; any other code, even another 2xx, throws IOException.
        // Response lines are joined without line breaks.
        if (status == HttpsURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            connection.disconnect();
        } else {
            throw new IOException("Server returned non-OK status: " + status);
        }
        return response.toString();
    }

}
