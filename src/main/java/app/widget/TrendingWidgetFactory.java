/*
 * Feeds rows to a home-screen widget's collection view. onCreate starts a background POST whose
 * JSON reply is parsed on the main thread into TrendingPano items; each item is appended to a
 * shared list and queues its own image download. The list parse, and later the last image
 * download, call notifyAppWidgetViewDataChanged, which makes the host re-read getCount and
 * getViewAt. The host's calls and the task callbacks share the list only under synchronized on the
 * factory instance, and onDestroy recycles the bitmaps and empties it.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.welletor.panorama.R;
import com.welletor.panoraman.widget.TrendingAppWidgetProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import app.nearme.AppSettings;
import app.nearme.Panorama;

public class TrendingWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Rows in arrival order; a row's index is both its widget position and its item id, and every
     * access locks on the factory.
     */
    private ArrayList<TrendingPano> items;
    private Context context;
    /**
     * Its two %d slots are filled in onCreate with 0 and 5; Locale.US keeps the formatted digits
     * ASCII whatever the device locale is.
     */
    private String trendingUrl = "https://www.panorama.example/api/browse/trending/%d/%d";

    public TrendingWidgetFactory(Context context, int appWidgetId) {
        this.context = context;
        // Starts empty, so getCount reports 0 until the list fetch has been parsed.
        items = new ArrayList<TrendingPano>();

    }

    @Override
    public void onCreate() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // THREAD_POOL_EXECUTOR lets this fetch run without queuing behind serial tasks, whereas
        // the per-item image downloads go through SERIAL_EXECUTOR.
        new TrendingListTask(appWidgetManager).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.format(Locale.US, trendingUrl, 0, 5));
    }

    @Override
    public void onDestroy() {
        // Nulled before clearing, so task callbacks that finish later see a null context and skip
        // notifying the widget.
        this.context = null;
        // Each bitmap is recycled and its reference dropped under the same lock getViewAt uses, so
        // no row is built from a bitmap while it is being recycled.
        synchronized (this) {
            for (TrendingPano t : items) {
                if (t.getImage() != null) {
                    t.getImage().recycle();
                    t.setImage(null);
                }
            }
            items.clear();
        }
    }

    @Override
    public int getCount() {
        synchronized (this) {
            return items.size();
        }
    }

    @Override
    public RemoteViews getViewAt(int position) {

        TrendingPano currentPano;
        // Only the item reference is taken under the lock, and the RemoteViews are built outside
        // it. A position at or past the size, for example 3 when three items exist, yields null.
        synchronized (this) {
            if (items == null || items.size() == 0)
                return null;

            if (items.size() <= position)
                return null;

            currentPano = items.get(position);
        }

        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.appwidget_trending_item);

        row.setTextViewText(R.id.textViewWidgetTrendingItem, currentPano.getName());

        Intent fillInIntent = new Intent();
        // The public id travels as the data URI's encoded query, the whole panorama as its JSON
        // text. It is merged with the click template set on the widget.
        fillInIntent.setData(new Uri.Builder().encodedQuery(currentPano.getPublicId()).build());
        // Marks the fill-in as a widget click; the JSON text lets the receiver rebuild the
        // panorama without another request.
        fillInIntent.putExtra("WIDGET", true);
        fillInIntent.putExtra("panorama_json", currentPano.json);
        row.setOnClickFillInIntent(R.id.imageViewWidgetTrendingItem, fillInIntent);
        // The placeholder shows until this item's download sets a bitmap; the later notify makes
        // the host call getViewAt again and pick it up.
        if (currentPano.getImage() == null)
            row.setImageViewResource(R.id.imageViewWidgetTrendingItem, R.drawable.empty_photo);
        else
            row.setImageViewBitmap(R.id.imageViewWidgetTrendingItem, currentPano.getImage());


        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Positions work as stable ids because items are only ever appended, so a position keeps
        // the same panorama until onDestroy clears the list.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Left empty: a data-changed notification does not refetch anything, and the list only grows
     * from the tasks started in onCreate.
     */
    @Override
    public void onDataSetChanged() {

    }

    /**
     * Downloads the list reply as text in the background and turns it into items on the main
     * thread.
     */
    private class TrendingListTask extends AsyncTask<String, Void, String> {

        private AppWidgetManager appWidgetManager = null;

        public TrendingListTask(AppWidgetManager appWidgetManager) {
            this.appWidgetManager = appWidgetManager;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            String url = params[0];
            InputStream inputStream = null;
            String result = null;
            try {
                CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
                URL mURL = new URL(url);
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) mURL.openConnection();
                httpsURLConnection.setRequestMethod("POST");
                httpsURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                SharedPreferences settings = context.getSharedPreferences(AppSettings.PREFS_NAME, 0);
                // With no saved set, an empty one is used, so the joined Cookie header is an empty
                // string.
                Set<String> c = (HashSet<String>) settings.getStringSet("dmdcookies", null);
                if (c == null)
                    c = new HashSet<String>();

                String cookieString = TextUtils.join(";", c);

                httpsURLConnection.setRequestProperty("Cookie", cookieString);
                // Requesting the stream sends the request; a connection failure or an error status
                // throws IOException, which is logged and yields null.
                inputStream = httpsURLConnection.getInputStream();
            } catch (UnsupportedEncodingException e) {
                Log.e("UnsupportedEncoding", e.getMessage() != null ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (IllegalStateException e) {
                Log.e("IllegalStateException", e.getMessage() != null ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                Log.e("IOException", e.getMessage() != null ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                Log.e("Exception", e.getMessage() != null ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            }
            try {
                // ISO-8859-1 maps each byte to one char, and "\n" is appended after every line, so
                // the text always ends with a newline. A read failure leaves the result null.
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        inputStream, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                inputStream.close();
                result = sb.toString();
            } catch (Exception e) {
                Log.e("StringBuilding", "Error converting result " + (e.getMessage() != null ? e.getMessage() : "null"));
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null)
                return;

            boolean hasData = false;
            try {
                JSONObject jsonObject = new JSONObject(result);
                // A missing max_results or panos key throws here, so hasData stays false and the
                // widget is not notified.
                int max_results = jsonObject.getInt("max_results");

                JSONArray jsonArray = jsonObject.getJSONArray("panos");

                // An empty array still counts when max_results is above 0: with no panos and
                // max_results = 3, nothing is added but the notify below still runs.
                if (jsonArray != null && (jsonArray.length() > 0 || max_results > 0)) {
                    hasData = true;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject panoJson = jsonArray.getJSONObject(i);
                        TrendingPano pano = new TrendingPano(panoJson);
                        // Each item is added under the lock before its download is queued, so the
                        // row exists, with its placeholder, before the bitmap arrives.
                        synchronized (TrendingWidgetFactory.this) {
                            items.add(pano);
                        }
                        // SERIAL_EXECUTOR runs the downloads one at a time in queue order, so the
                        // task flagged last (i = 4 when five panos arrive) completes after the
                        // others and its notify covers them all.
                        new ImageDownloadTask(appWidgetManager, pano, i == jsonArray.length() - 1).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, pano.getScaledImageUrl(870, 256));
                    }

                }
            } catch (Exception e1) {
                // Because hasData is set before the loop, a failure on a later element still
                // notifies for the items added so far.
                Log.e("", "LoadPanosAsyncTask:" + e1.getMessage());
                e1.printStackTrace();
            }

            // Refreshes the grid in every widget instance of the provider, which makes the host
            // re-query getCount and getViewAt.
            if (hasData && appWidgetManager != null && context != null) {
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, TrendingAppWidgetProvider.class));
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.gridViewWidgetTrending);
            }
        }

    }

    /**
     * Keeps the source JSON text for the click intent, plus the downloaded bitmap that getViewAt
     * shows.
     */
    private class TrendingPano extends Panorama {

        private Bitmap image;
        private final String json;

        public TrendingPano(JSONObject jsonObject) {
            super(jsonObject);
            // The compact JSON text is fixed at construction; the bitmap is the only state that
            // changes later.
            json = jsonObject.toString();
        }

        public Bitmap getImage() {
            return image;
        }

        public void setImage(Bitmap imageUrl) {
            this.image = imageUrl;
        }
    }

    private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

        private String url = null;
        private AppWidgetManager appWidgetManager = null;
        private TrendingPano pano = null;
        private boolean isLast = false;

        public ImageDownloadTask(AppWidgetManager appWidgetManager, TrendingPano pano, boolean isLast) {
            this.appWidgetManager = appWidgetManager;
            this.pano = pano;
            this.isLast = isLast;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            url = params[0];
            Bitmap bitmap = null;
            try {
                URL u = new URL(url);
                InputStream in = u.openStream();
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Log.e("ImageDownload", "Download failed: " + e.getMessage());
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (isCancelled()) {
                result = null;
            }
            // A null result leaves the placeholder in that item's row.
            pano.setImage(result);

            // Only the last download notifies, so images that finish earlier appear on screen only
            // at that single refresh, and the refresh happens even when that last download failed.
            if (isLast && appWidgetManager != null && context != null) {
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, TrendingAppWidgetProvider.class));
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.gridViewWidgetTrending);
            }

        }
    }
}
