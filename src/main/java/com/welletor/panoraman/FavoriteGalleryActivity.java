/*
 * Shows a user's favorite panoramas in a paged, pull-to-refresh list and lets the viewer favorite,
 * upvote, share or report each one. onCreate builds the list and starts a first load after a short
 * delay. Later pulls either reload from the top or fetch the next page, each through
 * LoadPanosTask, which sends the cookies stored in shared preferences, parses the JSON reply and
 * appends Panorama objects to the adapter's list. That list is the main shared state: rows bind
 * from it, button taps index into it, and FavoriteToggleTask and VoteTask post to the server,
 * change the entry at the tapped position and ask for a rebind, which restores the button they
 * disabled. The loading flag keeps loads from overlapping, and a gyroscope listener active between
 * onResume and onPause shifts a tilt shared by the panorama views.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import com.welletor.panorama.R;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.nearme.AppSettings;
import app.nearme.Panorama;
import app.nearme.UserProfile;

/**
 * Activity that owns the list, its network tasks and the gyroscope listener; the adapter, tasks
 * and listeners are inner or anonymous classes, so they read and write its fields directly.
 */
public class FavoriteGalleryActivity extends AppCompatActivity {

    /*
     * UI
     * */
    private SwipyRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    /**
     * Created in onCreate; its items list is read and changed by the listeners and tasks below, so
     * it must exist before any load or tap.
     */
    private GalleryAdapter adapter;

    /*
     * Params
     * */
    private float density;
    /**
     * Built in onCreate with an hours:minutes then day, short month and year pattern; formatTime
     * is its only user.
     */
    private SimpleDateFormat dateFormat;
    /**
     * True from the moment a load is requested until LoadPanosTask.onPostExecute clears it on
     * either outcome.
     */
    private boolean loading;
    /**
     * Taken from the launching intent's extras; it fills both the toolbar title and the first
     * placeholder of the favorites URL.
     */
    private String username;
    /**
     * Rebuilt by each load that reaches parsing: built from the reply's user object, or null when
     * the reply has none. VoteTask changes its vote only when voting on the user.
     */
    private UserProfile userProfile;

    /*
     * Sensor
     * */
    private SensorManager sensorManager;
    /**
     * Default gyroscope of the device; sensorListener is registered for it in onResume and removed
     * in onPause.
     */
    private Sensor gyroscope;


    /*
     * ItemClickListener
     * */
    private ItemClickListener itemClickListener = new ItemClickListener() {
        // Opens the detail screen for the row at position, passing the Panorama object as an
        // extra; the cast needs Panorama to implement Serializable or the tap throws. The view
        // argument is ignored, which is why the panorama click handler passes null.
        @Override
        public void onItemClick(View v, int position) {
            Intent intent = new Intent(FavoriteGalleryActivity.this, ImageDetailActivity.class);
            intent.putExtra("is_local", false);
            intent.putExtra("panorama_item", (Serializable) adapter.items.get(position));
            intent.putExtra("show_user_picture", true);
            startActivity(intent);
        }
    };

    /**
     * Shared by the four row buttons. Returning true on ACTION_DOWN is what lets the view receive
     * the later ACTION_UP or ACTION_CANCEL; the pressed look is half alpha. On ACTION_UP the
     * action runs with the view's id and the position stored in its tag, so each button must carry
     * an Integer tag, as onBindViewHolder sets.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {

            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.5f);
                    return true;
                case MotionEvent.ACTION_UP:
                    v.setAlpha(1f);
                    actionListener.onItemAction(v, v.getId(), (Integer) v.getTag());
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1f);
                    return true;
            }
            // Other actions, such as ACTION_MOVE, are not consumed.
            return false;
        }
    };

    /**
     * Dispatches on the view's id; touchListener passes that same id as actionId. The upvote and
     * favorite buttons are disabled and dimmed here and come back only when their task calls
     * notifyItemChanged and the row is bound again.
     */
    private ItemActionListener actionListener = new ItemActionListener() {

        @Override
        public void onItemAction(View v, int actionId, int pos) {
            switch (v.getId()) {
                case R.id.imageButtonFavoriteNearmeGalleryItem:
                    v.setEnabled(false);
                    v.setAlpha(0.5f);
                    // The endpoint follows the current state: a current favorite goes to the
                    // remove URL, anything else to the add URL. The three arguments are read in
                    // this order by FavoriteToggleTask.doInBackground.
                    new FavoriteToggleTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pos,
                            adapter.items.get(pos).isUserFavorite() ? urlRemoveFavorite : urlAddFavorite,
                            adapter.items.get(pos).getPublicId());
                    break;

                case R.id.imageButtonUpvoteNearmeGalleryItem:
                    v.setEnabled(false);
                    v.setAlpha(0.5f);
                    // Votes on the panorama rather than the user (false), toggling the value: a
                    // current vote of 0 sends 1, and any other current vote sends 0 to clear it.
                    new VoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pos,
                            adapter.items.get(pos).getPublicId(), false, adapter.items.get(pos).getCurrentVote() != 0 ? 0 : 1);
                    break;

                case R.id.imageButtonShareNearmeGalleryItem:
                    shareUrl(adapter.items.get(pos).getPublicId());
                    break;

                // The report screen receives only the panorama's public id.
                case R.id.imageButtonReportNearmeGalleryItem:
                    Intent intent = new Intent(FavoriteGalleryActivity.this, ReportActivity.class);
                    intent.putExtra("pano_id", adapter.items.get(pos).getPublicId());
                    startActivity(intent);
                    break;
            }
        }
    };

    /*
     * UrlString sets
     * */

    private String urlFavoritePanos = "https://www.panohost.example/api/browse/user/%s/favorite_panoramas/%d/%d/";
    /**
     * Filled with the owner public id, the owner ppe id and a number; onBindViewHolder uses it for
     * avatars with the number 256.
     */
    private String urlPanoImage = "https://static.panohost.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";
    /**
     * Both are POST endpoints for FavoriteToggleTask; actionListener picks one from the item's
     * current favorite state.
     */
    private String urlAddFavorite = "https://www.panohost.example/api/edit/addfav/";
    private String urlRemoveFavorite = "https://www.panohost.example/api/edit/remfav/";

    /*
     * Interfaces
     * */
    private interface ItemClickListener {
        /**
         * Receives the adapter position of the tapped row.
         */
        void onItemClick(View v, int pos);
    }

    /**
     * pos is the adapter position held in the tapped button's tag; actionId is that button's view
     * id.
     */
    private interface ItemActionListener {
        void onItemAction(View v, int actionId, int pos);
    }


    /*
     * GalleryViewHolder
     * */
    private class GalleryViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootLayout;
        public FrameLayout panoFrame;
        public PartialImageView panoView;
        public CircularImageView avatarView;
        public TextView userNameView, dateView, titleView;
        public ImageButton upvoteButton, favoriteButton, shareButton, reportButton;

        /**
         * Looks up every child view once so binding never searches the tree again; the pano view
         * is found inside the frame that setPanoWidth resizes.
         */
        public GalleryViewHolder(View itemView) {
            super(itemView);

            rootLayout = itemView.findViewById(R.id.relativeLayoutRootNearmeGalleryItem);

            panoFrame = itemView.findViewById(R.id.frameLayoutPanoNearmeGalleryItem);
            panoView = panoFrame.findViewById(R.id.partialImageViewPanoNearmeGalleryItem);
            avatarView = itemView.findViewById(R.id.circularImageViewNearmeGalleryItem);
            LinearLayout buttonsLayout = itemView.findViewById(R.id.linearLayoutButtonsNearmeGalleryItem);

            userNameView = itemView.findViewById(R.id.textViewUsernameNearmeGalleryItem);
            dateView = itemView.findViewById(R.id.textViewDateNearmeGalleryItem);
            titleView = itemView.findViewById(R.id.textViewNameNearmeGallery);
            upvoteButton = itemView.findViewById(R.id.imageButtonUpvoteNearmeGalleryItem);
            favoriteButton = itemView.findViewById(R.id.imageButtonFavoriteNearmeGalleryItem);
            shareButton = itemView.findViewById(R.id.imageButtonShareNearmeGalleryItem);
            reportButton = itemView.findViewById(R.id.imageButtonReportNearmeGalleryItem);
            
        }

        /**
         * Gives the pano frame a 2.5:1 shape: a width of 1080 pixels gives Math.round(432.0) = 432
         * for the height. It runs once per holder at creation, so the adapter's width must be set
         * before any row is created.
         */
        public void setPanoWidth(int width) {
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) panoFrame.getLayoutParams();
            rl.width = width;
            rl.height = Math.round(width / 2.5f);
            panoFrame.setLayoutParams(rl);
        }
    }

    /*
     * Adapter
     * */
    private class GalleryAdapter extends RecyclerView.Adapter<GalleryViewHolder> {
        /**
         * Backing list for the rows; the activity and its tasks read and change it directly by
         * position, so each change has to be followed by a matching notify call.
         */
        private ArrayList<Panorama> items;
        private LayoutInflater inflater;
        /**
         * Row width in pixels; onCreate sets it to the screen width.
         */
        private int itemWidth;
        /**
         * Total count reported by the server, 0 until a load sets it; LoadPanosTask compares the
         * list size with it to decide whether bottom pulls stay allowed.
         */
        private int maxResults;

        public GalleryAdapter(Context ctx) {
            this.inflater = LayoutInflater.from(ctx);
            this.items = new ArrayList<>();
        }

        public int getMaxResults() {
            return maxResults;
        }

        public void setItemWidth(int itemWidth) {
            this.itemWidth = itemWidth;
        }

        public void setMaxResults(int maxResults) {
            this.maxResults = maxResults;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * The int argument is the view type RecyclerView passes in; it is ignored because every
         * row uses one layout.
         */
        @Override
        public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            View v = inflater.inflate(R.layout.nearme_gallery_item, parent, false);
            GalleryViewHolder vh = new GalleryViewHolder(v);
            vh.setPanoWidth(itemWidth);
            return vh;
        }

        /**
         * Holders are reused, so every view state that differs between items, including
         * visibility, layout rules, button state and tags, is set again on each bind rather than
         * once at creation.
         */
        @Override
        public void onBindViewHolder(GalleryViewHolder viewHolder, final int position) {
            Panorama item = items.get(position);

            viewHolder.rootLayout.setSelected(false);
            String itemName = item.getName();
            // Null or empty names show as Untitled.
            if (itemName == null || itemName.equals(""))
                itemName = "Untitled";

            // Creation time goes through formatTime, which treats the value as seconds.
            viewHolder.dateView.setText(formatTime(item.getCreationTime()));

            // Rows owned by the signed-in user hide the avatar and name and move the title to the
            // left edge; other rows show the owner and place the title right of the avatar.
            if (AppSettings.isCurrentUser(item.getOwnerUsername())) {
                viewHolder.avatarView.setVisibility(View.INVISIBLE);
                viewHolder.userNameView.setVisibility(View.INVISIBLE);

                RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) viewHolder.titleView.getLayoutParams();
                // Each branch sets one rule and clears the other with an anchor of 0, because a
                // recycled holder may still carry the other branch's rules. At density 2.0, 14 dp
                // gives toPixels = 28.
                rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rl.addRule(RelativeLayout.RIGHT_OF, 0);
                rl.leftMargin = toPixels(14, density);
                viewHolder.titleView.setLayoutParams(rl);

            } else {
                viewHolder.avatarView.setVisibility(View.VISIBLE);
                viewHolder.userNameView.setVisibility(View.VISIBLE);
                viewHolder.userNameView.setText("by " + item.getOwnerUsername());
                viewHolder.avatarView.setImageResource(R.drawable.profile);

                RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) viewHolder.titleView.getLayoutParams();
                rl.addRule(RelativeLayout.RIGHT_OF, viewHolder.avatarView.getId());
                rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                rl.leftMargin = toPixels(4, density);
                viewHolder.titleView.setLayoutParams(rl);

                // Picasso loads the owner's avatar into the recycled view, showing the default
                // profile drawable until the image arrives.
                Picasso.with(FavoriteGalleryActivity.this)
                        .load(String.format(urlPanoImage, item.getOwnerPublicId(), item.getOwnerPpeId(), 256))
                        .placeholder(R.drawable.profile)
                        .into(viewHolder.avatarView);
            }

            viewHolder.titleView.setText(itemName);

            viewHolder.panoView.setVisibility(View.VISIBLE);
            // position is captured at bind time; this listener and the Integer tags below keep
            // that value until the row is bound again.
            viewHolder.panoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(null, position);
                }
            });

            // Resetting enabled state and alpha here is what re-enables a button that
            // actionListener disabled, once its task calls notifyItemChanged.
            viewHolder.upvoteButton.setEnabled(true);
            viewHolder.upvoteButton.setAlpha(1f);
            // The filled arrow shows only for a current vote of 1.
            viewHolder.upvoteButton.setImageResource(item.getCurrentVote() == 1 ? R.drawable.upok : R.drawable.up);

            viewHolder.favoriteButton.setEnabled(true);
            viewHolder.favoriteButton.setAlpha(1f);
            viewHolder.favoriteButton.setImageResource(item.isUserFavorite() ? R.drawable.favok : R.drawable.fav);

            viewHolder.upvoteButton.setOnTouchListener(touchListener);
            viewHolder.upvoteButton.setTag(new Integer(position));

            viewHolder.favoriteButton.setOnTouchListener(touchListener);
            viewHolder.favoriteButton.setTag(new Integer(position));

            viewHolder.shareButton.setOnTouchListener(touchListener);
            viewHolder.shareButton.setTag(new Integer(position));

            viewHolder.reportButton.setOnTouchListener(touchListener);
            viewHolder.reportButton.setTag(new Integer(position));

            // Requests an image the size of the frame set by setPanoWidth: an itemWidth of 1080
            // asks for 1080 by 432.
            Picasso.with(FavoriteGalleryActivity.this).load(item.getScaledImageUrl(itemWidth, (int) Math.round(itemWidth / 2.5))).into(viewHolder.panoView);
        }
    }


    /*
     * AsyncTasks
     * */
    private class LoadPanosTask extends AsyncTask<Void, Integer, String> {

        /**
         * Sets the flag again for any caller that starts the task without setting it first.
         */
        @Override
        protected void onPreExecute() {
            loading = true;
        }

        @Override
        protected String doInBackground(Void... params) {

            // Pages by offset: the URL's two numbers are the current list size and that size plus
            // 10, so 20 loaded rows give 20 and 30, and an empty list gives 0 and 10. Locale.US
            // keeps the digits ASCII. A top pull clears the list before starting the task, which
            // is what makes this a reload.
            String url = String.format(Locale.US, urlFavoritePanos, username, adapter.items.size(), adapter.items.size() + 10);
            // Making HTTP request
            try {

                InputStream is = null;

                // Cookie Setup
                CookieManager cm = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

                // Get Cookies from SharedPref
                SharedPreferences dmdPrefs = getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
                // Cookies saved under this key in the app's preferences are sent joined by
                // semicolons; with none stored an empty set is joined.
                Set<String> dmdCookies = dmdPrefs.getStringSet("dmdcookies", null);
                if (dmdCookies == null)
                    dmdCookies = new HashSet<String>();

                // Add Cookies to Request
                String allCookies = TextUtils.join(";", dmdCookies);

                URL urlPanos = new URL(url);
                HttpsURLConnection httpConnection = null;
                try {

                    try {

                        // A failure opening the connection is logged and rethrown to the outer
                        // handlers, which return null.
                        httpConnection = (HttpsURLConnection)urlPanos.openConnection();
                        httpConnection.setRequestProperty("Cookie", allCookies);

                    } catch(Exception e) {
                        Log.e("AMS", "Error !!!: " + e.getMessage());
                        throw e;
                    }

                    is = httpConnection.getInputStream();

                    // convert inputStream to string
                    BufferedReader reader = null;
                    try {
                        // Decodes the body as ISO-8859-1 with an 8-character buffer and rejoins
                        // the lines with a newline after each one.
                        reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        is.close();
                        return sb.toString();
                    } catch (Exception e) {
                        Log.e("StringBuilding", "Error converting result " + (e.getMessage() !=  null ? e.getMessage() : "null"));
                        return null;
                    }

                } finally {
                    // Runs on every exit path; the stream may already be closed after a successful
                    // read, and any IOException from closing it again is swallowed.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    if (httpConnection != null)
                        httpConnection.disconnect();
                }

            } catch (UnsupportedEncodingException e) {
                // Every failure in this method ends in null, which onPostExecute reports as a
                // connection problem.
                Log.e("UnsupportedEncoding", e.getMessage() !=  null ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (IllegalStateException e) {
                Log.e("IllegalStateException", e.getMessage() !=  null ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                Log.e("IOException", e.getMessage() !=  null ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                Log.e("Exception", e.getMessage() !=  null ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            }

        }

        @Override
        protected void onPostExecute(String result) {

            // Null means no body was read: the flag and the refresh layout are reset so the user
            // can pull again, and the toast is shown only while the activity is not finishing.
            if (result == null) {
                loading = false;
                swipeRefresh.setRefreshing(false);
                swipeRefresh.setEnabled(true);
                if (FavoriteGalleryActivity.this != null && !FavoriteGalleryActivity.this.isFinishing())
                    Toast.makeText(FavoriteGalleryActivity.this, "Could not refresh, check your internet connection", Toast.LENGTH_SHORT).show();
                return;
            }

            // Taken before parsing: a non-empty list means a bottom pull whose results are
            // appended, while an empty list means a first load or a top pull that cleared it.
            boolean isRefresh = adapter.items.size() > 0;
            int itemsAdded = 0;

            try {

                JSONObject jObj = new JSONObject(result);
                // max_results and panos are required; if either is missing the exception is caught
                // below, nothing is added and the notify steps still run.
                int maxResults = jObj.getInt("max_results");
                JSONArray panoAry = jObj.getJSONArray("panos");

                if (jObj.has("user")) {
                    userProfile = new UserProfile(jObj.getJSONObject("user"));
                } else
                    userProfile = null;

                // maxResults is updated only when the array has entries or the total is positive;
                // an empty page with a total of 0 keeps the previous value.
                if (panoAry != null && (panoAry.length() > 0 || maxResults > 0)) {

                    adapter.setMaxResults(maxResults);

                    for (int i = 0; i < panoAry.length(); i++) {
                        JSONObject item = panoAry.getJSONObject(i);
                        String uuid = item.getString("publicid");
                        // Each JSON object becomes a Panorama appended after the existing rows; if
                        // parsing fails partway, the rows added so far stay, and itemsAdded counts
                        // exactly them for the insert notification.
                        adapter.items.add(new Panorama(item));
                        itemsAdded++;
                    }
                }

            } catch (Exception ex) {
                Log.e("", "LoadPanosAsyncTask:" + ex.getMessage());
                ex.printStackTrace();
            }

            loading = false;
            // With 10 rows shown and 10 appended, the size is 20 and the first branch passes 10 and
            // 10.
            if (isRefresh)
                adapter.notifyItemRangeInserted(adapter.items.size() - itemsAdded, itemsAdded);
            else
                adapter.notifyDataSetChanged();

            // Re-enabled here because onRefresh and the first-load runnable disable the layout
            // while a load runs.
            swipeRefresh.setRefreshing(false);
            swipeRefresh.setEnabled(true);

            // Once the list holds the server's total, only top pulls are allowed: a total of 25
            // with 25 rows gives TOP, while 20 rows give BOTH so a bottom pull loads the next
            // page.
            if (adapter.items.size() >= adapter.getMaxResults()) {
                swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
            } else {
                swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTH);
            }
        }
    }

    /**
     * Posts a favorite add or remove for one panorama, then updates that row. Its arguments are,
     * in order, the position as an Integer, the endpoint URL and the public id.
     */
    private class FavoriteToggleTask extends AsyncTask<Object, Void, String> {
        /**
         * Stored as fields in doInBackground so onPostExecute knows which row and panorama the
         * reply belongs to.
         */
        int pos;
        String panoId;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Object... p) {

            pos = ((Integer)p[0]).intValue();
            String url = ((String)p[1]);
            panoId = ((String)p[2]);

            // Making HTTP request
            try {

                InputStream is = null;

                // Cookie Setup
                CookieManager cm = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

                String postParameters = "publicid=" + panoId;

                //Create httpConnection
                HttpsURLConnection httpConnection = (HttpsURLConnection) new URL(url).openConnection();
                httpConnection.setRequestMethod("POST");

                // DataOutputStream.writeBytes sends one byte per char, so the string length equals
                // the number of bytes sent.
                httpConnection.setRequestProperty("Content-length", String.valueOf(postParameters.length()));
                httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // Get Cookies from SharedPref
                SharedPreferences dmdPrefs = getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
                Set<String> dmdCookies = dmdPrefs.getStringSet("dmdcookies", null);
                if (dmdCookies == null)
                    dmdCookies = new HashSet<String>();

                // Add Cookies to Request
                String allCookies = TextUtils.join(";", dmdCookies);
                httpConnection.setRequestProperty("Cookie", allCookies);
                httpConnection.setDoOutput(true);
                httpConnection.setDoInput(true);
                try {
                    // The body has to be written and closed before getInputStream, which completes
                    // the request and reads the response.
                    DataOutputStream dos = new DataOutputStream(httpConnection.getOutputStream());
                    dos.writeBytes(postParameters);
                    dos.close();

                    // receive the response
                    is = httpConnection.getInputStream();

                    // convert inputStream to string
                    BufferedReader reader = null;
                    try {
                        reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        is.close();
                        return sb.toString();
                    } catch (Exception e) {
                        Log.e("StringBuilding", "Error converting result " + (e.getMessage() !=  null ? e.getMessage() : "null"));
                        return null;
                    }
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    // Disconnects in finally so the connection is released whether the read
                    // returned or failed.
                    httpConnection.disconnect();
                }

            } catch (UnsupportedEncodingException e) {
                Log.e("UnsupportedEncoding", e.getMessage() !=  null ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (IllegalStateException e) {
                Log.e("IllegalStateException", e.getMessage() !=  null ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                Log.e("IOException", e.getMessage() !=  null ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                Log.e("Exception", e.getMessage() !=  null ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            }

        }

        @Override
        protected void onPostExecute(String result) {

            if (result != null) {

                try {

                    JSONObject jObj = new JSONObject(result);
                    // Only a success key set to true changes local state; false leaves the item as
                    // it was with no message, and a missing key shows an error toast.
                    if (jObj.has("success")) {
                        boolean success = jObj.getBoolean("success");
                        if (success) {
                            if (adapter != null) {
                                Panorama pnm = adapter.items.get(pos);
                                if (pnm != null) {
                                    // A true return is taken as added: it picks the added message
                                    // and increments AppSettings.numFavPanos when logged in, while
                                    // false takes the removed message and decrements it.
                                    boolean isAdded = pnm.toggleUserFavorite();
                                    adapter.items.set(pos, pnm);
                                    String message;
                                    if (isAdded)
                                    {
                                        message = pnm.getName() + " " + getResources().getString(R.string.has_been_added_to_your_favorites);
                                        if (AppSettings.loggedIn)
                                            AppSettings.numFavPanos++;
                                    }
                                    else
                                    {
                                        message = pnm.getName() + " " + getResources().getString(R.string.has_been_removed_from_your_favorites);
                                        if (AppSettings.loggedIn)
                                            AppSettings.numFavPanos--;
                                    }
                                    if (FavoriteGalleryActivity.this != null && !FavoriteGalleryActivity.this.isFinishing())
                                        Toast.makeText(FavoriteGalleryActivity.this, message, Toast.LENGTH_SHORT).show();
                                    // Set on each successful toggle and not cleared here.
                                    AppSettings.favoritesChanged = true;
                                }
                            }
                        }
                    } else {
                        // The error wording follows the unchanged state: a current favorite means
                        // the removal failed, anything else means the addition failed.
                        if (adapter.items.get(pos) != null) {
                            if (adapter.items.get(pos).isUserFavorite()) {
                                Toast.makeText(FavoriteGalleryActivity.this, getString(R.string.error_removing_from_your_favorites, adapter.items.get(pos).getName()), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(FavoriteGalleryActivity.this, getString(R.string.error_adding_to_your_favorites, adapter.items.get(pos).getName()), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                } catch (JSONException ex1) {
                    ex1.printStackTrace();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }

            } else {
                // The bounds check covers a list that a top pull cleared or shortened while the
                // request ran.
                if (pos < adapter.items.size() && adapter.items.get(pos) != null) {
                    if (adapter.items.get(pos).isUserFavorite()) {
                        Toast.makeText(FavoriteGalleryActivity.this, getString(R.string.error_removing_from_your_favorites, adapter.items.get(pos).getName()), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(FavoriteGalleryActivity.this, getString(R.string.error_adding_to_your_favorites, adapter.items.get(pos).getName()), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // Rebinding the row is what re-enables the favorite button disabled in actionListener,
            // on success and failure alike.
            if (adapter != null)
                adapter.notifyItemChanged(pos);
        }
    }

    /**
     * Posts a vote on either a panorama or the user, then updates local state. Its arguments are,
     * in order, the position, the public id, a Boolean that selects a vote on the user, and the
     * vote value; the only call in this activity passes false.
     */
    private class VoteTask extends AsyncTask<Object, Void, String> {
        Integer pos, vote;
        String panoId;
        Boolean updateUser;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Object... p) {

            pos = (Integer) p[0];
            panoId = (String) p[1];
            updateUser = (Boolean) p[2];
            vote = (Integer) p[3];

            // Making HTTP request
            try {

                InputStream is = null;

                // Cookie Setup
                CookieManager cm = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

                // For a panorama vote of 1 the body reads publicid=<id>&on=p&value=1; a user vote
                // sends u instead of p.
                String postParameters = "publicid=" + panoId + "&on=" + (updateUser ? "u" : "p") + "&value=" + vote.toString();

                //Create httpConnection
                HttpsURLConnection httpConnection = (HttpsURLConnection) new URL("https://www.panohost.example/api/vote/").openConnection();
                httpConnection.setRequestMethod("POST");

                httpConnection.setRequestProperty("Content-length", String.valueOf(postParameters.length()));
                httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // Get Cookies from SharedPref
                SharedPreferences dmdPrefs = getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
                Set<String> dmdCookies = dmdPrefs.getStringSet("dmdcookies", null);
                if (dmdCookies == null)
                    dmdCookies = new HashSet<String>();

                // Add Cookies to Request
                String allCookies = TextUtils.join(";", dmdCookies);
                httpConnection.setRequestProperty("Cookie", allCookies);
                httpConnection.setDoOutput(true);
                httpConnection.setDoInput(true);
                DataOutputStream dos = new DataOutputStream(httpConnection.getOutputStream());
                dos.writeBytes(postParameters);
                dos.close();

                // receive the response
                is = httpConnection.getInputStream();

                // convert inputStream to string
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    is.close();
                    return sb.toString();
                } catch (Exception e) {
                    Log.e("StringBuilding", "Error converting result " + (e.getMessage() !=  null ? e.getMessage() : "null"));
                    return null;
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                    httpConnection.disconnect();
                }

            } catch (UnsupportedEncodingException e) {
                Log.e("UnsupportedEncoding", e.getMessage() !=  null ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (IllegalStateException e) {
                Log.e("IllegalStateException", e.getMessage() !=  null ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                Log.e("IOException", e.getMessage() !=  null ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                Log.e("Exception", e.getMessage() !=  null ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            }

        }

        @Override
        protected void onPostExecute(String result) {

            if (result != null) {

                try {

                    JSONObject jObj = new JSONObject(result);
                    if (jObj.has("success")) {
                        boolean success = jObj.getBoolean("success");
                        // Local changes follow only a success key set to true; false changes
                        // nothing and shows no toast.
                        if (success) {
                            if (updateUser) {
                                if (userProfile != null) {
                                    userProfile.setCurrentVote(vote);
                                }
                            } else {
                                Panorama pnm = adapter.items.get(pos);
                                if (pnm != null) {
                                    pnm.setCurrentVote(vote);
                                    // The sum moves by one each way: a vote of 1 adds 1, and
                                    // clearing with 0 subtracts 1.
                                    if (vote == 1)
                                        pnm.setSumVotes(pnm.getSumVotes() + 1);
                                    else
                                        pnm.setSumVotes(pnm.getSumVotes() - 1);
                                    adapter.items.set(pos, pnm);
                                }
                            }
                        }
                    } else
                        Toast.makeText(FavoriteGalleryActivity.this, "Vote failed, please try again", Toast.LENGTH_SHORT).show();

                } catch (JSONException ex1) {
                    ex1.printStackTrace();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }

            } else
                Toast.makeText(FavoriteGalleryActivity.this, "Could not contact server, please try again", Toast.LENGTH_SHORT).show();

            // User votes refresh the options menu; panorama votes rebind the row, which also
            // re-enables the upvote button.
            if (updateUser) {
                if (FavoriteGalleryActivity.this != null)
                    FavoriteGalleryActivity.this.invalidateOptionsMenu();
            } else {
                adapter.notifyItemChanged(pos);
            }

        }
    }

    /*
     * Methods
     * */
    private String formatTime(long milliseconds) {
        // The input is in seconds: 1000 becomes 1,000,000 ms after the epoch, which dateFormat
        // then renders.
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(milliseconds * 1000L);
        return dateFormat.format(calendar.getTime()).toString();
    }

    /**
     * Builds a plain-text send intent whose text is a fixed link prefix followed by the public id,
     * and shows it through the system chooser titled with share_url_msg.
     */
    private void shareUrl(String panoPublicId) {

        HashMap<String, String> params = new HashMap<>();
        params.put("target", "android");

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, "http://shortlink.example/" + panoPublicId);

        startActivity(Intent.createChooser(share, getString(R.string.share_url_msg)));
    }

    /**
     * Converts dp to pixels, rounding to the nearest value for non-negative input: 4 dp at density
     * 2.625 is 10.5 + 0.5 = 11.
     */
    private int toPixels(int val, float dens) {
        return (int) ((val * dens) + 0.5);
    }

    /*
     * Main Overrides
     * */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.abstract_list_activity);

        // Without extras, username stays null.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            username = bundle.getString("username");
        }

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        dateFormat = new SimpleDateFormat("HH:mm dd-MMM-yyyy");
        // Read once for the toPixels calls made while binding rows.
        density = getResources().getDisplayMetrics().density;

        swipeRefresh = findViewById(R.id.swipeRefreshLayoutAbstractActivity);
        recyclerView = findViewById(R.id.recyclerViewAbstractActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar1);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string._favorites, username));

        adapter = new GalleryAdapter(this);
        // Each row spans the full screen width; this must be set before the adapter creates
        // holders, because setPanoWidth reads it then.
        adapter.setItemWidth(getResources().getDisplayMetrics().widthPixels);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A top pull clears the list so LoadPanosTask fetches from offset 0 and replaces the rows;
        // a bottom pull keeps the list so the next page is appended.
        swipeRefresh.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Only one load runs at a time. The flag is set here and in onPreExecute and
                // cleared only when the load finishes. The layout stays disabled meanwhile.
                if (loading)
                    return;

                loading = true;
                swipeRefresh.setEnabled(false);

                // Clearing here, before the task reads the list size, is what turns the load into
                // a reload.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    adapter.items.clear();
                    adapter.notifyDataSetChanged();
                }

                new LoadPanosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Starts the first load 300 ms after creation unless a pull has already started one;
        // unlike a pull, it shows the spinner itself.
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!loading)
                {
                    loading = true;
                    swipeRefresh.setRefreshing(true);
                    swipeRefresh.setEnabled(false);
                    new LoadPanosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }, 300L);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the screen.
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume so gyroscope events arrive only while the screen is in the
        // foreground.
        sensorManager.unregisterListener(sensorListener); // unregister sensor listener
    }

    @Override
    public void onResume() {
        super.onResume();
        // SENSOR_DELAY_FASTEST asks for events as fast as the sensor delivers them.
        sensorManager.registerListener(sensorListener, gyroscope, SensorManager.SENSOR_DELAY_FASTEST);
    }


    /*
     * Sensor Listeners
     * */
    private long lastSensorTime = 0;
    /**
     * Runs on each gyroscope event. lastSensorTime is set on the first event and never reset to 0,
     * so only that first event is dropped.
     */
    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (lastSensorTime == 0) {
                lastSensorTime = System.currentTimeMillis();
                return;
            }

            // Gyroscope rotation pans the shared tilt of the partial panorama views
            float x_velocity = event.values[0];
            float y_velocity = event.values[1];
            // values[0] and values[1] are rotation rates around the device's x and y axes in
            // rad/s; each is negated and scaled, so a y rate of 1.75 lowers tiltX by 0.01 and an x
            // rate of 1.5 lowers tiltY by 0.01. Because the fields are accessed through the class,
            // one change reaches every PartialImageView.
            PartialImageView.tiltX += -y_velocity / 175.0f;
            PartialImageView.tiltY += -x_velocity / 150.0f;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };
}
