/*
 * Shows a searchable, vertically scrolling list of panoramas that are fetched page by page from a
 * remote browse endpoint, with favorite, upvote, share and report buttons on each row. Submitting
 * text in the action-bar SearchView stores the query and posts searchRunnable, which starts a
 * FetchPanosTask for the first page. Swiping the SwipyRefreshLayout from the top reloads that
 * page, and swiping from the bottom appends the next ten results. FetchPanosTask, VoteTask and
 * FavoriteTask run on the thread pool and then change the adapter's items list on the main thread,
 * each followed by an adapter notify call. Button taps go from touchListener to buttonListener,
 * which reads the row position from the view's tag, and while the fragment is resumed gyroscope
 * readings feed static tilt offsets in PartialImageView.
 */
package app.nearme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import com.welletor.panorama.R;
import com.welletor.panoraman.AccountActivity;
import com.welletor.panoraman.CircularImageView;
import com.welletor.panoraman.ImageDetailActivity;
import com.welletor.panoraman.PartialImageView;
import com.welletor.panoraman.ProfileBrowserActivity;
import com.welletor.panoraman.ReportActivity;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hosting activity must be an AppCompatActivity, because onCreateView casts it to read the
 * support action bar. onCreate must run before onResume and onPause, which use the sensor fields
 * it sets.
 */
public class NearmeGalleryFragment extends Fragment {


    /**
     * Set in onCreateView. search and setUserVisibleHint check it for null because they can run
     * before the view exists.
     */
    private ActionBar actionBar;
    private RecyclerView recyclerView;
    private SwipyRefreshLayout refreshLayout;
    private GalleryAdapter adapter;
    /**
     * The last submitted search text. Every fetch URL encodes it, including the bottom-swipe
     * pages, so later pages continue the same search.
     */
    private String query;
    /**
     * Set before each fetch by searchRunnable, onRefresh and FetchPanosTask.onPreExecute, and
     * cleared at the end of FetchPanosTask.onPostExecute. onRefresh ignores swipes while it is
     * true, so swipe pages do not overlap.
     */
    private boolean loading;
    private SearchView searchView;
    /**
     * Created in onCreate on the main thread, so runnables posted by search run on the main looper
     * after search has returned.
     */
    private Handler handler;
    /**
     * Takes the owner's public id, the second owner id and a pixel height; onBindViewHolder always
     * passes 256 for the height.
     */
    private String avatarUrlFormat = "https://static.panohost.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";
    private SimpleDateFormat dateFormat;
    private SensorManager sensorManager;
    private Sensor sensor;
    /**
     * buttonListener picks this URL or removeFavoriteUrl from the row's current favorite state,
     * and FavoriteTask posts to whichever it receives.
     */
    private String addFavoriteUrl = "https://www.panohost.example/api/edit/addfav/";
    private String removeFavoriteUrl = "https://www.panohost.example/api/edit/remfav/";
    /**
     * Filled with a start index, that index plus 10, and the encoded query. It is formatted with
     * Locale.US so the numbers stay in ASCII digits on every device locale.
     */
    private static String exploreUrl = "https://www.panohost.example/api/browse/explore/date/%d/%d/%s";


    /**
     * Looks up each row's child views once, when the row is inflated, so binding does not search
     * the view tree again.
     */
    private class GalleryViewHolder extends RecyclerView.ViewHolder {

        PartialImageView panoView;
        FrameLayout panoFrame;
        CircularImageView avatarView;
        TextView usernameView, dateView, nameView;
        ImageButton upvoteButton, favoriteButton, shareButton, reportButton;
        RelativeLayout rootLayout;

        public GalleryViewHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.relativeLayoutRootNearmeGalleryItem);
            panoFrame = itemView.findViewById(R.id.frameLayoutPanoNearmeGalleryItem);
            panoView = panoFrame.findViewById(R.id.partialImageViewPanoNearmeGalleryItem);
            avatarView = itemView.findViewById(R.id.circularImageViewNearmeGalleryItem);
            LinearLayout buttonsLayout = itemView.findViewById(R.id.linearLayoutButtonsNearmeGalleryItem);
            usernameView = itemView.findViewById(R.id.textViewUsernameNearmeGalleryItem);
            dateView = itemView.findViewById(R.id.textViewDateNearmeGalleryItem);
            nameView = itemView.findViewById(R.id.textViewNameNearmeGallery);
            upvoteButton = itemView.findViewById(R.id.imageButtonUpvoteNearmeGalleryItem);
            favoriteButton = itemView.findViewById(R.id.imageButtonFavoriteNearmeGalleryItem);
            shareButton = itemView.findViewById(R.id.imageButtonShareNearmeGalleryItem);
            reportButton = itemView.findViewById(R.id.imageButtonReportNearmeGalleryItem);

        }


        /**
         * The frame keeps a 2.5:1 aspect ratio, so a width of 1080 gives a height of round(432.0)
         * = 432. The cast requires the frame's parent in the row layout to be a RelativeLayout.
         */
        public void setPanoWidth(int width) {

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panoFrame.getLayoutParams();
            params.width = width;
            params.height = Math.round(width / 2.5f);

            panoFrame.setLayoutParams(params);
        }
    }

    /**
     * Holds the list of Panorama rows. The fragment's tasks and listeners read and change items
     * directly, so every change made outside the adapter must be followed by a notify call.
     */
    private class GalleryAdapter extends RecyclerView.Adapter<GalleryViewHolder> {

        private LayoutInflater inflater;
        private ArrayList<Panorama> items;
        /**
         * The total count reported in the server's "max_results" field. It stays 0 until a
         * response carries that field, and FetchPanosTask compares it with the item count to
         * choose the swipe directions.
         */
        private int maxResults;
        /**
         * The screen width in pixels, set in onCreateView before the adapter is attached.
         * onCreateViewHolder sizes frames with it, and onBindViewHolder sizes image requests with
         * it.
         */
        private int itemWidth;


        public GalleryAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            items = new ArrayList<>();
        }

        public int getMaxResults() {
            return maxResults;
        }

        @Override
        public void onBindViewHolder(GalleryViewHolder holder, final int position) {

            Panorama pano = items.get(position);

            // Recycled rows may still carry a selected state from their previous binding, so it is
            // reset on every bind.
            holder.rootLayout.setSelected(false);


            String name = pano.getName();
            // A null or empty name is shown as "Untitled".
            if (name == null || name.equals(""))
                name = "Untitled";


            // The creation time is in seconds; formatDate converts it to milliseconds.
            holder.dateView.setText(formatDate(pano.getCreationTime()));

            // Rows owned by hidden users keep their layout space (INVISIBLE, not GONE) but show no
            // avatar or name, and neither the avatar nor the buttons react to taps.
            if (AppSettings.isHiddenUser(pano.getOwnerUsername())) {
                holder.avatarView.setVisibility(View.INVISIBLE);
                holder.usernameView.setVisibility(View.INVISIBLE);
                holder.avatarView.setOnClickListener(null);
                holder.favoriteButton.setOnTouchListener(null);
                holder.upvoteButton.setOnTouchListener(null);
                holder.shareButton.setOnTouchListener(null);
                holder.reportButton.setOnTouchListener(null);
            } else {
                holder.avatarView.setVisibility(View.VISIBLE);
                holder.usernameView.setVisibility(View.VISIBLE);

                holder.usernameView.setText(pano.getOwnerUsername());

                // Resets a recycled row to the default profile image. Picasso's placeholder shows
                // that same image until the owner's avatar finishes loading.
                holder.avatarView.setImageResource(R.drawable.profile);
                Picasso.with(getActivity())
                        .load(String.format(avatarUrlFormat, pano.getOwnerPublicId(), pano.getOwnerPpeId(), 256))
                        .placeholder(R.drawable.profile)
                        .into(holder.avatarView);

                // position is captured when the row is bound. The click later uses it as an index
                // into items, which holds as long as the row is rebound whenever items change.
                holder.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onProfileClick.onItemClick(v, position);
                    }
                });

                // buttonListener disables and dims the favorite and upvote buttons while their
                // task runs. The task's notifyItemChanged rebinds the row, and these lines then
                // turn the button back on.
                holder.favoriteButton.setEnabled(true);
                holder.favoriteButton.setAlpha(1.0f);
                holder.favoriteButton.setImageResource(pano.isUserFavorite() ? R.drawable.favok : R.drawable.fav);
                // The tag carries the row index. touchListener casts it back to Integer and hands
                // it to buttonListener.
                holder.favoriteButton.setTag(new Integer(position));
                holder.favoriteButton.setOnTouchListener(touchListener);

                holder.upvoteButton.setEnabled(true);
                holder.upvoteButton.setAlpha(1.0f);
                // The upvote icon is shown as active only when the current vote equals 1.
                holder.upvoteButton.setImageResource(pano.getCurrentVote() == 1 ? R.drawable.upok : R.drawable.up);
                holder.upvoteButton.setTag(new Integer(position));
                holder.upvoteButton.setOnTouchListener(touchListener);

                holder.shareButton.setTag(new Integer(position));
                holder.shareButton.setOnTouchListener(touchListener);

                holder.reportButton.setTag(new Integer(position));
                holder.reportButton.setOnTouchListener(touchListener);
            }

            holder.nameView.setText(name);

            holder.panoView.setVisibility(View.VISIBLE);
            holder.panoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onItemClick.onItemClick(null, position);
                }
            });

            // The image is requested at the frame's size: with a width of 1080 that is 1080 by
            // round(432.0) = 432 pixels.
            int height = itemWidth;
            Picasso.with(getActivity())
                    .load(pano.getScaledImageUrl(itemWidth, (int) Math.round(height / 2.5)))
                    .into(holder.panoView);
        }

        @Override
        public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row to the parent itself.
            View view = inflater.inflate(R.layout.nearme_gallery_item, parent, false);
            GalleryViewHolder viewHolder = new GalleryViewHolder(view);
            // Rows are sized only when they are created, so a later change to itemWidth leaves
            // frames that already exist at their old size.
            viewHolder.setPanoWidth(itemWidth);
            return viewHolder;
        }


        public void setItemWidth(int width) {
            itemWidth = width;
        }

        public void setMaxResults(int max) {
            maxResults = max;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }

    private interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private interface ButtonClickListener {
        void onButtonClick(View view, int id, int position);
    }

    /**
     * Opens the detail screen for the tapped row and passes the Panorama object itself as a
     * Serializable extra, together with flags that mark it as remote and ask for the owner's
     * picture.
     */
    private ItemClickListener onItemClick = new ItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {

            Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
            intent.putExtra("is_local", false);
            // The cast needs Panorama to implement Serializable at runtime, or a
            // ClassCastException is thrown here.
            intent.putExtra("panorama_item", (Serializable) adapter.items.get(position));
            intent.putExtra("show_user_picture", true);
            startActivity(intent);

        }
    };

    /**
     * Opens the owner's profile screen, identified by the owner's username and public id.
     */
    private ItemClickListener onProfileClick = new ItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {

            Intent intent = new Intent(getActivity(), ProfileBrowserActivity.class);
            intent.putExtra("username", adapter.items.get(position).getOwnerUsername());
            intent.putExtra("user_id", adapter.items.get(position).getOwnerPublicId());
            startActivity(intent);
        }
    };

    /**
     * Gives press feedback by changing alpha instead of using the view's click handling.
     * ACTION_DOWN dims the button to 0.5. ACTION_UP restores it and fires the action wherever the
     * finger is lifted. ACTION_CANCEL restores it without firing.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int action = event.getAction();
            switch (action) {

                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1.0f);
                    return true;

                case MotionEvent.ACTION_UP:
                    v.setAlpha(1.0f);
                    // Each view that uses this listener must carry an Integer tag, as set in
                    // onBindViewHolder, or this cast fails.
                    buttonListener.onButtonClick(v, v.getId(), (Integer) v.getTag());
                    return true;

                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.5f);
                    return true;
            }

            // Other actions, such as ACTION_MOVE, are not consumed.
            return false;
        }
    };


    /**
     * Dispatches a tap by the button's view id, with position as the row index in items.
     */
    private ButtonClickListener buttonListener = new ButtonClickListener() {
        @Override
        public void onButtonClick(View v, int id, int position) {

            switch (id) {

                case R.id.imageButtonFavoriteNearmeGalleryItem:

                    if (AppSettings.loggedIn) {

                        // The button stays disabled and dimmed until FavoriteTask rebinds the row.
                        // The argument order here, position then URL then public id, must match
                        // the reads in FavoriteTask.doInBackground.
                        v.setEnabled(false);
                        v.setAlpha(0.5f);
                        new FavoriteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                position,
                                adapter.items.get(position).isUserFavorite() ? removeFavoriteUrl : addFavoriteUrl,
                                adapter.items.get(position).getPublicId());
                    } else {

                    // The sign-in prompt is built once, on the first tap while logged out, and
                    // reused. Its button handlers dismiss it through the dialog field.
                    if (dialogBuilder == null || dialog == null) {

                        dialogBuilder = new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.you_must_sign_in_to_add_a_panorama_to_your_favorites)
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent(getActivity(), AccountActivity.class);
                                        intent.putExtra("started_for_result", true);
                                        startActivityForResult(intent, 1);
                                        dialog.dismiss();
                                    }
                                });

                        dialog = dialogBuilder.create();
                    }

                        dialog.show();
                        v.setAlpha(1.0f);

                    }

                    break;

                case R.id.imageButtonUpvoteNearmeGalleryItem:

                    // Toggles the vote: a current vote of 0 sends 1, and any other value sends 0.
                    // The third argument becomes VoteTask.upvote, which selects "p" for the "on"
                    // parameter and the branch that updates the row.
                    v.setEnabled(false);
                    v.setAlpha(0.5f);
                    new VoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position,
                            adapter.items.get(position).getPublicId(), false, adapter.items.get(position).getCurrentVote() == 0 ? 1 : 0);


                    break;

                case R.id.imageButtonShareNearmeGalleryItem:
                    // Shares the panorama's public id, not the row index.
                    shareUrl(adapter.items.get(position).getPublicId());

                    break;

                case R.id.imageButtonReportNearmeGalleryItem:

                    Intent intent = new Intent(getActivity(), ReportActivity.class);
                    intent.putExtra("pano_id", adapter.items.get(position).getPublicId());
                    startActivity(intent);

                    break;
            }
        }
    };

    /**
     * Converts a Unix time in seconds to a display string: 1500000000 becomes 1500000000000 ms.
     * The output pattern and month names come from dateFormat, which onCreate builds with the
     * device's default locale, and the calendar uses the default time zone.
     */
    private String formatDate(long time) {

        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        // The cast to long happens before multiplying by 1000L, so large second values do not
        // overflow int arithmetic.
        cal.setTimeInMillis((long) time * 1000L);
        return dateFormat.format(cal.getTime()).toString();
    }

    /**
     * Offers a plain-text short link, made from the public id, through the system app chooser.
     */
    private void shareUrl(String pid) {

        Map<String, String> eventMap = new HashMap<>();
        eventMap.put("target", "android");


        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "http://short.panohost.example/" + pid);

        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_url_msg)));
    }


    /**
     * Starts a fresh search. It needs the fragment to be attached and to have a view, because
     * getActivity() and getView() are dereferenced without checks.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {

            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_IMPLICIT_ONLY hides the keyboard only if it was not opened explicitly by the
            // user.
            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

            loading = true;
            refreshLayout.setRefreshing(true);
            // Swiping is disabled so no second fetch can start. FetchPanosTask.onPostExecute
            // re-enables it.
            refreshLayout.setEnabled(false);

            FetchPanosTask fetchPanosTask = new FetchPanosTask();
            fetchPanosTask.setClearExisting(true);
            // The URL takes a start and an end index plus the encoded query: a new search asks for
            // 0 to 10. Existing items are only dropped once the response arrives,
            // because clearExisting is acted on in onPostExecute.
            fetchPanosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    String.format(Locale.US, exploreUrl, 0, 10, Uri.encode(query)));

        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering while paused stops gyroscope events from changing the tilt values while
        // the list is not in front.
        sensorManager.unregisterListener(sensorListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // SENSOR_DELAY_FASTEST asks for events as often as the hardware allows, and each event
        // moves the tilt.
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * Zero only before the first sensor event. It is never updated after that, so it only causes
     * the first event to be skipped.
     */
    private long lastSensorTime = 0;
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            // The first event only records the time and is dropped; every later event is applied.
            if (lastSensorTime == 0) {
                lastSensorTime = System.currentTimeMillis();
                return;
            }

            float rx = event.values[0];
            float ry = event.values[1];

            // Gyroscope values are rotation rates in radians per second. Rotation around the
            // device's y axis moves tiltX and rotation around x moves tiltY, with the sign
            // inverted. For example, ry = 0.35 changes tiltX by -0.002 per event. The values are
            // static, so every PartialImageView shares them.
            PartialImageView.tiltX += -ry / 175.0f;
            PartialImageView.tiltY += -rx / 150.0f;

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the fragment is reported visible, it puts its own query back into the shared action
        // bar subtitle.
        if (isVisibleToUser && actionBar != null) {
            actionBar.setSubtitle(query);
        }
    }

    public void search(String query) {

        // The query is stored before the runnable is posted, so searchRunnable reads the new value
        // when it runs.
        this.query = query;

        // Posting defers the fetch to a later turn of the main looper instead of running it inside
        // the caller, such as the SearchView submit callback.
        handler.post(searchRunnable);

        if (searchView != null)
            searchView.clearFocus();

        if (actionBar != null)
            actionBar.setSubtitle(query);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which is where the SearchView is wired.
        setHasOptionsMenu(true);

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // The gyroscope supplies the tilt values used in sensorListener.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        // For example, 14:05 03-Jan-2020. MMM gives month abbreviations in the default locale.
        dateFormat = new SimpleDateFormat("HH:mm dd-MMM-yyyy");
        // Bound to the main looper because onCreate runs on the main thread.
        handler = new Handler();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The menu is cleared first so items from other inflations do not appear twice next to
        // this fragment's search item.
        menu.clear();

        inflater.inflate(R.menu.menu_search, menu);
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem searchAction = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchAction);
        searchView.setQueryHint(getString(R.string.username_email_or_keyword));

        // The close button is a private SearchView field. If it cannot be read, closeBtn stays
        // null and the button keeps its default behavior.
        ImageView closeBtn = null;
        /* reach the search view's private close button through reflection */
        try {
            Field searchField = SearchView.class.getDeclaredField("mCloseButton");
            searchField.setAccessible(true);
            closeBtn = (ImageView) searchField.get(searchView);
        } catch (Exception e) {
            Log.e("", "Error finding close button", e);
        }

        if (closeBtn != null) {
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Clears the text without submitting it and drops focus, so the search view
                    // does not collapse.
                    searchView.setQuery("", false);
                    searchView.clearFocus();
                }
            });
        }

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Only focus gains are handled; on gaining focus the current text is set again
                // without being submitted.
                if (!hasFocus)
                    return;

                String txt = searchView.getQuery().toString();

                searchView.setQuery(txt, false);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                // Returning true marks the submit as handled, so SearchView does not start its own
                // search intent.
                search(s);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {


                // Typing alone never starts a search; only a submit does.
                return false;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!searchView.hasFocus())
                    searchView.requestFocusFromTouch();

                // Puts the last submitted query back when the search view is expanded.
                searchView.setQuery(query, false);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                // Makes the activity rebuild the options menu, which calls onCreateOptionsMenu
                // again.
                getActivity().invalidateOptionsMenu();

                if (searchView != null && getActivity() != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }

                // Returning true overrides SearchView's default close handling of clearing the
                // text and collapsing.
                return true;
            }
        });
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.nearme_gallery_fragment, container, false);
        refreshLayout = view.findViewById(R.id.swipeRefreshLayoutNearmeGallery);
        recyclerView = view.findViewById(R.id.recyclerViewNearmeGallery);
        // The cast requires an AppCompatActivity host; the action bar can still be null if the
        // activity has none.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        adapter = new GalleryAdapter(getActivity());
        // The width is set before the adapter is attached so the first row holders are created at
        // full screen width.
        adapter.setItemWidth(getActivity().getResources().getDisplayMetrics().widthPixels);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLinearLayoutManager);

        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {

                // Swipes are ignored while any fetch that set loading is still running.
                if (loading)
                    return;

                loading = true;
                refreshLayout.setEnabled(false);

                FetchPanosTask fetchPanosTask = new FetchPanosTask();

                // A top swipe reloads from index 0 and replaces the list once the response
                // arrives; a bottom swipe appends.
                if (direction == SwipyRefreshLayoutDirection.TOP)
                    fetchPanosTask.setClearExisting(true);

                // With 20 items, a bottom swipe asks for 20 and 30; a top swipe always asks for 0
                // and 10.
                int start = direction == SwipyRefreshLayoutDirection.TOP ? 0 : adapter.getItemCount();
                fetchPanosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        String.format(Locale.US, exploreUrl, start, start + 10, Uri.encode(query)));

            }
        });

        return view;
    }

    /**
     * Posts a vote form to the vote endpoint with the stored login cookies, and on success updates
     * the row's vote and sum locally. Arguments in order are row index, panorama public id, the
     * upvote flag and the vote value.
     */
    private class VoteTask extends AsyncTask<Object, Void, String> {

        String userId;
        Boolean upvote;
        Integer value;
        Integer position;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Object... args) {

            // Fields are set here on the worker thread and read later in onPostExecute.
            position = (Integer) args[0];
            userId = (String) args[1];
            upvote = (Boolean) args[2];
            value = (Integer) args[3];

            InputStream is;
            HttpsURLConnection conn;
            try {

                CookieManager msCookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);


                // "on" is "u" when the upvote flag is true and "p" otherwise; value is the 0 or 1
                // chosen by buttonListener.
                String parameters = "publicid=" + userId + "&on=" + (upvote ? "u" : "p") + "&value=" + value.toString();

                URL url = new URL("https://www.panohost.example/api/vote/");
                conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // writeBytes writes one byte per char, so the char count sent here equals the
                // number of body bytes.
                conn.setRequestProperty("Content-length", String.valueOf(parameters.length()));
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                SharedPreferences prefs = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
                // The cookies are read from the app's shared preferences. A missing set becomes
                // empty, which gives an empty Cookie header.
                HashSet<String> cookies = (HashSet<String>) prefs.getStringSet("dmdcookies", null);
                if (cookies == null) {
                    cookies = new HashSet<String>();
                }
                String cookieString = TextUtils.join(";", cookies);

                conn.setRequestProperty("Cookie", cookieString);
                conn.setDoOutput(true);
                conn.setDoInput(true);

                DataOutputStream output = new DataOutputStream(conn.getOutputStream());
                output.writeBytes(parameters);
                output.close();

                is = conn.getInputStream();

            } catch (UnsupportedEncodingException e1) {
                Log.e("UnsupportedEncoding", e1.getMessage() != null ? e1.getMessage() : "null");
                e1.printStackTrace();
                return null;
            } catch (IllegalStateException e1) {
                Log.e("IllegalStateException", e1.getMessage() != null ? e1.getMessage() : "null");
                e1.printStackTrace();
                return null;
            } catch (IOException e1) {
                Log.e("IOException", e1.getMessage() != null ? e1.getMessage() : "null");
                e1.printStackTrace();
                return null;
            } catch (Exception e1) {
                Log.e("Exception", e1.getMessage() != null ? e1.getMessage() : "null");
                e1.printStackTrace();
                return null;
            }

            try {
                // The body is read line by line as ISO-8859-1, each line followed by "\n", so a
                // failed read returns null instead of a partial string.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();

                return sb.toString();
            } catch (Exception e1) {
                Log.e("StringBuilding", "Error converting result " + (e1.getMessage() != null ? e1.getMessage() : "null"));
                try {
                    is.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                conn.disconnect();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {

            // Null means the request failed and a toast is shown. A JSON body without "success"
            // also shows a toast. A "success" of false changes nothing.
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("success")) {

                        if (jsonObject.getBoolean("success")) {

                            // buttonListener always passes false, so the branch that updates the
                            // row is the one that runs.
                            if (upvote) {
                                Log.e("rmh", "roger");
                            } else {

                                Panorama pano = adapter.items.get(position);
                                if (pano != null) {
                                    // The vote sum moves with the new value: a vote of 1 adds one
                                    // and a vote of 0 subtracts one.
                                    pano.setCurrentVote(value);

                                    if (value == 1) {
                                        pano.setSumVotes(pano.getSumVotes() + 1);
                                    } else {
                                        pano.setSumVotes(pano.getSumVotes() - 1);
                                    }

                                    adapter.items.set(position, pano);
                                }
                            }
                        }
                    } else {

                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "Vote failed, please try again", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Could not contact server, please try again", Toast.LENGTH_SHORT).show();
            }


            // In the row branch, notifyItemChanged rebinds the row, which redraws the vote icon
            // and re-enables the button disabled in buttonListener.
            if (upvote) {
                if (getActivity() != null)
                    getActivity().invalidateOptionsMenu();
            } else
                adapter.notifyItemChanged(position);
        }
    }


    /**
     * Shared by buttonListener's sign-in prompt; both fields are created on the first logged-out
     * favorite tap.
     */
    AlertDialog.Builder dialogBuilder;
    AlertDialog dialog;


    /**
     * Posts the panorama's public id to the add or remove favorites URL, and after success flips
     * the local favorite flag. Arguments in order are row index, full endpoint URL and public id.
     */
    private class FavoriteTask extends AsyncTask<Object, Void, String> {


        String userId;
        int position;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Object... args) {

            // The URL comes from the caller, so the same task handles both adding and removing.
            position = (Integer) args[0];
            String action = (String) args[1];
            userId = (String) args[2];

            InputStream is;
            HttpsURLConnection conn;
            try {

                CookieManager msCookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);


                // The body holds only the panorama's public id; the cookies identify the user.
                String parameters = "publicid=" + userId;

                conn = (HttpsURLConnection) new URL(action).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-length", String.valueOf(parameters.length()));
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                SharedPreferences prefs = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
                HashSet<String> cookies = (HashSet<String>) prefs.getStringSet("dmdcookies", null);
                if (cookies == null) {
                    cookies = new HashSet<String>();
                }
                String cookieString = TextUtils.join(";", cookies);

                conn.setRequestProperty("Cookie", cookieString);
                conn.setDoOutput(true);
                conn.setDoInput(true);

                DataOutputStream output = new DataOutputStream(conn.getOutputStream());
                output.writeBytes(parameters);
                output.close();

                is = conn.getInputStream();

            } catch (UnsupportedEncodingException e1) {
                Log.e("UnsupportedEncoding", e1.getMessage() != null ? e1.getMessage() : "null");
                e1.printStackTrace();
                return null;
            } catch (IllegalStateException e1) {
                Log.e("IllegalStateException", e1.getMessage() != null ? e1.getMessage() : "null");
                e1.printStackTrace();
                return null;
            } catch (IOException e1) {
                Log.e("IOException", e1.getMessage() != null ? e1.getMessage() : "null");
                e1.printStackTrace();
                return null;
            } catch (Exception e1) {
                Log.e("Exception", e1.getMessage() != null ? e1.getMessage() : "null");
                e1.printStackTrace();
                return null;
            }

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();

                return sb.toString();
            } catch (Exception e1) {
                Log.e("StringBuilding", "Error converting result " + (e1.getMessage() != null ? e1.getMessage() : "null"));
                return null;
            } finally {
                // This finally runs after both the return of the body and the return of null, so
                // the connection is always disconnected here.
                try {
                    is.close();
                } catch (IOException e) {
                }
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {

            // State changes only when the JSON has "success" set to true. Any other outcome shows
            // an error toast whose wording depends on the row's unchanged favorite state.
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("success")) {

                        // A "success" of false neither toggles the row nor shows a toast.
                        if (jsonObject.getBoolean("success")) {

                            if (adapter != null) {

                                Panorama pano = adapter.items.get(position);
                                if (pano != null) {


                                    // toggleUserFavorite returns the new state, which decides both
                                    // the toast message and the direction of the counter change.
                                    boolean isFav = pano.toggleUserFavorite();
                                    adapter.items.set(position, pano);

                                    String message;
                                    if (isFav) {
                                        message = pano.getName() + " " + getResources().getString(R.string.has_been_added_to_your_favorites);

                                        // The global favorites count changes only while
                                        // AppSettings.loggedIn is true.
                                        if (AppSettings.loggedIn) {
                                            AppSettings.numFavPanos++;
                                        }
                                    } else {
                                        message = pano.getName() + " " + getResources().getString(R.string.has_been_removed_from_your_favorites);

                                        if (AppSettings.loggedIn) {
                                            AppSettings.numFavPanos--;
                                        }
                                    }

                                    if (getActivity() != null && !getActivity().isFinishing())
                                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                                    // Sets AppSettings.favoritesChanged for any code that checks
                                    // it.
                                    AppSettings.favoritesChanged = true;

                                }
                            }
                        }

                    } else {

                        // No toggle happened, so a row still marked as favorite means the remove
                        // request failed, and otherwise the add request failed.
                        if (adapter.items.get(position) != null) {

                            if (adapter.items.get(position).isUserFavorite()) {
                                Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, adapter.items.get(position).getName()), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, adapter.items.get(position).getName()), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {

                if (adapter.items.get(position) != null) {

                    if (adapter.items.get(position).isUserFavorite()) {
                        Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, adapter.items.get(position).getName()), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, adapter.items.get(position).getName()), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // Rebinding redraws the icon and re-enables the button that buttonListener disabled.
            if (adapter != null)
                adapter.notifyItemChanged(position);
        }
    }


    /**
     * Downloads one page of panoramas from the URL passed as args[0]. On the main thread it
     * replaces or extends items, then resets loading, the spinner and the allowed swipe
     * directions.
     */
    private class FetchPanosTask extends AsyncTask<String, Void, String> {


        /**
         * When true, the list is cleared only once a response has arrived, so the old rows stay
         * visible during the request.
         */
        private boolean clearExisting;

        @Override
        protected void onPreExecute() {
            // Callers already set loading before execute. Setting it here as well covers any
            // caller that does not.
            loading = true;
        }

        public void setClearExisting(boolean clear) {
            clearExisting = clear;
        }

        @Override
        protected String doInBackground(String... args) {

            InputStream is;
            HttpsURLConnection conn = null;
            try {

                CookieManager msCookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

                SharedPreferences prefs = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
                HashSet<String> cookies = (HashSet<String>) prefs.getStringSet("dmdcookies", null);
                if (cookies == null) {
                    cookies = new HashSet<String>();
                }
                String cookieString = TextUtils.join(";", cookies);

                // args[0] is a URL that is already fully formatted, as built in searchRunnable or
                // onRefresh.
                URL url = new URL(args[0]);

                // A plain GET: only the Cookie header is added to the connection.
                try {
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestProperty("Cookie", cookieString);
                } catch (Exception e) {
                    Log.e("AMS", "Error !!!: " + e.getMessage());
                }

                is = conn.getInputStream();

            } catch (UnsupportedEncodingException e1) {
                Log.e("UnsupportedEncoding", e1.getMessage() != null ? e1.getMessage() : "null");
                e1.printStackTrace();
                return null;
            } catch (IllegalStateException e1) {
                Log.e("IllegalStateException", e1.getMessage() != null ? e1.getMessage() : "null");
                e1.printStackTrace();
                return null;
            } catch (IOException e1) {
                Log.e("IOException", e1.getMessage() != null ? e1.getMessage() : "null");
                e1.printStackTrace();
                return null;
            } catch (Exception e1) {
                Log.e("Exception", e1.getMessage() != null ? e1.getMessage() : "null");
                e1.printStackTrace();
                return null;
            }

            try {
                // The same line-by-line ISO-8859-1 read as in the other tasks.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();

                return sb.toString();
            } catch (Exception e1) {
                Log.e("StringBuilding", "Error converting result " + (e1.getMessage() != null ? e1.getMessage() : "null"));
                return null;
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                }
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {

            // hasItems is taken before any clearing. With 20 old rows that are cleared, 10 new
            // ones give notifyItemRangeInserted(0, 10) after the notifyDataSetChanged for the
            // clear.
            boolean hasItems = adapter.items.size() > 0;
            int count = 0;

            if (result == null) {
                Toast.makeText(getActivity(), R.string.could_not_establish_a_connection, Toast.LENGTH_SHORT).show();
            } else {

                // On a null result nothing is cleared, so a failed refresh keeps the old rows.
                if (clearExisting) {
                    adapter.items.clear();
                    adapter.notifyDataSetChanged();
                }

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // maxResults is updated only when the response carries the field; otherwise
                    // the previous value is kept.
                    if (jsonObject.has("max_results")) {
                        adapter.setMaxResults(jsonObject.getInt("max_results"));
                    }

                    // getJSONArray throws if "panos" is missing. The catch shows a toast, and any
                    // rows already added before the exception stay counted.
                    JSONArray data = jsonObject.getJSONArray("panos");

                    // An empty array adds nothing and count stays 0.
                    if (data != null && data.length() > 0) {
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject panoObject = data.getJSONObject(i);
                            adapter.items.add(new Panorama(panoObject));
                            // count sizes the range passed to notifyItemRangeInserted further down.
                            count++;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Could not load panoramas, please try again", Toast.LENGTH_SHORT).show();
                }
            }

            // Reset on every outcome, including failures, so the next swipe can start.
            loading = false;

            // When the list was empty before, a full dataset change is announced instead of an
            // inserted range.
            if (hasItems)
                adapter.notifyItemRangeInserted(adapter.items.size() - count, count);
            else
                adapter.notifyDataSetChanged();

            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(true);

            // Once the items reach the reported total, only a top refresh is offered. With
            // max_results 25 and 30 items that is TOP only. If max_results never arrived, it stays
            // 0 and the bottom swipe is never enabled.
            if (adapter.items.size() >= adapter.getMaxResults()) {
                refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);

            } else
                refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
        }
    }
}
