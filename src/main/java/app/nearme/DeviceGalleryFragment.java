/*
 * Shows wide JPEG panoramas from the device's media store as a scrolling list and lets the user
 * select, delete or share them. A background scan builds the list and swaps it into the adapter on
 * the main thread. Swipe-to-refresh, the fragment becoming visible and a granted storage
 * permission all start that scan, and the loading flag keeps a second scan from starting while one
 * runs. Taps and long presses drive a selection mode backed by an action mode and a list of
 * selected positions. Sharing reuses a URL cached in the item's linked directory or, after a
 * generator activity returns, uploads the panorama as a multipart request and caches the returned
 * URL. While the fragment is resumed, gyroscope readings feed static tilt fields on
 * PartialImageView.
 */
package app.nearme;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welletor.panorama.R;
import com.welletor.panoraman.AccountActivity;
import com.welletor.panoraman.GenerateLinkedActivity;
import com.welletor.panoraman.ImageDetailActivity;
import com.welletor.panoraman.PartialImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DeviceGalleryFragment extends Fragment {
    /**
     * Read from shared preferences in onResume; when true and the user is logged in, uploads are
     * sent with pub set to 0 instead of 1.
     */
    private boolean uploadedPrivate;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private SensorManager sensorManager;
    private Sensor gyroSensor;
    private GalleryAdapter adapter;
    private SimpleDateFormat dateFormat;
    /**
     * Set by setMenuVisibility; if the fragment becomes visible before its view exists,
     * onCreateView reads this to start the first scan and then resets it.
     */
    private boolean userVisible;
    /**
     * True from onCreate until onCreateView finishes, so setMenuVisibility does not schedule a
     * refresh against views that do not exist yet.
     */
    private boolean awaitingView;
    /**
     * True while a LoadDeviceImagesTask runs, from its onPreExecute to its onPostExecute; every
     * refresh trigger checks it so scans do not overlap.
     */
    private boolean loading;
    private ActionMode actionMode;
    /**
     * Adapter positions of selected rows, boxed as Integer so that remove(Object) removes the
     * value rather than the element at that index.
     */
    private ArrayList<Integer> selectedPositions;
    /**
     * True while the contextual action mode is open; it decides whether a thumbnail tap toggles
     * selection or opens the detail screen.
     */
    private boolean inSelectionMode;
    /**
     * Adapter position whose share started GenerateLinkedActivity; onActivityResult uploads the
     * item at this position.
     */
    private int pendingPosition;

    /**
     * Zero until the first gyroscope event arrives; that first event only sets it and is not
     * applied as tilt.
     */
    private long lastSensorTime = 0;

    //Intefaces
    private interface ItemClickListener
    {
        /**
         * Both calls receive the adapter position captured when the row was bound; the view
         * argument is null in every call made here.
         */
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    private  interface ItemActionListener
    {
        /**
         * actionId is the id of the pressed button, which chooses between the delete and share
         * branches.
         */
        void onItemAction(View view, int actionId, int position);
    }

    //Private classes
    private class LoadDeviceImagesTask extends AsyncTask<Void, Integer, Void>
    {
        /**
         * Opened on the main thread in onPreExecute, read on the worker thread, and closed in
         * onPostExecute or onCancelled.
         */
        Cursor cursor;
        int dataColumn, bucketColumn;
        /**
         * While true the worker loop sleeps in 100 ms steps, still checking for cancellation,
         * before reading the next row.
         */
        boolean paused = false;
        /**
         * Built off the main thread and only handed to the adapter in onPostExecute.
         */
        ArrayList<LinkedPanoramaItem> items = new ArrayList<LinkedPanoramaItem>();

        @Override
        protected void onPreExecute() {
            // Set before the query so refresh triggers that arrive during the scan are ignored.
            loading = true;

            Uri allImages_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // DATA gives the absolute file path and BUCKET_DISPLAY_NAME the folder name; MIME_TYPE
            // and SIZE are requested, but the loop reads only the first two columns.
            String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE};

            cursor = getActivity().getContentResolver().query(allImages_uri, projection, null, null, null);
            dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            bucketColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Counter and total are doubles so the progress ratio is computed without integer
            // division.
            double i = 0;
            double total = cursor.getCount();

            // An empty result would make the ratio divide by zero; with total forced to 1 the loop
            // simply runs no iterations.
            if (total == 0){total ++;}

            while (cursor.moveToNext()) {
                if (isCancelled())
                {
                    return null;
                }
                if (paused)
                {
                    while (paused)
                    {
                        if (isCancelled())
                        {
                            return null;
                        }

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ie) {
                        }
                    }
                }

                String absolutePathOfImage = cursor.getString(dataColumn);
                String bucketName = cursor.getString(bucketColumn);

                // The file name is the last path segment, e.g. /storage/DCIM/Pano/a.jpg gives
                // a.jpg.
                String[] names = absolutePathOfImage.split("/");

                LinkedPanoramaItem panoramaItem = new LinkedPanoramaItem(names[names.length - 1], absolutePathOfImage);
                // The bucket (folder) name is kept in the web public id field, which the adapter
                // shows in front of the name.
                panoramaItem.setWebPublicId(bucketName);
                panoramaItem.setUnusedFlag(true);

                int rotation = 0;

                try
                {
                    ExifInterface exif = new ExifInterface(panoramaItem.getFilePath());
                    String data = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

                    // A missing tag gives null, and new Integer(null) throws
                    // NumberFormatException, which the catch below treats as an unrotated image.
                    Integer or = new Integer(data);

                    // Only undefined, normal and 90-degree orientations are accepted; any other
                    // orientation skips the image entirely.
                    boolean isOrientationSupported = or == ExifInterface.ORIENTATION_UNDEFINED || or == ExifInterface.ORIENTATION_NORMAL || or == ExifInterface.ORIENTATION_ROTATE_90;

                    if (!isOrientationSupported)
                    {
                        continue;
                    }

                    switch (or)
                    {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotation = 90;
                            break;
                        default:
                            break;
                    }
                }
                catch (IOException | NumberFormatException ex)
                {
                    // Unreadable or missing orientation: treat the image as not rotated
                }

                //Ensure this is a panorama file
                BitmapFactory.Options ops = new BitmapFactory.Options();
                // Only the header is decoded, filling outWidth, outHeight and outMimeType without
                // allocating pixels.
                ops.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(panoramaItem.getFilePath(), ops);

                int imageWidth;
                int imageHeight;

                // Width and height are swapped on the unrotated path, so the ratio test below
                // compares stored width to stored height there and stored height to stored width
                // for rotated images. The uploaded flag set for rotated images makes the adapter
                // draw them with tall thumbnails.
                if (rotation == 90)
                {
                    imageWidth = ops.outWidth;
                    imageHeight = ops.outHeight;
                    panoramaItem.setUploaded(true);
                }
                else
                {
                    imageWidth = ops.outHeight;
                    imageHeight = ops.outWidth;
                }

                String mimeType = ops.outMimeType;

                File f = new File(absolutePathOfImage);

                // Accepts only JPEGs whose long side exceeds 1.8 times the short side in the
                // expected direction and whose file still exists. Example: an unrotated 4000x1000
                // image gives 4000/1000 = 4.0 and is kept; 1920x1080 gives about 1.78 and is
                // dropped.
                if (mimeType != null && mimeType.equals("image/jpeg") && (1.0*imageHeight)/(1.0*imageWidth) > 1.8 && f.exists())
                {
                    // Metadata is read only for accepted items, so rejected images cost just the
                    // header decode.
                    panoramaItem.readMetadata();
                    items.add(panoramaItem);
                }

                i ++;
                // Example: at the 50th of 200 rows progress is 0.25, published as 25; the clamp
                // keeps the value within 0 to 100.
                double progress = ((i) / (1.0 * total));

                publishProgress((int) Math.min(100, Math.max(0, Math.round(progress * 100))));
            }

            // Sorted by the item type's natural ordering before being handed to the main thread.
            Collections.sort(items);

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {

        }

        @Override
        protected void onCancelled() {
            // AsyncTask does not call onPostExecute for a cancelled task, so the cursor has to be
            // closed here as well.
            cursor.close();
        }

        @Override
        protected void onPostExecute(Void result) {
            loading = false;
            cursor.close();
            // Selected positions refer to the old list, so an open selection is ended before the
            // items are replaced.
            if (inSelectionMode && actionMode != null)
            {
                actionMode.finish();
            }
            // The shown list is replaced in one step after the scan, on the main thread, so a
            // cancelled scan leaves the previous items untouched.
            adapter.items.clear();
            adapter.items.addAll(items);
            adapter.notifyDataSetChanged();
            // Re-enables the swipe gesture that onRefresh and the delayed refresh runnables
            // disabled.
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setEnabled(true);
        }
    }

    /**
     * Deletes the given paths off the main thread behind a non-cancelable dialog; callers remove
     * the items from the adapter before starting it, so the list does not wait on the disk.
     */
    private class DeleteTask extends AsyncTask<String, Void, Void> // Params, Progress, Result
    {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Delete");
            progressDialog.setMessage("Deleting panoramas...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);

            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params)
        {
            // Without paths nothing is deleted, but onPostExecute still dismisses the dialog.
            if (params == null || params.length < 1)
            {
                return null;
            }

            for (int i = 0; i < params.length; i++)
            {
                File file = new File(params[i]);

                // A path that does not exist is skipped, so later paths in the same call are still
                // processed.
                if (!file.exists())
                    continue;

                // For a directory its direct children are deleted first, one level deep; for an
                // ordinary file listFiles returns null and only the file itself is deleted.
                File[] childRecords = file.listFiles();

                if (childRecords != null)
                    for (int j = 0; j < childRecords.length; j++)
                        if (childRecords[j] != null)
                            childRecords[j].delete();

                file.delete();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
        }
    }

    /**
     * Uploads one panorama with its metadata as a multipart request and, on success, caches the
     * URL built from the returned id and optionally shares or copies it. Execute it with the item
     * and a Boolean that picks local data over strips from the temp directory.
     */
    private class UploadTask extends AsyncTask<Object, Integer, String> // Params, Progress, Result
    {
        ProgressDialog progressDialog;
        String statusCode, errorCode;
        String panoPath, dataDirectory, tempDirectory;
        Boolean usesLocalData;
        LinkedPanoramaItem item;
        int action = 0;

        /**
         *
         * @param action <b>0</b> do nothing, <b>1</b> share, <b>2</b> copy to clipboard
         */
        public UploadTask(int action)
        {
            this.action = action;
        }

        /**
         * Treats null, empty and whitespace-only text alike, e.g. "  " yields the default, while "
         * a " is returned untrimmed.
         */
        private String valueOrDefault(String value, String defaultValue)
        {
            if (value == null || value.isEmpty() || value.trim().isEmpty())
            {
                return defaultValue;
            }

            return value;
        }

        /**
         * Trims each comma-separated tag and drops empty ones, e.g. " sea, ,sky ," becomes
         * "sea,sky"; null or empty input is returned unchanged.
         */
        private String normalizeTags(String commaSeparatedTags)
        {
            if (commaSeparatedTags == null || commaSeparatedTags.isEmpty())
                return commaSeparatedTags;

            commaSeparatedTags = commaSeparatedTags.trim();
            String[] items = commaSeparatedTags.split(",");

            String result = "";

            for (int i = 0; i < items.length; i++)
            {
                String item = items[i].trim();

                if (item.isEmpty())
                    continue;

                if (!result.isEmpty())
                    result += ",";

                result += item;
            }

            return result;
        }

        /**
         * Maps a server error code to a short numbered tag appended to the failure toast; null or
         * an unknown code gives an empty string, so only the generic message shows.
         */
        private String errorMessageFor(String code)
        {
            String errorMessage = "";

            if (code != null)
            {
                if (code.equals("NO_AUTH"))
                {
                    errorMessage = "(error 1)";
                }
                else if (code.equals("BAD_DATA"))
                {
                    errorMessage = "(error 2)";
                }
                else if (code.equals("NO_UPLOADS"))
                {
                    errorMessage = "(error 3)";
                }
                else if (code.equals("BAD_UPLOAD"))
                {
                    errorMessage = "(error 4)";
                }
                else if (code.equals("MISSING_UPLOAD"))
                {
                    errorMessage = "(error 5)";
                }
                else if (code.equals("INCOMPLETE_REQUEST"))
                {
                    errorMessage = "(error 6)";
                }
                else if (code.equals("BAD_ASP"))
                {
                    errorMessage = "(error 7)";
                }
                else if (code.equals("IMPOSSIBLE_VALUES"))
                {
                    errorMessage = "(error 8)";
                }
                else if (code.equals("BAD_REQUEST"))
                {
                    errorMessage = "(error 9)";
                }
                else if (code.equals("NO_PDIR"))
                {
                    errorMessage = "(error 10)";
                }
            }

            return errorMessage;
        }

        @Override
        protected void onPreExecute()
        {
            // Create a progressdialog
            progressDialog = new ProgressDialog(getActivity());

            // Set progressdialog message
            progressDialog.setMessage(getResources().getString(R.string.uploading_to_welletor));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The negative button requests cancellation with interruption of the worker thread.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel(true);
                }
            });

            // Show progressdialog
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... params)
        {
            // params[0] must be the LinkedPanoramaItem and params[1] a Boolean; onActivityResult
            // passes them in that order.
            item = (LinkedPanoramaItem) params[0];
            tempDirectory = AppSettings.getStorageDir(getActivity()) + "/Panoramas/.temp/";
            panoPath = item.getFilePath();
            dataDirectory = item.getLinkedDirectory(getActivity());
            usesLocalData = (Boolean)params[1];

            String charset = "UTF-8";

            String requestURL = "https://www.panorama-upload.example/php/upload.php?android=1";

            PackageInfo packageInfo = null;

            try {
                MultipartUploader multipart = new MultipartUploader(getActivity(), requestURL, charset);

                // With local data, the data file from the item's linked directory and the panorama
                // file itself are sent; otherwise the data file and numbered strip images come
                // from the shared temp directory.
                if (usesLocalData == true)
                {
                    Log.e("rmh", "upload1");

                    multipart.addFilePart("data", new File(dataDirectory + "/data.txt"));
                    multipart.addFilePart("uploaded_file[]", new File(panoPath));
                }
                else
                {
                    Log.e("rmh", "upload2");
                    int numberOfStrips = 0;
                    File data = new File(tempDirectory + "/data.txt");
                    multipart.addFilePart("data", data);

                    try {
                        InputStream is = new FileInputStream(data);
                        BufferedReader buf = new BufferedReader(new InputStreamReader(is));

                        String line = buf.readLine();

                        is.close();

                        // Captures the trailing digits of the data file's first line as the strip
                        // count, e.g. a line ending in 12 gives 12. Any read or parse failure,
                        // including an empty file, leaves the count at 0, so only the data file is
                        // sent.
                        Pattern pattern = Pattern.compile("[^0-9]+([0-9]+)$");
                        Matcher matcher = pattern.matcher(line);

                        if (matcher.find())
                        {
                            numberOfStrips = Integer.parseInt(matcher.group(1));
                        }
                    } catch (Exception e) {
                        Log.e("", e.getMessage() != null ? e.getMessage() : "null");
                    }

                    for (int i = 0; i < numberOfStrips; i++)
                    {
                        // Strip names are zero-padded by index, e.g. i = 3 gives 0003+0.jpeg and i
                        // = 12 gives 0012+0.jpeg.
                        String stripPath = tempDirectory + "/" + String.format(Locale.US, "00%02d+0.jpeg", i);
                        File fleStp = new File(stripPath);
                        multipart.addFilePart("uploaded_file[]", fleStp);
                    }
                }

                // A missing package entry leaves packageInfo null, and the app version then falls
                // back to n-a.
                try {
                    packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                }

                // Each field prefers the item's own value and falls back to a fixed default or to
                // the running device's Build values when it is blank.
                String pano = valueOrDefault(item.getName(), "Untitled");
                String tags = normalizeTags(valueOrDefault(AppSettings.joinTags(item.getTagList()), ""));
                String desc = valueOrDefault(item.getDescription(), "");
                String lat = valueOrDefault("" + item.getLatitude(), "0.0");
                String lon = valueOrDefault("" + item.getLongitude(), "0.0");
                String alt = valueOrDefault("" + item.getAltitude(), "0.0");
                String dir = valueOrDefault("" + item.getDirection(), "-1");
                String mil = valueOrDefault("" + (item.getCaptureTime().getTime()), "0");
                String modelNumber = valueOrDefault(item.getDeviceModel(), Build.MANUFACTURER);
                String osName = valueOrDefault(item.getDeviceOsName(), "Android");
                String osVersion = valueOrDefault(item.getDeviceOsVersion(), Build.VERSION.RELEASE + ", " + Build.DISPLAY);
                String machineName = valueOrDefault(item.getDeviceMachName(), Build.PRODUCT);
                String hardwareModel = valueOrDefault(item.getDeviceHwModel(), Build.MODEL);
                String appVersion = valueOrDefault(item.getAppVersion(), "" + (packageInfo != null ? packageInfo.versionName : "n-a"));

                // Device details are packed into one query-string-like text and Base64-encoded
                // with the DEFAULT flag, which wraps long output into lines, so they travel as a
                // single form field.
                String meta = "device_model=" + modelNumber + "&device_osname=" + osName + "&device_osversion=" + osVersion + "&device_machname=" + machineName + "&device_hwmodel=" + hardwareModel + "&app_version=" + appVersion;

                String base64 = Base64.encodeToString(meta.getBytes(), Base64.DEFAULT);

                // An API key field is added only for users who are not logged in.
                if (!AppSettings.loggedIn)
                    multipart.addFormField("api_key", "YOUR_API_KEY");

                multipart.addFormField("pano", pano);
                multipart.addFormField("tags", tags);
                multipart.addFormField("description", desc);

                // pub is 0 only when private uploads are enabled in preferences and the user is
                // logged in; otherwise the panorama is sent as public.
                if (uploadedPrivate == true && AppSettings.loggedIn == true)
                {
                    multipart.addFormField("pub", Integer.toString(0));
                }
                else
                {
                    multipart.addFormField("pub", Integer.toString(1));
                }

                multipart.addFormField("lat", lat);
                multipart.addFormField("lon", lon);
                multipart.addFormField("altitude", alt);
                multipart.addFormField("direction", dir);
                multipart.addFormField("ctime", mil);
                multipart.addFormField("meta", base64);

                // Progress jumps to 50 once the request is assembled and to 100 after the response
                // arrives, with no steps during the transfer itself.
                progressDialog.setProgress(50);

                String response = multipart.execute();

                progressDialog.setProgress(100);

                // A JSON reply with status ok returns its epid as the task result; status error
                // stores the error code for the toast; any other reply or an exception returns
                // null.
                if (response != null)
                {
                    Log.e("", "response2: " + response);

                    JSONObject jObject = new JSONObject(response);

                    statusCode = jObject.getString("status");

                    if (statusCode != null)
                    {
                        if (statusCode.equals("ok"))
                        {
                            return jObject.getString("epid");
                        }
                        else if (statusCode.equals("error"))
                        {
                            errorCode = jObject.getString("error");
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                Log.e("", ex.getMessage() != null ? ex.getMessage() : "null");
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            //Update the progress bar
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Dismiss the progress dialog
            progressDialog.dismiss();

            if (result != null)
            {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("status", "success");
                // The returned id is appended to the short-link base to form the URL that is
                // cached and shared.
                String url = "http://short-link.example/" + result;

                LinkedHashMap<String, String> galleryUrl = new LinkedHashMap<String, String>();
                // Keyed by the panorama path so getSavedUrl can later look it up by the same
                // item's file path.
                galleryUrl.put(panoPath, url);

                Log.e("rmh", "a: " + item.getLinkedDirectory(getActivity()));

                File ld = new File(item.getLinkedDirectory(getActivity()));

                // The linked directory is created if needed so the URL file can be written into
                // it.
                if (!ld.exists())
                {
                    ld.mkdirs();
                }

                // The URL is cached before the activity check, so the next share of this item
                // reuses it instead of uploading again.
                saveUrlMap(galleryUrl, item.getLinkedDirectory(getActivity()) + "/url.txt");
                // Sharing and the clipboard need a live activity, so nothing more happens once it
                // is gone or finishing.
                if (getActivity() == null || getActivity().isFinishing())
                    return;

                // action comes from the constructor: 1 opens the share chooser, 2 copies the URL
                // and confirms with a toast, anything else only caches it.
                switch (action)
                {
                    case 1:
                    {
                        shareUrl(url);
                        break;
                    }
                    case 2:
                    {
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("label", url);
                        clipboard.setPrimaryClip(clip);

                        Toast.makeText(getActivity(), R.string.the_url_is_copied_to_your_clipboard, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    default:
                        break;
                }
            }
            else
            {
                HashMap<String, String> map = new HashMap<String, String>();

                // No toast is shown once the activity is gone or finishing, or after cancellation.
                if (getActivity() != null && !getActivity().isFinishing())
                {
                    if (isCancelled())
                    {
                        map.put("status", "canceled");
                    }
                    else if (errorCode != null)
                    {
                        map.put("status", errorCode);
                        // The numbered tag from errorMessageFor is appended to the generic
                        // connection message.
                        Toast.makeText(getActivity(), getResources().getString(R.string.could_not_establish_a_connection) + " " + errorMessageFor(errorCode), Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        map.put("status", statusCode);
                        Toast.makeText(getActivity(), getResources().getString(R.string.could_not_establish_a_connection), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

    }

    /**
     * Holds the shown panoramas in items, which the scan task and the fragment's listeners read
     * and modify directly; itemSize is the screen width in pixels, set from onCreateView.
     */
    private class GalleryAdapter extends RecyclerView.Adapter<ItemViewHolder>
    {
        private LayoutInflater inflater;
        private int itemSize;

        protected ArrayList<LinkedPanoramaItem> items;

        public GalleryAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
            items = new ArrayList<LinkedPanoramaItem>();
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, final int position)
        {
            LinkedPanoramaItem item = items.get(position);

            // Selection is redrawn from selectedPositions on every bind, so rows recycled from a
            // selected position are reset.
            if (selectedPositions != null && selectedPositions.contains(new Integer(position)))
            {
                holder.rootLayout.setSelected(true);
            }
            else
            {
                holder.rootLayout.setSelected(false);
            }

            String name = item.getName();
            // An empty or null name falls back to the item id.
            String fullName = name == null || name.equals("") ? item.getId() : name;

            holder.dateView.setText(dateFormat.format(item.getCaptureTime()));
            // Shows the folder name saved by the scan, then the display name.
            holder.nameView.setText(item.getWebPublicId() + " / " + fullName);
            holder.thumbnailView.setVisibility(View.VISIBLE);
            int w, h;

            // Rotated items get a tall thumbnail and others a wide one, with a 2.5 ratio; e.g.
            // itemSize 1080 gives 1080x432 for wide and 432x1080 for tall.
            w = item.getUploaded() == true ? Math.round(itemSize / 2.5f) : itemSize;
            h = item.getUploaded() == true ? itemSize : Math.round(itemSize / 2.5f);

            // Picasso decodes the file scaled to that size and center-crops it into the view.
            com.squareup.picasso.Picasso.with(DeviceGalleryFragment.this.getActivity()).load(new File(item.getFilePath())).resize(w, h).centerCrop().into(holder.thumbnailView);

            // These listeners capture the bound position, so after removals the visible rows must
            // be rebound to keep them pointing at the right items.
            holder.thumbnailView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    itemClickListener.onItemClick(null, position);
                }
            });

            holder.thumbnailView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    itemClickListener.onItemLongClick(null, position);
                    return true;
                }
            });

            // The tag carries the position for the touch listener, which reads it on ACTION_UP.
            holder.shareButton.setTag(new Integer(position));
            holder.shareButton.setOnTouchListener(touchListener);
            holder.shareButton.setOnClickListener(new View.OnClickListener() //Share button
            {
                @Override
                public void onClick(View v) {
                    actionListener.onItemAction(v, v.getId(), position);
                }
            });

            holder.deleteButton.setTag(new Integer(position));
            // The per-row delete button is hidden for every row; deleting from the list goes
            // through selection mode.
            holder.deleteButton.setVisibility(View.GONE);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
        {
            View view = inflater.inflate(R.layout.device_gallery_item, viewGroup, false);

            ItemViewHolder itemViewHolder = new ItemViewHolder(view);
            // Each frame is sized once at creation to the screen width and a height of that width
            // divided by 2.5.
            itemViewHolder.setThumbnailWidth(itemSize);

            return itemViewHolder;
        }

        public LinkedPanoramaItem removeItem(int position)
        {
            return items.remove(position);
        }

        public void setItemSize(int width)
        {
            itemSize = width;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Looks up the row's views once; the thumbnail sits inside the frame layout whose size
     * setThumbnailWidth sets.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder
    {
        RelativeLayout rootLayout;
        FrameLayout frameLayout;
        PartialImageView thumbnailView;
        ImageButton shareButton, deleteButton;
        TextView nameView, dateView;

        public ItemViewHolder (View layout)
        {
            super(layout);

            rootLayout = (RelativeLayout) layout.findViewById(R.id.relativeLayoutRootDeviceGalleryItem);
            frameLayout = (FrameLayout) layout.findViewById(R.id.frameLayoutPanoDeviceGalleryItem);
            thumbnailView = (PartialImageView) frameLayout.findViewById(R.id.partialImageViewPanoDeviceGalleryItem);
            LinearLayout buttonsLayout = (LinearLayout) layout.findViewById(R.id.linearLayoutButtonsDeviceGalleryItem);
            dateView = (TextView) layout.findViewById(R.id.textViewDateDeviceGalleryItem);
            nameView = (TextView) layout.findViewById(R.id.textViewNameDeviceGalleryItem);

            shareButton = (ImageButton) layout.findViewById(R.id.imageButtonShareDeviceGalleryItem);
            deleteButton = (ImageButton) layout.findViewById(R.id.imageButtonDeleteDeviceGalleryItem);
        }

        public void setThumbnailWidth(int width)
        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
            layoutParams.width = width;
            // Height is the width divided by 2.5 and rounded, e.g. 1080 becomes 432.
            layoutParams.height = Math.round(width / 2.5f);
            frameLayout.setLayoutParams(layoutParams);
        }
    }

    //Listeners
    private ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(View view, int position)
        {
            Integer itemPos = new Integer(position);

            // During selection a tap toggles the row and removing the last selection closes the
            // action mode; otherwise the tap opens the detail screen.
            if (inSelectionMode)
            {
                if (selectedPositions.contains(itemPos))
                {
                    selectedPositions.remove(itemPos);
                    actionMode.setTitle(selectedPositions.size() + " selected");

                    if (selectedPositions.size() == 0)
                    {
                        actionMode.finish();
                        inSelectionMode = false;
                    }
                }
                else
                {
                    selectedPositions.add(itemPos);
                    actionMode.setTitle(selectedPositions.size() + " selected");
                }

                adapter.notifyItemChanged(itemPos);
            }
            else
            {
                Intent detailActivityIntent = new Intent(getActivity(), ImageDetailActivity.class);
                detailActivityIntent.putExtra("is_local", false);
                detailActivityIntent.putExtra("is_linked", true);
                // The detail screen gets the item as a Serializable extra, with flags marking it
                // linked and not local.
                detailActivityIntent.putExtra("panorama_item", (Serializable) adapter.items.get(position));
                detailActivityIntent.putExtra("show_user_picture", false);
                startActivity(detailActivityIntent);
            }
        }

        @Override
        public void onItemLongClick(View view, int position)
        {
            Integer itemPos = new Integer(position);

            if (inSelectionMode)
            {
                if (selectedPositions.contains(itemPos))
                {
                    selectedPositions.remove(itemPos);
                    actionMode.setTitle(selectedPositions.size() + " selected");

                    if (selectedPositions.size() == 0)
                    {
                        actionMode.finish();
                        inSelectionMode = false;
                    }
                }
                else
                {
                    selectedPositions.add(itemPos);
                    actionMode.setTitle(selectedPositions.size() + " selected");
                }

                adapter.notifyItemChanged(itemPos);
            }
            else
            {
                selectedPositions.add(itemPos);
                adapter.notifyItemChanged(itemPos);
                inSelectionMode = true;
                // The host activity must be an AppCompatActivity for this cast to succeed.
                actionMode = ((androidx.appcompat.app.AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                actionMode.setTitle(selectedPositions.size() + " selected");
            }
        }
    };

    /**
     * Dims the share button while pressed and fires the share action on release using the position
     * stored in the view's tag; a cancelled gesture only restores the alpha.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.5f);
                    return true;
                case MotionEvent.ACTION_UP:
                    v.setAlpha(1.0f);
                    actionListener.onItemAction(v, v.getId(), (Integer)v.getTag());
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1.0f);
                    return true;
                default:
                    return false;
            }
        }
    };

    private ItemActionListener actionListener = new ItemActionListener() {
        @Override
        public void onItemAction(View view, int actionId, final int position)
        {
            // Delete asks for confirmation first; the item leaves the list at once and its file is
            // removed afterwards in the background.
            if (actionId == R.id.imageButtonDeleteDeviceGalleryItem)
            {
                androidx.appcompat.app.AlertDialog.Builder adb = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

                adb.setTitle(R.string.delete_panorama);
                adb.setMessage(R.string.are_you_sure);
                adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        LinkedPanoramaItem linkedPanoramaItem = adapter.items.remove(position);

                        adapter.notifyItemRemoved(position);
                        // Rows after the removed one keep listeners bound to their old positions,
                        // so every visible row is rebound; e.g. visible rows 0 to 5 give a range
                        // starting at 0 with 6 items.
                        int firstVisibleItemPosition = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                        int lastVisibleItemPosition = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                        adapter.notifyItemRangeChanged(firstVisibleItemPosition, lastVisibleItemPosition - firstVisibleItemPosition + 1);

                        //Delete files
                        new DeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{linkedPanoramaItem.getFilePath()});
                    }
                });
                adb.setNegativeButton(R.string.no, null);

                adb.create().show();
            }
            else if (actionId == R.id.imageButtonShareDeviceGalleryItem)
            {
                // A URL already cached for this item is shared without another upload.
                String url = getSavedUrl(position);

                if (AppSettings.loggedIn)
                {
                    if (url != null)
                    {
                        shareUrl(url);
                    }
                    else
                    {
                        // Upload data is prepared in the shared temp directory, and the item's
                        // linked directory is passed as the cache path.
                        String dataDir = AppSettings.getStorageDir(getActivity()) + "/Panoramas/.temp/";
                        pendingPosition = position;
                        LinkedPanoramaItem item = adapter.items.get(position);

                        Intent intent = new Intent(getActivity(), GenerateLinkedActivity.class);
                        intent.putExtra("extra_image_path", item.getFilePath());
                        intent.putExtra("extra_data_path", dataDir);
                        intent.putExtra("extra_cache_path", item.getLinkedDirectory(getActivity()));
                        // Request code 3 is handled in onActivityResult, which uploads the item at
                        // pendingPosition.
                        startActivityForResult(intent, 3);
                    }
                }
                else
                {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("answer", "login");

                    Intent intent = new Intent(getActivity(), AccountActivity.class);
                    intent.putExtra("started_for_result", true);
                    // Users who are not logged in are sent to the account screen instead of
                    // uploading.
                    startActivityForResult(intent, 2);
                }
            }
        }
    };

    private SensorEventListener sensorListener = new SensorEventListener()
    {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event)
        {
            // The first event only records the time; later events adjust the shared tilt.
            if (lastSensorTime == 0)
            {
                lastSensorTime = System.currentTimeMillis();
                return;
            }

            int divVariableX = 175;
            int divVariableY = 150;

            float[] values = event.values;

            float x = values[0];
            float y = values[1];
            // Gyroscope rates are scaled down, negated and accumulated into the static tilt fields
            // of PartialImageView: the x axis drives tiltY by 1/150 and the y axis drives tiltX by
            // 1/175. Example: an x reading of 1.5 subtracts 0.01 from tiltY.
            PartialImageView.tiltY += -x / divVariableY;

            PartialImageView.tiltX += -y / divVariableX;
        }
    };

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback()
    {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_content, menu);

            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item)
        {
            switch (item.getItemId())
            {
                case R.id.content_delete:
                    androidx.appcompat.app.AlertDialog.Builder adb = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

                    adb.setTitle(R.string.delete_panorama);
                    adb.setMessage(R.string.are_you_sure);
                    adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Sorted ascending so the backward loop removes the highest position
                            // first and the lower positions stay valid; e.g. selected 5, 2, 8 are
                            // removed as 8, 5, 2.
                            Collections.sort(selectedPositions);

                            String[] paths = new String[selectedPositions.size()];

                            //Iterate backward when deleting content items or pass Iterator to concurrent modification
                            for (int i = selectedPositions.size() - 1, j = 0; i >= 0; i--, j++)
                            {
                                int pos = selectedPositions.get(i);
                                LinkedPanoramaItem linkedPanoramaItem = adapter.removeItem(pos);
                                adapter.notifyItemRemoved(pos);
                                // paths fills front to back while positions run back to front, so
                                // paths[0] holds the file of the highest position.
                                paths[j] = linkedPanoramaItem.getFilePath();
                            }

                            // Selection is cleared before finishing the mode, so
                            // onDestroyActionMode, which acts only while inSelectionMode is true,
                            // does not redraw positions that no longer exist.
                            inSelectionMode = false;
                            selectedPositions.clear();
                            mode.finish();

                            int firstVisibleItemPosition = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                            int lastVisibleItemPosition = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                            adapter.notifyItemRangeChanged(firstVisibleItemPosition, lastVisibleItemPosition - firstVisibleItemPosition + 1);

                            //Delete files
                            new DeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, paths);
                        }
                    });
                    adb.setNegativeButton(R.string.no, null);

                    adb.create().show();

                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Runs only when the mode closes while still selecting; the positions are copied
            // before clearing so each formerly selected row can be redrawn without its highlight.
            if (inSelectionMode)
            {
                inSelectionMode = false;
                ArrayList<Integer> positions = (ArrayList<Integer>)selectedPositions.clone();

                selectedPositions.clear();

                for (Integer i : positions)
                {
                    adapter.notifyItemChanged(i);
                }
            }
        }

    };

    /**
     * Reads the URL cached by UploadTask for the item at this position: url.txt in its linked
     * directory holds a serialized map from file path to URL. A missing file, a read failure or a
     * path absent from the map gives null, which sends the share flow to upload.
     */
    private String getSavedUrl(int position)
    {
        File localFile = new File(adapter.items.get(position).getLinkedDirectory(getActivity()) + "/url.txt");

        if (!localFile.exists())
        {
            return null;
        }

        LinkedHashMap<String, String> galleryUrl = null;

        try (FileInputStream fis = new FileInputStream(localFile);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            galleryUrl = (LinkedHashMap<String, String>) ois.readObject();
        } catch (Exception e) {
            return null;
        }

        if (galleryUrl == null)
        {
            return null;
        }

        return galleryUrl.get(adapter.items.get(position).getFilePath());
    }

    /**
     * Overwrites the file with the serialized map; write errors are ignored, so the next share
     * simply finds no cached URL.
     */
    private void saveUrlMap(LinkedHashMap<String, String> map, String path)
    {
        File localFile = new File(path);

        try {
            FileOutputStream fos = new FileOutputStream(localFile,false);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(map);
            oos.flush();
            oos.close();
            fos.close();
        } catch (Exception e) {
        }
    }

    /**
     * Opens the system chooser with the URL as plain text.
     */
    private void shareUrl(String url)
    {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_url_msg)));
    }

    private void showToast(String message)
    {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    //Overrides
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without a gyroscope.
        gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        // Used by the adapter to show each item's capture time as hour and minute, then day,
        // abbreviated month and year, in the default locale.
        dateFormat = new SimpleDateFormat("HH:mm dd-MMM-yyyy");

        awaitingView = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.device_gallery_fragment, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayoutDeviceGallery);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewDeviceGallery);

        // The selection list and adapter are recreated with each view, so a new view starts with
        // no selection and an empty list until a scan finishes.
        selectedPositions = new ArrayList<Integer>();

        adapter = new GalleryAdapter(getActivity());
        // The screen width in pixels becomes the thumbnail width for every row.
        adapter.setItemSize(getActivity().getResources().getDisplayMetrics().widthPixels);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A pull during a scan is ignored; otherwise the gesture stays disabled until
                // onPostExecute or a permission denial re-enables it.
                if (loading)
                {
                    return;
                }
                swipeRefreshLayout.setEnabled(false);
                refreshGallery();
            }
        });

        // Visibility reported before the view existed is acted on now, with the same 300 ms delay
        // and loading guard as setMenuVisibility.
        if (userVisible)
        {
            swipeRefreshLayout.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!loading)
                    {
                        swipeRefreshLayout.setRefreshing(true);
                        swipeRefreshLayout.setEnabled(false);
                        refreshGallery();
                    }
                }
            }, 300);
        }

        awaitingView = false;
        userVisible = false;

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Delay 0 is the fastest sampling rate; the listener is removed again in onPause, so tilt
        // changes only while the fragment is resumed.
        sensorManager.registerListener(sensorListener, gyroSensor, 0);

        SharedPreferences pref = getActivity().getSharedPreferences("DMDPref", 0);
        // Read on every resume so a changed preference applies to the next upload.
        uploadedPrivate = pref.getBoolean("UploadedPanosPrivate", false);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        sensorManager.unregisterListener(sensorListener);
    }

    @Override
    public void setMenuVisibility(boolean visible)
    {
        // Used as the visibility signal: each time the fragment becomes visible with its view in
        // place, a refresh starts after 300 ms unless a scan is running; before the view exists,
        // the flag is kept for onCreateView.
        super.setMenuVisibility(visible);

        userVisible = visible;

        if (visible && getView() != null && !awaitingView)
        {
            // Reset because the refresh is scheduled here, so onCreateView must not schedule
            // another.
            userVisible = false;

            swipeRefreshLayout.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!loading)
                    {
                        swipeRefreshLayout.setRefreshing(true);
                        swipeRefreshLayout.setEnabled(false);
                        refreshGallery();
                    }
                }
            }, 300);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_FIRST_USER makes the upload read data from the item's linked directory, while
        // RESULT_OK makes it read strips from the temp directory; both start UploadTask with
        // action 1 so the URL is shared once ready.
        if (requestCode == 3 && (resultCode == getActivity().RESULT_OK || resultCode == getActivity().RESULT_FIRST_USER))
        {
            new UploadTask(1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[]{adapter.items.get(pendingPosition), new Boolean(resultCode == getActivity().RESULT_FIRST_USER)});
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        Log.e("rmh", "onRequestPermissionsResult local");

        switch (requestCode)
        {
            case 3:
            {
                // Both storage permissions must be granted; a denial, or an interrupted request
                // with fewer results, shows a toast and re-enables the refresh gesture.
                if (grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED))
                {
                    new LoadDeviceImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else
                {
                    showToast("To view device gallery, we need access to the storage!");
                    swipeRefreshLayout.setRefreshing(false);
                    swipeRefreshLayout.setEnabled(true);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Starts a scan, first requesting both storage permissions on API 23 and above when the app
     * settings require it; in that case the scan starts later from onRequestPermissionsResult
     * under request code 3.
     */
    public void refreshGallery()
    {
        if (Build.VERSION.SDK_INT >= 23 && AppSettings.needsStoragePermission == true)
        {
            String permission1 = Manifest.permission.READ_EXTERNAL_STORAGE;
            String permission2 = Manifest.permission.WRITE_EXTERNAL_STORAGE;

            if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), permission1) != PackageManager.PERMISSION_GRANTED || androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), permission2) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[]{permission1, permission2}, 3);
                return;
            }
        }

        new LoadDeviceImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
