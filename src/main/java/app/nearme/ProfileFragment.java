/*
 * Shows one user's profile as a RecyclerView whose position 0 is a header (avatar, bio, counts,
 * follow and upvote controls) and whose later positions are that user's panoramas, so list index i
 * sits at adapter position i + 1 and the row handlers and tasks convert between the two.
 * LoadPanosTask fills the shared adapter.panos list page by page and replaces profile on each
 * parsed reply; the loading flag guards pulls and the initial post from starting a second load.
 * The other AsyncTasks each post a form with the cookies stored under "dmdcookies", then update
 * profile, a row or AppSettings in onPostExecute. While resumed, gyroscope readings nudge
 * PartialImageView's shared tilt.
 */
package app.nearme;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import com.welletor.panorama.R;
import com.welletor.panoraman.AccountActivity;
import com.welletor.panoraman.CircularImageView;
import com.welletor.panoraman.CropActivity;
import com.welletor.panoraman.EditInfoActivity;
import com.welletor.panoraman.FavoriteGalleryActivity;
import com.welletor.panoraman.FollowerUsersActivity;
import com.welletor.panoraman.FollowingUsersActivity;
import com.welletor.panoraman.ImageDetailActivity;
import com.welletor.panoraman.MainActivity;
import com.welletor.panoraman.PartialImageView;
import com.welletor.panoraman.UpvoteUsersActivity;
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
import java.net.URLEncoder;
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
 * Fragment for the profile screen; an instance shows either the signed-in user (no username
 * argument) or the user named in its arguments, as decided in onCreate.
 */
public class ProfileFragment extends Fragment {
    /**
     * Builder and dialog for the sign-in prompt shown when a signed-out user taps a row's favorite
     * button; both are built on first use in rowButtonListener and the dialog is reused after
     * that.
     */
    AlertDialog.Builder favoriteSignInBuilder;
    AlertDialog favoriteSignInDialog;
    private SwipyRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ProfileAdapter adapter;
    private UserProfile profile;
    /**
     * Local copies of the profile's upvote and follower totals, refreshed on every header bind and
     * then stepped by one in VoteUserTask and FollowTask, so a success shows the new total without
     * a reload.
     */
    private int upvotersCount = 0, followersCount = 0;
    /**
     * Format templates: browsePanosUrl takes the username and two integers (the current list size
     * and that size plus 10), profileImageUrl takes the public id, the ppe id and an image height.
     * Each add/remove pair is picked from the current state, favorite for panoramas and follow for
     * users.
     */
    private String browsePanosUrl = "https://www.panohost.example/api/browse/user/%s/%d/%d/",
            profileImageUrl = "https://static.panohost.example/php/getimage.php?euid=%s&ppeid=%s&h=%d",
            addFavoriteUrl = "https://www.panohost.example/api/edit/addfav/",
            removeFavoriteUrl = "https://www.panohost.example/api/edit/remfav/",
            addFollowUrl = "https://www.panohost.example/api/edit/addfavuser/",
            removeFollowUrl = "https://www.panohost.example/api/edit/remfavuser/",
            voteUrl = "https://www.panohost.example/api/vote/";
    private SensorManager sensorManager;
    private Sensor gyroscope;
    /**
     * Zero until the first gyroscope event arrives; that event only stores the time and is
     * otherwise ignored, and since nothing resets the field, every later event is applied.
     */
    private long lastSensorTime = 0;
    private SimpleDateFormat dateFormat;
    /**
     * loading is true while a LoadPanosTask is pending and makes pulls do nothing; ownProfile is
     * fixed in onCreate and controls the sign-out menu, the edit buttons and the tappable avatar
     * and bio.
     */
    private boolean loading, ownProfile;
    /**
     * The profile being shown: taken from the fragment arguments, or from AppSettings when no
     * username argument was passed.
     */
    private String username, userId;
    /**
     * Bio editor state, built once by showBioDialog and kept so UpdateBioTask can read the typed
     * text from bioEditText.
     */
    private EditText bioEditText;
    private AlertDialog.Builder bioDialogBuilder;
    private AlertDialog bioDialog;

    public ProfileFragment() {
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.loggedIn) {
                    v.setEnabled(false);
                    v.setAlpha(0.5f);
                    new FollowTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, v);
                }
            }
        };
    }

    /**
     * Converts a timestamp in seconds to milliseconds (60 becomes 60000) and formats it with
     * dateFormat: hours and minutes first, then day, short month name and year. The Calendar's
     * English locale does not reach the formatter, which was built with the default locale.
     */
    private String formatDate(long timestamp) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timestamp * 1000L);

        return dateFormat.format(cal.getTime())
                .toString();
    }

    /**
     * Builds the dialog on the first call and reuses it afterwards; the EditText is capped at 160
     * characters by a LengthFilter. OK dismisses the dialog and starts UpdateBioTask, which reads
     * the field's text before it sends.
     */
    private void showBioDialog() {
        if (bioDialogBuilder == null || bioDialog == null) {
            bioEditText = new EditText(getActivity());
            LinearLayout.LayoutParams editTextLayout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            bioEditText.setLayoutParams(editTextLayout);
            bioEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});

            bioDialogBuilder = new AlertDialog.Builder(getActivity())
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            bioDialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            bioDialog.dismiss();
                            // The task starts after dismiss; its onPreExecute reads bioEditText,
                            // which still holds the typed text.
                            new UpdateBioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    })
                    .setView(bioEditText);

            bioDialog = bioDialogBuilder.create();
        }

        // Title and message are set on every show, after create, on the reused dialog.
        bioDialog.setTitle(R.string.bio);
        bioDialog.setMessage(getString(R.string._160_characters_max));
        bioDialog.show();

        // The saved bio is copied in only when non-empty; otherwise the field keeps whatever it
        // held the last time the dialog was shown. The cursor is moved to the end of the text.
        if (AppSettings.bio != null && !AppSettings.bio.isEmpty()) {
            bioEditText.setText(AppSettings.bio);
            bioEditText.setSelection(bioEditText.getText().length());
        }

        // The keyboard is requested 100 ms after show(), through the field's own message queue,
        // not in the same call.
        bioEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(bioEditText, 0);
            }
        }, 100);
    }

    /**
     * Shares a plain-text link built from the panorama's public id through the system chooser,
     * titled with the share_url_msg string.
     */
    private void sharePanoUrl(String publicId) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("target", "android");

        String url = "http://link.panohost.example/" + publicId;

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(share, getString(R.string.share_url_msg)));
    }

    /**
     * Only the sign-out item is handled: it asks for confirmation and, on yes, runs LogoutTask,
     * while no just closes the dialog. Every item still goes on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.sign_out) {
            AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.sign_out)
                    .setMessage(R.string.are_you_sure)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new LogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .create();
            alert.show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns gyroscope rates into tilt offsets for PartialImageView. values[0] and values[1] are
     * the rotation rates about the device's x and y axes in radians per second, and they are
     * crossed: the y rate moves tiltX and the x rate moves tiltY.
     */
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            //empty
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // The first event after creation is swallowed; lastSensorTime is only tested for zero
            // afterwards, so its one effect is skipping that event.
            if (lastSensorTime == 0) {
                lastSensorTime = System.currentTimeMillis();
                return;
            } else {
                // Each event subtracts the y rate / 175 from tiltX and the x rate / 150 from
                // tiltY; a y rate of 3.5 lowers tiltX by 0.02. The tilt fields are static, so
                // every PartialImageView reads the same values.
                final float xSpeed = sensorEvent.values[0], ySpeed = sensorEvent.values[1];
                PartialImageView.tiltX -= ySpeed / 175;
                PartialImageView.tiltY -= xSpeed / 150;
            }
        }
    };

    /**
     * The listener is registered only between onResume and onPause, so no readings arrive while
     * the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        sensorManager.unregisterListener(sensorListener);
        Log.e("AMS", "Profile::onPause()");
    }

    @Override
    public void onResume() {
        super.onResume();
        // SENSOR_DELAY_FASTEST asks for events as often as the hardware delivers them, and each
        // event adds its own small step to the tilt.
        sensorManager.registerListener(sensorListener, gyroscope, SensorManager.SENSOR_DELAY_FASTEST);
        Log.e("AMS", "Profile::onResume()");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes started from this fragment: 20 from EditInfoActivity, 21 from
        // ImageDetailActivity, 22 from CropActivity and 3321 from the image picker.
        switch (requestCode) {
            case 20:
            case 21:
                // RESULT_FIRST_USER (the panorama was deleted) reloads the list just as RESULT_OK does.
                if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_FIRST_USER) {
                    // Clears the list and rebinds before reloading; with showFooter false the item
                    // count equals the now empty list, so nothing shows until LoadPanosTask turns
                    // showFooter back on. LoadPanosTask then sees an empty list and requests from
                    // offset 0.
                    adapter.panos.clear();
                    adapter.setShowFooter(false);
                    adapter.notifyDataSetChanged();
                    loading = true;
                    refreshLayout.setRefreshing(true);
                    refreshLayout.setEnabled(false);
                    new LoadPanosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            case 22:
                if (resultCode == Activity.RESULT_OK) {
                    // CropActivity reports success through AppSettings.ppeId; copying it into
                    // profile and rebinding position 0 makes the header build a new avatar URL.
                    if (profile != null) {
                        profile.setPpeId(AppSettings.ppeId);
                    }
                    if (adapter != null) {
                        adapter.notifyItemChanged(0);
                    }
                }
                break;
            case 3321:
                if (resultCode == Activity.RESULT_OK) {
                    // The picked content Uri is resolved to a file path; a null path ends the flow
                    // without a message. A resolved path goes to CropActivity, whose result
                    // returns as code 22.
                    Uri selectedImageUri = data.getData();
                    String image_path = AppSettings.resolvePath(getActivity(), selectedImageUri);
                    if (image_path != null) {
                        Intent i = new Intent(getActivity(), CropActivity.class);
                        i.putExtra("image_path", image_path);
                        startActivityForResult(i, 22);
                    }
                }
        }
    }

    /**
     * Reads which user to show and prepares the gyroscope and date format before any view exists;
     * onCreateView and the tasks rely on username, userId and ownProfile set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Required for onCreateOptionsMenu to be called on this fragment.
        setHasOptionsMenu(true);

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on a device without a gyroscope; onResume passes the
        // result on as it is.
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        // Built once here and used by formatDate for every row.
        dateFormat = new SimpleDateFormat("HH:mm dd-MMM-yyyy");

        String currentUsername = null, currentUserId = null;
        if (getArguments() != null) {
            currentUsername = getArguments().getString("current_username");
            currentUserId = getArguments().getString("current_user_id");
        }

        // Only the username decides which profile is shown: a missing username means the signed-in
        // user's own profile, with name and id from AppSettings, while a given username keeps
        // whatever id arrived with it, possibly null.
        userId = currentUserId;
        username = currentUsername;
        // no user selected will display self's profile
        if (username == null) {
            ownProfile = true;
            username = AppSettings.username;
            userId = AppSettings.publicId;
        } else {
            ownProfile = false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so items from elsewhere do not remain; only the own profile
        // gets the menu holding sign-out.
        menu.clear();
        if (ownProfile) {
            inflater.inflate(R.menu.menu_profile2, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the list screen, titles the action bar with the username and wires the adapter and
     * refresh listener; the host must be an AppCompatActivity with a support action bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.profile_fragment, container, false);

        refreshLayout = (SwipyRefreshLayout) v.findViewById(R.id.swipeRefreshLayoutProfileFragment);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerViewProfileFragment);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(username);

        // A fresh adapter with an empty list is made on each onCreateView; the screen width sets
        // every row's image size.
        adapter = new ProfileAdapter(getContext());

        adapter.setScreenWidth(getActivity().getResources().getDisplayMetrics().widthPixels);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // A top pull clears the list and requests from offset 0; a bottom pull keeps the list and
        // requests the block after it. A top pull also sets the direction back to BOTH, reopening
        // bottom pulls after LoadPanosTask limited them to TOP at the end of the results.
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
                    Log.e("rmh", "directionnnn^^^^^: " + direction.toString());
                }

                // A pull while a load is pending does nothing; the flag is cleared only in
                // LoadPanosTask.onPostExecute.
                if (loading)
                    return;

                loading = true;
                refreshLayout.setEnabled(false);

                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    adapter.panos.clear();
                    adapter.setShowFooter(false);
                    adapter.notifyDataSetChanged();
                }
                new LoadPanosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // The first load starts 300 ms after the view is created, and only if no load has begun in
        // the meantime, for example one started from onActivityResult.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!loading) {
                    loading = true;
                    refreshLayout.setRefreshing(true);
                    refreshLayout.setEnabled(false);
                    new LoadPanosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }, 300);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.e("AMS", "Profile::onDestroy()");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.e("AMS", "Profile::onDestroyView()");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.e("AMS", "Profile::onDetach()");
    }

    /**
     * Views of the header row at adapter position 0; onBindViewHolder fills them from profile, and
     * FollowTask and VoteUserTask update them in place.
     */
    private class ProfileHeaderHolder extends RecyclerView.ViewHolder {
        CircularImageView avatar;
        TextView bioText, followButton, followingText, followersText, upvotersText,
                panoramasText, favoritesText;
        ImageButton upvoteButton;

        public ProfileHeaderHolder(View itemView) {
            super(itemView);
            avatar = (CircularImageView) itemView.findViewById(R.id.circularImageViewProfileImage);
            bioText = (TextView) itemView.findViewById(R.id.textViewProfileBio);
            followButton = (TextView) itemView.findViewById(R.id.textViewFollowUn);
            followingText = (TextView) itemView.findViewById(R.id.textViewProfileFollowing);
            followersText = (TextView) itemView.findViewById(R.id.textViewProfileFollowers);
            upvotersText = (TextView) itemView.findViewById(R.id.textViewProfileUpvoters);
            panoramasText = (TextView) itemView.findViewById(R.id.textViewProfilePublicPanos);
            favoritesText = (TextView) itemView.findViewById(R.id.textViewProfileFavoritedPanos);
            upvoteButton = (ImageButton) itemView.findViewById(R.id.imageButtProfUpvoteUser);
        }
    }

    /**
     * Adapter over panos with the header at position 0, so list index i is shown at position i +
     * 1. The fragment and its tasks add to, clear and read panos directly.
     */
    private class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<Panorama> panos;
        private LayoutInflater inflater;
        private int screenWidth;
        /**
         * Total number of panoramas the server reports for this user; LoadPanosTask compares the
         * list size with it to stop bottom pulls.
         */
        private int maxResults;
        /**
         * When true, one extra item is counted, and that slot is what the header at position 0
         * fills; it starts false and LoadPanosTask sets it after a load into an empty list.
         */
        private boolean showFooter = false;

        public ProfileAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            panos = new ArrayList<Panorama>();
        }

        public int getMaxResults() {
            return maxResults;
        }

        public void setShowFooter(boolean showFooter) {
            this.showFooter = showFooter;
        }

        public void setScreenWidth(int screenWidth) {
            this.screenWidth = screenWidth;
        }

        public void setMaxResults(int maxResults) {
            this.maxResults = maxResults;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 1 gets the header layout; every other position gets a panorama row sized to the
            // screen width.
            if (viewType == 1) {
                View v = inflater.inflate(R.layout.profile_fragment_row1, parent, false);
                ProfileHeaderHolder holder = new ProfileHeaderHolder(v);
                return holder;
            }

            View v = inflater.inflate(R.layout.profile_fragment_row, parent, false);
            PanoRowHolder holder = new PanoRowHolder(v);
            holder.setPanoSize(screenWidth);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            int type = getItemViewType(position);
            // Icon for a current vote of 1; R.drawable.up is used otherwise.
            int upvoteOkIcon = R.drawable.upok;

            if (type == 1) {
                final ProfileHeaderHolder header = (ProfileHeaderHolder) holder;

                // A null or empty ppe id shows the bundled picture; otherwise Picasso loads a
                // 256-pixel version, with a placeholder until it arrives.
                if (profile != null && profile.getPpeId() != null && !profile.getPpeId().isEmpty()) {
                    String url = String.format(profileImageUrl, profile.getPublicId(), profile.getPpeId(), 256);
                    Picasso.with(getActivity()).load(url).placeholder(R.drawable.profile_big).into(header.avatar);
                } else {
                    header.avatar.setImageResource(R.drawable.profile);
                }

                // The own profile with no bio shows a prompt, another user with no bio shows
                // nothing. The tap listeners are set or cleared on every bind because a reused
                // header keeps the listeners of its earlier bind.
                if (profile != null && profile.getBio() != null && !profile.getBio().isEmpty()) {
                    header.bioText.setText(profile.getBio());
                } else if (ownProfile) {
                    header.bioText.setText("Tap to set Bio");
                } else {
                    header.bioText.setText("");
                }

                if (ownProfile) {
                    header.avatar.setOnClickListener(avatarClickListener);
                    header.bioText.setOnClickListener(bioClickListener);
                } else {
                    header.avatar.setOnClickListener(null);
                    header.bioText.setOnClickListener(null);
                }

                // Upvote button: shown with a click handler when signed in and viewing someone
                // else, and also when signed out; when signed in and viewing oneself it is left as
                // the layout has it. A click dims and disables it until VoteUserTask finishes, and
                // passes true so the vote goes out as a user vote.
                if (profile != null) {
                    if (AppSettings.loggedIn) {
                        if (!AppSettings.publicId.equals(profile.getPublicId())) {
                            header.upvoteButton.setImageResource(profile.getCurrentVote() == 1 ? upvoteOkIcon : R.drawable.up);
                            header.upvoteButton.setVisibility(View.VISIBLE);
                            header.upvoteButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    v.setEnabled(false);
                                    v.setAlpha(0.5f);
                                    new VoteUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true, header);
                                }
                            });
                        }
                    } else {
                        header.upvoteButton.setImageResource(profile.getCurrentVote() == 1 ? upvoteOkIcon : R.drawable.up);
                        header.upvoteButton.setVisibility(View.VISIBLE);
                        header.upvoteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.setEnabled(false);
                                v.setAlpha(0.5f);
                                new VoteUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true, header);
                            }
                        });
                    }

                    // The follow control appears only for a signed-in user viewing someone else,
                    // labelled from profile.isFavorite(). The ClickableSpan has an empty handler
                    // and only gives the label link styling; taps are handled by the view's click
                    // listener.
                    if (AppSettings.loggedIn && !AppSettings.publicId.equals(profile.getPublicId())) {
                        header.followButton.setVisibility(View.VISIBLE);

                        String txt = profile.isFavorite() ? "Unfollow" : "Follow";
                        SpannableString ss = new SpannableString(txt);
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                            }
                        };
                        ss.setSpan(clickableSpan, 0, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        header.followButton.setText(ss);

                        header.followButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Login is checked again at tap time, since LogoutTask can clear
                                // AppSettings.loggedIn after binding; the signed-out branch shows
                                // a sign-in prompt whose sign-in button opens AccountActivity with
                                // code 26.
                                if (AppSettings.loggedIn) {
                                    v.setEnabled(false);
                                    v.setAlpha(0.5f);
                                    new FollowTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, header);
                                } else {
                                    if (bioDialogBuilder == null || favoriteSignInDialog == null) {
                                        bioDialogBuilder = new AlertDialog.Builder(getActivity())
                                                .setMessage(R.string.you_must_sign_in_to_add_a_panorama_to_your_favorites)
                                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        favoriteSignInDialog.dismiss();
                                                    }
                                                }).setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent intent = new Intent(getActivity(), AccountActivity.class);
                                                        intent.putExtra("started_for_result", true);
                                                        startActivityForResult(intent, 26);
                                                        favoriteSignInDialog.dismiss();
                                                    }
                                                });
                                        favoriteSignInDialog = bioDialogBuilder.create();
                                    }
                                    favoriteSignInDialog.show();
                                    v.setAlpha(1f);
                                }
                            }
                        });
                    }

                    // A count above zero gets link styling and opens the matching list screen for
                    // this username; a zero count is plain text with no listener. The same pattern
                    // follows for followers, upvoters and favorite panoramas.
                    if (profile.getFavUserCount() > 0) {
                        String txt = profile.getFavUserCount() + "\nFollowing";
                        SpannableString ss = new SpannableString(txt);
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                            }
                        };
                        ss.setSpan(clickableSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        header.followingText.setText(ss);
                        header.followingText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), FollowingUsersActivity.class);
                                intent.putExtra("username", username);
                                startActivity(intent);
                            }
                        });
                    } else {
                        header.followingText.setOnClickListener(null);
                        header.followingText.setText(profile.getFavUserCount() + "\nFollowing");
                    }
                }

                if (profile != null) {
                    // The bound totals are copied into followersCount and upvotersCount, so
                    // FollowTask and VoteUserTask step from the values shown now.
                    followersCount = profile.getFanCount();
                    if (profile.getFanCount() > 0) {
                        String txt = profile.getFanCount() + "\nFollowers";
                        SpannableString ss = new SpannableString(txt);
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                            }
                        };
                        ss.setSpan(clickableSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        header.followersText.setText(ss);
                        header.followersText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), FollowerUsersActivity.class);
                                intent.putExtra("username", username);
                                startActivity(intent);
                            }
                        });
                    } else {
                        header.followersText.setText(profile.getFanCount() + "\nFollowers");
                        header.followersText.setOnClickListener(null);
                    }
                }

                if (profile != null) {
                    upvotersCount = profile.getSumVotes();
                    if (profile.getSumVotes() > 0) {
                        String txt = profile.getSumVotes() + "\nUpvoters";
                        SpannableString ss = new SpannableString(txt);
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                            }
                        };
                        ss.setSpan(clickableSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        header.upvotersText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), UpvoteUsersActivity.class);
                                intent.putExtra("username", username);
                                // The upvoters screen also gets userId, which is null when the
                                // fragment arguments carried a username without an id.
                                intent.putExtra("user_public_id", userId);
                                startActivity(intent);
                            }
                        });
                        header.upvotersText.setText(ss);
                    } else {
                        header.upvotersText.setText(profile.getSumVotes() + "\nUpvoters");
                        header.upvotersText.setOnClickListener(null);
                    }
                }

                // The panorama count shows 0 until a profile arrives, and it has no tap handler.
                int pubPanoCount = 0;
                if (profile != null) {
                    pubPanoCount = profile.getPubPanoCount();
                }

                header.panoramasText.setText(pubPanoCount + "\n" + getString(R.string.panoramas));

                if (profile != null) {
                    if (profile.getFavPanoCount() > 0) {
                        // The count goes in as a format argument of the string resource instead of
                        // being joined by hand.
                        String txt = getString(R.string._nfavorite_panoramas, profile.getFavPanoCount());
                        SpannableString ss = new SpannableString(txt);
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                            }
                        };
                        ss.setSpan(clickableSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        header.favoritesText.setText(ss);
                        header.favoritesText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), FavoriteGalleryActivity.class);
                                intent.putExtra("username", username);
                                startActivity(intent);
                            }
                        });
                    } else {
                        header.favoritesText.setText(getString(R.string._nfavorite_panoramas, profile.getFavPanoCount()));
                        header.favoritesText.setOnClickListener(null);
                    }
                }
            } else {
                PanoRowHolder h = (PanoRowHolder) holder;
                // Row positions start at 1 because the header takes 0, so position 1 shows
                // panos[0].
                Panorama pano = panos.get(position - 1);

                h.dateText.setText(formatDate(pano.getCreationTime()));
                h.nameText.setText(pano.getName());

                // Requests an image scaled to the screen width and width / 2.5 tall, the size
                // setPanoSize gives the frame: at 1080 pixels wide that is 1080 by 432.
                String imageUrl = pano.getScaledImageUrl(screenWidth, (int) Math.round(screenWidth / 2.5));
                Picasso.with(getActivity()).load(imageUrl).into(h.panoImage);

                // Enabled state and alpha are reset on each bind; the vote and favorite tasks dim
                // and disable a button while they run and then call notifyItemChanged, and this
                // reset is what restores it.
                h.upvoteButton.setEnabled(true);
                h.upvoteButton.setAlpha(1f);
                h.upvoteButton.setImageResource(pano.getCurrentVote() == 1 ? upvoteOkIcon : R.drawable.up);

                h.favoriteButton.setEnabled(true);
                h.favoriteButton.setAlpha(1f);
                // The favorite icon follows the row's isUserFavorite flag, which FavoritePanoTask
                // flips on success.
                h.favoriteButton.setImageResource(pano.isUserFavorite() ? R.drawable.favok : R.drawable.fav);

                h.panoImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        panoClickListener.onPanoClick(v, position);
                    }
                });

                // Each button carries its adapter position as a tag; buttonTouchListener hands it
                // to rowButtonListener, which subtracts 1 to index panos. The tag is set on every
                // bind so a reused row never keeps an old position.
                h.upvoteButton.setOnTouchListener(buttonTouchListener);
                h.upvoteButton.setTag(new Integer(position));

                h.favoriteButton.setOnTouchListener(buttonTouchListener);
                h.favoriteButton.setTag(new Integer(position));

                h.shareButton.setOnTouchListener(buttonTouchListener);
                h.shareButton.setTag(new Integer(position));

                // The edit button appears only on the own profile; elsewhere it is hidden and its
                // listener and tag are cleared, so a reused row cannot start an edit.
                if (ownProfile) {
                    h.editButton.setVisibility(View.VISIBLE);
                    h.editButton.setOnTouchListener(buttonTouchListener);
                    h.editButton.setTag(new Integer(position));
                } else {
                    h.editButton.setVisibility(View.GONE);
                    h.editButton.setOnTouchListener(null);
                    h.editButton.setTag(null);
                }
            }
        }

        /**
         * Position 0 is the header, type 1; all other positions are rows, type 0.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return 1;
            return 0;
        }

        /**
         * The count is panos.size(), plus one when showFooter is true; that extra slot makes room
         * for the header. With 10 panoramas and showFooter true the count is 11: the header plus
         * positions 1 to 10.
         */
        @Override
        public int getItemCount() {
            int count = panos.size();
            if (showFooter)
                count++;
            return count;
        }

    }

    /**
     * Views of one panorama row: the image frame, date and name text, and the upvote, favorite,
     * share and edit buttons.
     */
    private class PanoRowHolder extends RecyclerView.ViewHolder {
        FrameLayout frame;
        PartialImageView panoImage;
        RelativeLayout rootLayout;
        LinearLayout buttonsLayout;
        ImageButton upvoteButton, favoriteButton, shareButton, editButton;
        TextView dateText, nameText;

        public PanoRowHolder(View itemView) {
            super(itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.relativeLayoutRootProfileFragmentRow);
            frame = (FrameLayout) itemView.findViewById(R.id.frameLayoutPanoProfileFragmentRow);
            panoImage = (PartialImageView) frame.findViewById(R.id.partialImageViewPanoProfileFragmentRow);
            buttonsLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutButtonsProfileFragmentRow);
            dateText = (TextView) itemView.findViewById(R.id.textViewDateProfileFragmentRow);
            nameText = (TextView) itemView.findViewById(R.id.textViewNameProfileFragmentRow);
            upvoteButton = (ImageButton) itemView.findViewById(R.id.imageButtonUpvoteProfileFragmentRow);
            favoriteButton = (ImageButton) itemView.findViewById(R.id.imageButtonFavoriteProfileFragmentRow);
            shareButton = (ImageButton) itemView.findViewById(R.id.imageButtonShareProfileFragmentRow);
            editButton = (ImageButton) itemView.findViewById(R.id.imageButtonEditProfileFragmentRow);
        }

        /**
         * Sets the frame to the given width and width / 2.5 tall, rounded: 1080 gives 432 and 720
         * gives 288. The cast requires the frame to sit inside a RelativeLayout in the row layout.
         */
        public void setPanoSize(int width) {
            int height = (int) Math.round(width / 2.5);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frame.getLayoutParams();
            params.width = width;
            params.height = height;
            frame.setLayoutParams(params);
        }
    }

    /**
     * Fetches the next block of the user's panoramas along with the profile data, and appends the
     * rows to panos. doInBackground returns the raw body, or null on any failure, and
     * onPostExecute parses it on the UI thread.
     */
    private class LoadPanosTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {
            String result = null;

            Log.e("rmh", "rmh2");

            InputStream is = null;
            HttpsURLConnection urlConnection = null;

            // Both numbers come from the current list size: with 20 loaded the request asks for 20
            // and 30, and after a top pull has cleared the list, 0 and 10. Locale.US keeps the
            // digits ASCII.
            String urlString = String
                    .format(Locale.US, browsePanosUrl, username, adapter.panos.size(), adapter.panos.size() + 10);

            try {
                CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

                // Cookies saved under "dmdcookies" are joined with ";" into one Cookie header; a
                // missing set is replaced by an empty one, giving an empty header value.
                String cookies = null;
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
                HashSet<String> stringSet = (HashSet<String>) sharedPreferences.getStringSet("dmdcookies", null);
                if (stringSet == null) {
                    stringSet = new HashSet<String>();
                }
                cookies = TextUtils.join(";", stringSet);

                URL url = new URL(urlString);
                try {
                    // A failure to open the connection is logged and returns null at once, which
                    // onPostExecute treats as a failed refresh.
                    urlConnection = (HttpsURLConnection) url.openConnection() ;
                    urlConnection.setRequestProperty("Cookie", cookies);
                } catch (Exception e) {
                    Log.e("AMS", "Error !!!: "+e.getMessage());
                    return null;
                }

                is = urlConnection.getInputStream();

            } catch (UnsupportedEncodingException e) {
                Log.e("UnsupportedEncoding", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (IllegalStateException e) {
                Log.e("IllegalStateException", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                Log.e("IOException", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                Log.e("Exception", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            }

            // convert response to string
            try {
                // The body is read as ISO-8859-1 line by line, each line followed by a newline;
                // the 8 passed to the reader is its buffer size. The finally block closes the
                // stream and disconnects whether or not reading succeeded.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                result = sb.toString();
            } catch (Exception e) {
                Log.e("StringBuilding", "Error converting result " + ((e.getMessage() != null) ? e.getMessage() : "null"));
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                }
                urlConnection.disconnect();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("rmh", "rmh1");

            // A null result covers network errors and unreadable replies alike. loading is
            // cleared and the refresh layout restored, so a later pull can try again.
            if (result == null) {
                if (getActivity() != null && !getActivity().isFinishing())
                    Toast.makeText(getActivity(), "Could not refresh, check your internet connection", Toast.LENGTH_SHORT).show();
                loading = false;
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(true);

                return;
            }

            // Whether the list held items before this reply decides between a ranged insert and a
            // full rebind below; oldSize marks where the new rows begin.
            boolean hasItemLoaded = adapter.panos.size() > 0;
            int oldSize = adapter.panos.size();

            try {
                JSONObject json = new JSONObject(result);
                // max_results and panos are required: if either is missing, the JSONException is
                // logged and nothing is added, but the flags and layout below are still reset.
                int max = json.getInt("max_results");
                JSONArray panos = json.getJSONArray("panos");

                // profile is replaced by every parsed reply and set to null when the reply has no
                // user object, which leaves the header showing its defaults.
                if (json.has("user")) {
                    profile = new UserProfile(json.getJSONObject("user"));
                } else {
                    profile = null;
                }

                // Rows are added only when the array has items or the server reports a non-zero
                // total; maxResults is updated only in that case.
                if (panos != null && (panos.length() > 0 || max > 0)) {
                    adapter.setMaxResults(max);
                    for (int i = 0; i < panos.length(); i++) {
                        JSONObject obj = panos.getJSONObject(i);
                        // Reading publicid first means an entry without it throws before it is
                        // added, ending the loop; rows added before it stay in the list.
                        obj.getString("publicid");
                        Panorama pano = new Panorama(obj);
                        adapter.panos.add(pano);
                    }
                }
            } catch (Exception e) {
                Log.e("", "LoadPanosAsyncTask:" + e.getMessage());
                e.printStackTrace();
            }

            loading = false;

            // New rows are announced as inserted at oldSize + 1, after the header: with 10 rows
            // held and 10 more parsed, positions 11 to 20. A list that was empty before the reply
            // instead gets showFooter turned on and a full rebind, which also brings in the
            // header.
            if (hasItemLoaded) { // has old items too
                adapter.notifyItemRangeInserted(oldSize + 1, adapter.panos.size() - oldSize);
            } else {
                adapter.setShowFooter(true);
                adapter.notifyDataSetChanged();
            }

            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(true);

            Log.e("rmh", "max before^^^^^: " + adapter.panos.size() + ", " + adapter.getMaxResults());

            // Once every reported panorama is loaded, bottom pulls are turned off until a top pull
            // sets BOTH again. If nothing has set maxResults yet it is 0, so any size passes: a
            // first reply that fails to parse also limits pulls to TOP.
            if (adapter.panos.size() >= adapter.getMaxResults()) {
                Log.e("rmh", "max^^^^^: ");

                // disable bottom refresh if maximum results is reached
                refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
            }

            // The options menu is rebuilt after each load.
            if (getActivity() != null)
                getActivity().invalidateOptionsMenu();
        }

        /**
         * Runs on the calling thread before doInBackground and marks a load as pending.
         */
        @Override
        protected void onPreExecute() {
            Log.e("rmh", "rmh0");
            refreshLayout.setEnabled(true);
            loading = true;
        }
    }

    /**
     * Opens the detail screen for the tapped row with code 21; position - 1 turns the adapter
     * position into a list index, and editing is allowed only on the own profile.
     */
    private PanoClickListener panoClickListener = new PanoClickListener() {
        @Override
        public void onPanoClick(View view, int position) {
            Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
            intent.putExtra("is_local", false);
            intent.putExtra("allow_edit", ownProfile);
            intent.putExtra("panorama_item", (Serializable) adapter.panos.get(position - 1));
            intent.putExtra("show_user_picture", false);
            startActivityForResult(intent, 21);
        }
    };

    private View.OnClickListener bioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showBioDialog();
        }
    };

    /**
     * Lets the owner pick a local image; the result returns with code 3321 and goes on to
     * cropping.
     */
    private View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.import_select)), 3321);
        }
    };

    /**
     * Gives row buttons press feedback: dimmed on ACTION_DOWN, restored on ACTION_UP or
     * ACTION_CANCEL. The action is dispatched on ACTION_UP with the view's id and its position
     * tag. Returning true consumes these events, so the buttons' own click handling never runs.
     */
    private View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.5f);
                    return true;
                case MotionEvent.ACTION_UP:
                    v.setAlpha(1f);
                    rowButtonListener.onRowButtonClick(v, v.getId(), (Integer) v.getTag());
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1f);
                    return true;
            }
            return false;
        }
    };

    /**
     * Routes a row button by view id; tag is the adapter position, so tag - 1 indexes panos.
     */
    private RowButtonListener rowButtonListener = new RowButtonListener() {
        @Override
        public void onRowButtonClick(View view, int id, int tag) {
            switch (id) {
                case R.id.imageButtonUpvoteProfileFragmentRow:
                    view.setEnabled(false);
                    view.setAlpha(0.5f);
                    // The vote toggles: a current vote of 1 sends 0, anything else sends 1, and
                    // false marks it a panorama vote. The button stays dimmed and disabled until
                    // the task rebinds the row.
                    new VotePanoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tag - 1, adapter.panos.get(tag - 1).getPublicId(), false,
                            adapter.panos.get(tag - 1).getCurrentVote() == 1 ? 0 : 1);
                    break;
                case R.id.imageButtonFavoriteProfileFragmentRow:
                    // Signed in, the URL is chosen from the current favorite state so the request
                    // flips it. Signed out, a sign-in prompt built on first use is shown, its
                    // sign-in button opening AccountActivity with code 26, and the button's alpha
                    // is restored since no task will rebind the row.
                    if (AppSettings.loggedIn) {
                        view.setEnabled(false);
                        view.setAlpha(0.5f);
                        new FavoritePanoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tag - 1, adapter.panos.get(tag - 1)
                                .isUserFavorite() ? removeFavoriteUrl : addFavoriteUrl, adapter.panos.get(tag - 1).getPublicId());
                    } else {
                        if (favoriteSignInBuilder == null || favoriteSignInDialog == null) {
                            favoriteSignInBuilder = new AlertDialog.Builder(getActivity())
                                    .setMessage(R.string.you_must_sign_in_to_add_a_panorama_to_your_favorites)
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            favoriteSignInDialog.dismiss();
                                        }
                                    }).setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(getActivity(), AccountActivity.class);
                                            intent.putExtra("started_for_result", true);
                                            startActivityForResult(intent, 26);
                                            favoriteSignInDialog.dismiss();
                                        }
                                    });
                            favoriteSignInDialog = favoriteSignInBuilder.create();
                        }
                        favoriteSignInDialog.show();
                        view.setAlpha(1f);
                    }
                    break;
                case R.id.imageButtonShareProfileFragmentRow:
                    sharePanoUrl(adapter.panos.get(tag - 1).getPublicId());
                    break;
                // Edits open with code 20; a RESULT_OK or RESULT_FIRST_USER reply reloads the
                // whole list.
                case R.id.imageButtonEditProfileFragmentRow:
                    Intent intent = new Intent(getActivity(), EditInfoActivity.class);
                    intent.putExtra("is_local", false);
                    intent.putExtra("panorama_item", (Serializable) adapter.panos.get(tag - 1));
                    startActivityForResult(intent, 20);
                    break;
            }
        }
    };

    /**
     * Callback for a tap on a row's image, given the adapter position.
     */
    private interface PanoClickListener {
        void onPanoClick(View view, int position);
    }

    /**
     * Callback for a row button, given the view id and the adapter position from its tag.
     */
    private interface RowButtonListener {
        void onRowButtonClick(View view, int id, int tag);
    }

    /**
     * Follows or unfollows the shown user, depending on profile.isFavorite() when the task runs,
     * and updates the header in place on success.
     */
    private class FollowTask extends AsyncTask<Object, Void, String> {
        ProfileHeaderHolder header;

        @Override
        protected String doInBackground(Object... params) {
            String result = null;
            header = (ProfileHeaderHolder) params[0];
            // profile is read on the background thread and must be non-null, which holds when the
            // follow control was bound from a profile.
            String userpublicId = profile.getPublicId();
            // The endpoint comes from the current follow state, so the same task follows when not
            // following and unfollows when following.
            String url = profile.isFavorite() ? removeFollowUrl : addFollowUrl;

            InputStream is = null;
            HttpsURLConnection urlConnection = null;

            try {
                CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
                // The form body holds only the user's public id; Content-length uses its character
                // count, which matches the bytes sent because writeBytes writes one byte per
                // character.
                String urlString = "publicid=" + userpublicId;

                URL likeUrl = new URL(url);
                urlConnection = (HttpsURLConnection) likeUrl.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-length", String.valueOf(urlString.length()));
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                String cookies = null;
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
                HashSet<String> stringSet = (HashSet<String>) sharedPreferences.getStringSet("dmdcookies", null);
                if (stringSet == null) {
                    stringSet = new HashSet<String>();
                }
                cookies = TextUtils.join(";", stringSet);
                urlConnection.setRequestProperty("Cookie", cookies);

                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                DataOutputStream output = new DataOutputStream(
                        urlConnection.getOutputStream());
                output.writeBytes(urlString);
                output.close();
                is = urlConnection.getInputStream();

            } catch (UnsupportedEncodingException e) {
                Log.e("UnsupportedEncoding", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (IllegalStateException e) {
                Log.e("IllegalStateException", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                Log.e("IOException", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                Log.e("Exception", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            }

            // convert response to string
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                result = sb.toString();
            } catch (Exception e) {
                Log.e("StringBuilding", "Error converting result " + ((e.getMessage() != null) ? e.getMessage() : "null"));
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                }
                urlConnection.disconnect();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result shows no message; only the button is restored below.
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    // Only a reply with success true changes anything; a missing key or false
                    // leaves label and count as they were, without a message.
                    if (json.has("success")) {
                        if (json.getBoolean("success")) {
                            if (profile != null) {
                                // The follow state is flipped locally instead of reloaded, and
                                // followersCount moves by one: with 5 followers, a follow shows 6
                                // and an unfollow 4.
                                boolean newFavorite = !profile.isFavorite();
                                profile.setFavorite(newFavorite);

                                String txt = newFavorite ? "Unfollow" : "Follow";
                                SpannableString ss = new SpannableString(txt);
                                ClickableSpan clickableSpan = new ClickableSpan() {
                                    @Override
                                    public void onClick(View widget) {
                                    }
                                };
                                ss.setSpan(clickableSpan, 0, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                header.followButton.setText(ss);

                                if (newFavorite) {
                                    followersCount++;
                                } else {
                                    followersCount--;
                                }

                                // Above zero the text keeps link styling; at zero it becomes plain
                                // text and its listener is cleared, as in the header bind.
                                if (followersCount > 0) {
                                    txt = followersCount + "\nFollowers";
                                    ss = new SpannableString(txt);
                                    clickableSpan = new ClickableSpan() {
                                        @Override
                                        public void onClick(View widget) {
                                        }
                                    };
                                    ss.setSpan(clickableSpan, 0, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    header.followersText.setText(ss);
                                } else {
                                    header.followersText.setText(followersCount + "\nFollowers");
                                    header.followersText.setOnClickListener(null);
                                }

                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The follow button is re-enabled on every outcome.
            header.followButton.setAlpha(1f);
            header.followButton.setEnabled(true);
        }

        @Override
        protected void onPreExecute() {

        }

    }

    /**
     * Adds a panorama to the user's favorites or removes it; params are the list index, the add or
     * remove URL and the panorama's public id.
     */
    private class FavoritePanoTask extends AsyncTask<Object, Void, String> {
        int position;
        String publicId;

        @Override
        protected String doInBackground(Object... params) {
            String result = null;
            // position is a list index, already reduced by 1 from the row's adapter position.
            position = (Integer) params[0];
            String url = (String) params[1];
            publicId = (String) params[2];

            InputStream is = null;
            HttpsURLConnection urlConnection = null;

            try {
                CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
                String urlString = "publicid=" + publicId;

                URL likeUrl = new URL(url);
                urlConnection = (HttpsURLConnection) likeUrl.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-length", String.valueOf(urlString.length()));
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                String cookies = null;
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
                HashSet<String> stringSet = (HashSet<String>) sharedPreferences.getStringSet("dmdcookies", null);
                if (stringSet == null) {
                    stringSet = new HashSet<String>();
                }
                cookies = TextUtils.join(";", stringSet);
                urlConnection.setRequestProperty("Cookie", cookies);

                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                DataOutputStream output = new DataOutputStream(
                        urlConnection.getOutputStream());
                output.writeBytes(urlString);
                output.close();
                is = urlConnection.getInputStream();

            } catch (UnsupportedEncodingException e) {
                Log.e("UnsupportedEncoding", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (IllegalStateException e) {
                Log.e("IllegalStateException", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                Log.e("IOException", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                Log.e("Exception", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            }

            // convert response to string
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                result = sb.toString();
            } catch (Exception e) {
                Log.e("StringBuilding", "Error converting result " + ((e.getMessage() != null) ? e.getMessage() : "null"));
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                }
                urlConnection.disconnect();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.has("success")) {
                        if (json.getBoolean("success")) {
                            // On success the row's favorite flag is flipped; a true return from
                            // toggleUserFavorite gives the added message. On the own profile the
                            // favorite totals in AppSettings and profile move by one, and position
                            // 0 is rebound so the header count follows.
                            if (adapter != null) {
                                Panorama pano = adapter.panos.get(position);
                                String msg = "";

                                if (pano != null) {
                                    if (pano.toggleUserFavorite()) {
                                        msg = pano.getName() + " " + getResources().getString(R.string.has_been_added_to_your_favorites);

                                        if (ownProfile) {
                                            AppSettings.numFavPanos++;

                                            if (profile != null) {
                                                profile.setFavPanoCount(profile.getFavPanoCount() + 1);
                                            }
                                        }
                                    } else {
                                        msg = pano.getName() + " " + getResources().getString(R.string.has_been_removed_from_your_favorites);

                                        if (ownProfile) {
                                            AppSettings.numFavPanos--;

                                            if (profile != null) {
                                                profile.setFavPanoCount(profile.getFavPanoCount() - 1);
                                            }
                                        }
                                    }

                                    if (getActivity() != null && !getActivity().isFinishing())
                                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

                                    // Sets the shared favoritesChanged flag in AppSettings after
                                    // each successful change.
                                    AppSettings.favoritesChanged = true;
                                }

                                // position + 1 is the row's adapter position, since the header
                                // holds 0.
                                adapter.notifyItemChanged(position + 1);
                                adapter.notifyItemChanged(0);
                            }
                        }
                    } else {
                        // A reply without a success key gets an error toast; since the flag has
                        // not been flipped, isUserFavorite() true means a removal failed and false
                        // means an add failed. A reply with success false shows nothing.
                        if (adapter.panos.get(position) != null) {
                            if (((Panorama) adapter.panos.get(position)).isUserFavorite()) {
                                Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, adapter.panos.get(position).getName()),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, adapter.panos.get(position).getName()),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A null result, from any network or read failure, gets the same add or remove
                // error toast.
                if (adapter.panos.get(position) != null) {
                    if (((Panorama) adapter.panos.get(position)).isUserFavorite()) {
                        Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, adapter.panos.get(position).getName()),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, adapter.panos.get(position).getName()),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // Rebinding restores the favorite button whatever the outcome.
            adapter.notifyItemChanged(position + 1);
        }

        @Override
        protected void onPreExecute() {

        }

    }

    /**
     * Sends a vote on a panorama or a profile; params are the list index, the public id, whether
     * the target is a profile, and the value to send, 1 or 0.
     */
    private class VotePanoTask extends AsyncTask<Object, Void, String> {
        Integer position;
        String publicId;
        Boolean onProfile;
        Integer voteValue;

        @Override
        protected String doInBackground(Object... params) {
            String result = null;
            position = (Integer) params[0];
            publicId = (String) params[1];
            onProfile = (Boolean) params[2];
            voteValue = (Integer) params[3];

            InputStream is = null;
            HttpsURLConnection urlConnection = null;

            try {
                CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
                // The body marks the target as u for a profile and p for a panorama, followed by
                // the vote value; the endpoint is the same address as voteUrl.
                String urlString = "publicid=" + publicId + "&on=" + (onProfile ? "u"
                        : "p") + "&value=" + voteValue.toString();

                URL likeUrl = new URL("https://www.panohost.example/api/vote/");
                urlConnection = (HttpsURLConnection) likeUrl.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-length", String.valueOf(urlString.length()));
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                String cookies = null;
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
                HashSet<String> stringSet = (HashSet<String>) sharedPreferences.getStringSet("dmdcookies", null);
                if (stringSet == null) {
                    stringSet = new HashSet<String>();
                }
                cookies = TextUtils.join(";", stringSet);
                urlConnection.setRequestProperty("Cookie", cookies);

                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                DataOutputStream output = new DataOutputStream(
                        urlConnection.getOutputStream());
                output.writeBytes(urlString);
                output.close();
                is = urlConnection.getInputStream();

            } catch (UnsupportedEncodingException e) {
                Log.e("UnsupportedEncoding", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (IllegalStateException e) {
                Log.e("IllegalStateException", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                Log.e("IOException", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                Log.e("Exception", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            }

            // convert response to string
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                result = sb.toString();
            } catch (Exception e) {
                Log.e("StringBuilding", "Error converting result " + ((e.getMessage() != null) ? e.getMessage() : "null"));
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                }
                urlConnection.disconnect();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.has("success")) {
                        if (json.getBoolean("success")) {
                            // A profile vote only updates profile's current vote. A panorama vote
                            // also moves its total by one: a panorama with 7 votes shows 8 after a
                            // vote of 1 and 6 after a vote of 0.
                            if (onProfile) {
                                if (profile != null) {
                                    profile.setCurrentVote(voteValue);
                                }
                            } else {
                                Panorama pano = adapter.panos.get(position);

                                if (pano != null) {
                                    pano.setCurrentVote(voteValue);
                                    if (voteValue == 1) {
                                        pano.setSumVotes(pano.getSumVotes() + 1);
                                    } else {
                                        pano.setSumVotes(pano.getSumVotes() - 1);
                                    }
                                    // The set writes back the same object that was just changed.
                                    adapter.panos.set(position, pano);
                                }
                            }
                        }
                    } else {
                        // A reply without a success key gets a failure toast; success false shows
                        // nothing.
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

            // Panorama votes rebind their row on every outcome, which re-enables the button dimmed
            // by the click; profile votes only rebuild the options menu.
            if (onProfile) {
                if (getActivity() != null)
                    getActivity().invalidateOptionsMenu();
            } else {
                adapter.notifyItemChanged(position + 1);
            }
        }

        @Override
        protected void onPreExecute() {

        }

    }

    /**
     * Upvotes the shown user or withdraws the upvote, and updates the header in place. The value
     * is chosen when the task runs: a current vote of 1 sends 0, anything else sends 1.
     */
    private class VoteUserTask extends AsyncTask<Object, Void, String> {
        String userPublicId;
        Boolean voteUp;
        Integer voteValue;
        ProfileHeaderHolder header;

        @Override
        protected String doInBackground(Object... params) {
            String result = null;
            // profile is read on the background thread and must be non-null; the header gets this
            // click handler only when a profile was bound.
            userPublicId = profile.getPublicId();
            voteUp = (Boolean) params[0];
            voteValue = (profile.getCurrentVote() == 1) ? 0 : 1;
            header = (ProfileHeaderHolder) params[1];

            InputStream is = null;
            HttpsURLConnection urlConnection = null;

            try {
                CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

                String url = voteUrl;
                // voteUp is true from the header click, so the target is sent as u.
                String urlString = "publicid=" + userPublicId + "&on=" + (voteUp ? "u"
                        : "p") + "&value=" + voteValue.toString();

                URL likeUrl = new URL(url);
                urlConnection = (HttpsURLConnection) likeUrl.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-length", String.valueOf(urlString.length()));
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                String cookies = null;
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
                HashSet<String> stringSet = (HashSet<String>) sharedPreferences.getStringSet("dmdcookies", null);
                if (stringSet == null) {
                    stringSet = new HashSet<String>();
                }
                cookies = TextUtils.join(";", stringSet);
                urlConnection.setRequestProperty("Cookie", cookies);

                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                DataOutputStream output = new DataOutputStream(
                        urlConnection.getOutputStream());
                output.writeBytes(urlString);
                output.close();
                is = urlConnection.getInputStream();

            } catch (UnsupportedEncodingException e) {
                Log.e("UnsupportedEncoding", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (IllegalStateException e) {
                Log.e("IllegalStateException", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                Log.e("IOException", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                Log.e("Exception", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            }

            // convert response to string
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                result = sb.toString();
            } catch (Exception e) {
                Log.e("StringBuilding", "Error converting result " + ((e.getMessage() != null) ? e.getMessage() : "null"));
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                }
                urlConnection.disconnect();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.has("success")) {
                        if (json.getBoolean("success")) {
                            if (profile != null) {
                                profile.setCurrentVote(voteValue);

                                header.upvoteButton.setImageResource(profile.getCurrentVote() == 1 ? R.drawable.upok : R.drawable.up);
                                header.upvoteButton.setAlpha(1f);
                                header.upvoteButton.setEnabled(true);

                                // upvotersCount moves by one from the value the last header bind
                                // copied: 3 upvoters become 4 after an upvote and 2 after a
                                // withdrawal. At zero the text turns plain and its listener is
                                // cleared.
                                if (voteValue == 1)
                                    upvotersCount++;
                                else
                                    upvotersCount--;

                                if (upvotersCount > 0) {
                                    String txt = upvotersCount + "\nUpvoters";
                                    SpannableString ss = new SpannableString(txt);
                                    ClickableSpan clickableSpan = new ClickableSpan() {
                                        @Override
                                        public void onClick(View widget) {
                                        }
                                    };
                                    ss.setSpan(clickableSpan, 0, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    header.upvotersText.setText(ss);
                                } else {
                                    header.upvotersText.setText(upvotersCount + "\nUpvoters");
                                    header.upvotersText.setOnClickListener(null);
                                }
                            }
                        } else {
                            // success false and a missing success key both give the same failure
                            // toast; a null result gets the server-contact toast.
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), "Vote failed, please try again", Toast.LENGTH_SHORT).show();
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

            // The button is restored on every outcome, parse errors included.
            header.upvoteButton.setAlpha(1f);
            header.upvoteButton.setEnabled(true);
        }

        @Override
        protected void onPreExecute() {

        }

    }

    /**
     * Signs out on the server and, once the server confirms, clears the stored cookies and the
     * local account state.
     */
    public class LogoutTask extends AsyncTask<Void, Void, String> {

        /**
         * Posts a logout request to the auth endpoint with the stored cookies; the notification
         * type and id are appended only when AppSettings holds a non-empty notification id.
         */
        @Override
        protected String doInBackground(Void... params) {
            String result = null;

            InputStream is = null;
            HttpsURLConnection urlConnection = null;

            try {
                CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
                String urlString = "action=logout&params=";

                if (AppSettings.notificationId != null && !AppSettings.notificationId.isEmpty()) {
                    urlString += "&notif_type=and";
                    urlString += "&notif_id=" + AppSettings.notificationId;
                }

                URL likeUrl = new URL("https://www.panohost.example/php/auth.php");
                urlConnection = (HttpsURLConnection) likeUrl.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-length", String.valueOf(urlString.length()));
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                String cookies = null;
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
                HashSet<String> stringSet = (HashSet<String>) sharedPreferences.getStringSet("dmdcookies", null);
                if (stringSet == null) {
                    stringSet = new HashSet<String>();
                }
                cookies = TextUtils.join(";", stringSet);
                urlConnection.setRequestProperty("Cookie", cookies);

                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                DataOutputStream output = new DataOutputStream(
                        urlConnection.getOutputStream());
                output.writeBytes(urlString);
                output.close();
                is = urlConnection.getInputStream();

            } catch (UnsupportedEncodingException e) {
                Log.e("UnsupportedEncoding", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (IllegalStateException e) {
                Log.e("IllegalStateException", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                Log.e("IOException", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                Log.e("Exception", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            }

            // convert response to string
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                result = sb.toString();
            } catch (Exception e) {
                Log.e("StringBuilding", "Error converting result " + ((e.getMessage() != null) ? e.getMessage() : "null"));
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                }
                urlConnection.disconnect();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    // Only a reply with error equal to 0 counts as a logout; any other reply, or a
                    // null result, leaves every setting as it was, without a message.
                    if (json.has("error")) {
                        if (json.getInt("error") == 0) {
                            // logout success
                            SharedPreferences.Editor editor = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit();
                            // Stored cookies are cleared once the server confirms, with
                            // synchronous commit.
                            editor.putStringSet("dmdcookies", new HashSet<String>());
                            editor.commit();
                            // Sets the shared refresh flags in AppSettings along with the cleared
                            // account.
                            AppSettings.needsProfileRefresh = true;
                            AppSettings.favoritesChanged = true;
                            AppSettings.needsFeedRefresh = true;
                            AppSettings.needsNearmeRefresh = true;
                            AppSettings.needsGalleryRefresh = true;

                            AppSettings.loggedIn = false;

                            // Account fields are emptied and counts zeroed before saveState writes
                            // them, so the stored state matches a signed-out user.
                            AppSettings.username = "";
                            AppSettings.publicId = "";
                            AppSettings.ppeId = "";
                            AppSettings.bio = "";

                            AppSettings.numPubPanos = 0;
                            AppSettings.numPubPanos = 0;
                            AppSettings.numFavPanos = 0;

                            AppSettings.numFans = 0;
                            AppSettings.numFavUsers = 0;
                            AppSettings.numFavUsers = 0;

                            AppSettings.saveState(getActivity(), 0);

                            // Opens the drawer through MainActivity; any exception, such as a host
                            // that is not a MainActivity, is swallowed, as the logout has already
                            // been saved.
                            try {
                                ((MainActivity) getActivity()).openDrawerFlagged();
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e("JSONException", (e.getMessage() != null) ? e.getMessage() : "null");
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e("Exception", (e.getMessage() != null) ? e.getMessage() : "null");
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
        }

    }

    /**
     * Sends the edited bio to the auth endpoint and, on success, copies the returned account data
     * into AppSettings and the header.
     */
    public class UpdateBioTask extends AsyncTask<Void, String, String> {
        /**
         * progressDialog covers the screen while the request runs; bio is the text read from
         * bioEditText before the request starts.
         */
        ProgressDialog progressDialog;
        String bio;

        @Override
        protected String doInBackground(Void... params) {
            String result = null;

            InputStream is = null;
            HttpsURLConnection urlConnection = null;

            try {
                CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
                String urlString = "action=update_user_info&params=";
                // The bio goes through the one-argument URLEncoder.encode, which uses the platform
                // default charset; its output is ASCII, so writeBytes, which keeps only the low
                // byte of each character, sends it whole and Content-length matches.
                urlString += "&bio=" + URLEncoder.encode(bio);

                URL likeUrl = new URL("https://www.panohost.example/php/auth.php");
                urlConnection = (HttpsURLConnection) likeUrl.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-length", String.valueOf(urlString.length()));
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                String cookies = null;
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
                HashSet<String> stringSet = (HashSet<String>) sharedPreferences.getStringSet("dmdcookies", null);
                if (stringSet == null) {
                    stringSet = new HashSet<String>();
                }
                cookies = TextUtils.join(";", stringSet);
                urlConnection.setRequestProperty("Cookie", cookies);

                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                DataOutputStream output = new DataOutputStream(
                        urlConnection.getOutputStream());
                output.writeBytes(urlString);
                output.close();
                is = urlConnection.getInputStream();
            } catch (UnsupportedEncodingException e) {
                Log.e("UnsupportedEncoding", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (IllegalStateException e) {
                Log.e("IllegalStateException", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                Log.e("IOException", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                Log.e("Exception", (e.getMessage() != null) ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            }

            // convert response to string
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                result = sb.toString();
            } catch (Exception e) {
                Log.e("StringBuilding", "Error converting result " + ((e.getMessage() != null) ? e.getMessage() : "null"));
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                }
                urlConnection.disconnect();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The progress dialog is dismissed first, so it closes on every outcome, a null result
            // included.
            progressDialog.dismiss();

            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.has("success") && json.getBoolean("success")) {
                        // This local profile is built from the reply's account object and shadows
                        // the fragment's field, so the displayed profile is reached through
                        // ProfileFragment.this.
                        UserProfile profile = new UserProfile(json.getJSONObject("account"));

                        AppSettings.ppeId = profile.getPpeId();
                        AppSettings.bio = profile.getBio();
                        AppSettings.numFans = profile.getFanCount();
                        AppSettings.sumVotes = profile.getSumVotes();
                        AppSettings.numFavPanos = profile.getFavPanoCount();
                        AppSettings.numPubPanos = profile.getPubPanoCount();
                        AppSettings.numPubPanos = profile.getPubPanoCount();

                        // Only the bio is copied into the displayed profile, and position 0 is
                        // rebound to show it; the next showBioDialog pre-fills from
                        // AppSettings.bio.
                        if (adapter != null) {
                            if (ProfileFragment.this.profile != null) {
                                ProfileFragment.this.profile.setBio(AppSettings.bio);
                            }
                            adapter.notifyItemChanged(0);
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }

        /**
         * Runs on the UI thread before the request: the spinner cannot be cancelled, and the text
         * is read here so the view is touched only on the UI thread.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            bio = bioEditText.getText().toString();
        }
    }
}
