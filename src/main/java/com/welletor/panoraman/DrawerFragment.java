/*
 * Hosts a navigation drawer whose RecyclerView lists a header row and five page rows, and swaps
 * the matching page fragment into R.id.content_frame when a row is chosen. onCreateView builds the
 * item list and adapter and shows the Feed page. If the user is not logged in, it also starts an
 * account check whose result redraws the header. setupDrawer is called afterwards by the host and
 * wires the camera button, the drawer toggle and a BackHandler. Every page change updates
 * previousPosition and currentPosition, notifies the adapter so the highlighted row follows, and
 * then calls selectItem; the static pending flags and login results arriving through
 * onActivityResult trigger such changes from outside the drawer.
 */
package com.welletor.panoraman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welletor.panorama.R;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;

import app.nearme.AccountFetchTask;
import app.nearme.AccountListener;
import app.nearme.AppSettings;
import app.nearme.ExploreFragment;
import app.nearme.FeedTabsFragment;
import app.nearme.GalleryTabsFragment;
import app.nearme.ProfileFragment;
import app.nearme.SettingsFragment;
import app.nearme.UnderConstructionFragment;

public class DrawerFragment extends Fragment {

    /**
     * Index 0 is the header placeholder with an empty title, and indices 1 to 5 match the page
     * numbers selectItem accepts; getItemCount and the action bar title both read from this list.
     */
    private ArrayList<DrawerItem> items;
    private RecyclerView recyclerView;
    private DrawerLayout drawerLayout;
    private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
    private DrawerAdapter adapter;
    /**
     * True while the account check started in onCreateView is running; in that state the header
     * binds a spinner and the authenticating label.
     */
    private boolean authenticating;
    private Handler handler;
    /**
     * Row that was highlighted before the last page change, kept so that row can be notified to
     * drop its selected state.
     */
    private int previousPosition;
    /**
     * Starts at 1 to match the Feed page that onCreateView selects first.
     */
    private int currentPosition = 1;

    /**
     * Filled by String.format with AppSettings.publicId, AppSettings.ppeId and the integer 128
     * when the header binds for a logged-in user.
     */
    private String profileUrlFormat = "https://static.photos.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";

    private BackHandler backHandler;
    public Fragment[] fragments = new Fragment[6];
    private FloatingActionButton fab;

    /**
     * Static, so they can be set without a reference to this fragment; each is cleared as soon as
     * it is acted on.
     */
    public static boolean pendingGallery = false;
    public static boolean pendingFeed = false;
    public static boolean pendingProfile = false;

    /**
     * Replaces whatever is in R.id.content_frame with a new fragment for the page number and sets
     * the action bar title from items. Positions 1 to 5 map to Feed, Gallery, Profile, Search and
     * Settings, and any other value gets the under-construction page. The position must be a valid
     * index into items, or the title lookup throws. It neither changes currentPosition nor
     * notifies the adapter, so callers do both first.
     */
    private void selectItem(int position) {
        Log.e("rmh","drawerselectitem: "+position);
        String TAG;
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        Fragment fragment;
        switch (position) {
            case 1: {
                fragment = new FeedTabsFragment();
                TAG = "FRAGMENT_FEED";
                break;
            }
            case 2: {
                fragment = new GalleryTabsFragment();
                TAG = "FRAGMENT_GALLERY";
                break;
            }
            case 3: {
                fragment = new ProfileFragment();
                TAG = "FRAGMENT_PROFILE";
                break;
            }
            case 4: {
                fragment = new ExploreFragment();
                TAG = "FRAGMENT_SEARCH";
                break;
            }
            case 5: {
                fragment = new SettingsFragment();
                TAG = "FRAGMENT_SETTING";
                break;
            }

            default: {
                fragment = new UnderConstructionFragment();
                TAG = "FRAGMENT_CONSTRUCTION";
                break;
            }
        }
        // Page switches are kept off the back stack; back navigation comes from the BackHandler
        // returned by setupDrawer, which returns to Feed.
        ft.disallowAddToBackStack();
        ft.replace(R.id.content_frame, fragment, TAG);
        // commit schedules the transaction, so the new fragment is not yet attached when this
        // method returns.
        ft.commit();
        // The null check lets the first call from onCreateView go through without setting a title
        // when no support action bar exists yet.
        if (((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar() != null)
            ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar()
                    .setTitle(items.get(position).title);
    }

    @Override
    public void onResume() {
        super.onResume();

        // pendingGallery is consumed on the next onResume call after it is set.
        if (pendingGallery) {
            pendingGallery = false;

            // notifyDataSetChanged rebinds every row, so both the old and new highlighted rows
            // update.
            previousPosition = currentPosition;
            currentPosition = 2;
            adapter.notifyDataSetChanged();
            selectItem(2);
        }
    }

    /**
     * Returned to the host by setupDrawer; onBackPressed returns true when it consumed the back
     * press and false to let the host handle it.
     */
    public interface BackHandler {
        boolean onBackPressed();
    }

    /**
     * Drawer related visuals and setup
     */

    public BackHandler setupDrawer(DrawerLayout drawerLayout, Toolbar toolbar, FloatingActionButton fab_camera) {

        // Must run after onCreateView, because the drawer callbacks and the back handler use adapter and
        // items.
        this.drawerLayout = drawerLayout;
        this.fab = fab_camera;
        // The camera button starts a capture; the Gallery page shows on return.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingGallery = true;
                // The flag is set before the activity starts so that the onResume following the
                // return finds it and shows Gallery.
                startActivity(new Intent(getActivity(), com.welletor.panorama.ShooterActivity.class));
            }
        });

        drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(getActivity(), this.drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View v) {
                // onDrawerOpened disables the camera button, and onDrawerClosed re-enables it.
                super.onDrawerOpened(v);
                DrawerFragment.this.getActivity().invalidateOptionsMenu();
                fab.setClickable(false);

                // If both pendingFeed and pendingProfile are set, Feed is selected first and then
                // Profile, so Profile ends up on screen with previousPosition set to 1.
                if (pendingFeed) {
                    pendingFeed = false;

                    previousPosition = currentPosition;
                    currentPosition = 1;
                    adapter.notifyDataSetChanged();
                    selectItem(1);
                }

                if (pendingProfile) {
                    pendingProfile = false;

                    previousPosition = currentPosition;
                    currentPosition = 3;
                    adapter.notifyDataSetChanged();
                    selectItem(3);
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Fades the button as the drawer opens: an offset of 0 keeps alpha 1.0, 0.5 gives
                // 0.7, and a fully open drawer at 1.0 leaves it at 0.4.
                fab.setAlpha(1.0f - 0.6f * slideOffset);

                // The header row is rebound only while the offset is below 0.2, which limits
                // header rebinds to the first fifth of the slide.
                if (slideOffset < 0.2f)
                    adapter.notifyItemChanged(0);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                DrawerFragment.this.getActivity().invalidateOptionsMenu();
                fab.setClickable(true);
            }
        };

        // The toggle receives the drawer events, which drive the overrides above and the toolbar's
        // drawer icon.
        this.drawerLayout.setDrawerListener(drawerToggle);
        // The first page was put in place before the toolbar became the action bar: title it now.
        ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(items.get(currentPosition).title);
        // Posted so drawerToggle.syncState runs after setup returns, on a later pass of the view's message
        // queue.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        backHandler = new BackHandler() {
            @Override
            public boolean onBackPressed() {
                // Any page above Feed goes back to Feed. For example, from Settings (5),
                // previousPosition becomes 5, rows 5 and 1 are notified and Feed is shown. On Feed
                // itself nothing changes and false is returned.
                if (currentPosition > 1) {
                    previousPosition = currentPosition;
                    currentPosition = 1;
                    if (previousPosition != currentPosition)
                        adapter.notifyItemChanged(previousPosition);

                    adapter.notifyItemChanged(currentPosition);
                    selectItem(1);
                    return true;
                }
                return false;
            }
        };
        return backHandler;
    }

    /**
     * Drawer recycler view item handling
     */

    private interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    /**
     * Turns taps on drawer rows into OnItemClickListener calls by running each intercepted touch
     * event through a GestureDetector.
     */
    private class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

        private OnItemClickListener listener;
        private GestureDetector gestureDetector;

        public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
            this.listener = listener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes gestureDetector.onTouchEvent report true for the up
                    // event of a single tap, which is the signal onInterceptTouchEvent waits for.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (childView != null && RecyclerItemClickListener.this.listener != null) {
                        // long presses are not handled
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            // Every event is fed to the detector, but only the one that ends a tap triggers a
            // click, using the adapter position of the child under the finger.
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            if (childView != null && this.listener != null && gestureDetector.onTouchEvent(e)) {
                this.listener.onItemClick(childView, view.getChildAdapterPosition(childView));
            }
            // Returning false never takes over the touch stream, so the RecyclerView keeps
            // scrolling normally and onTouchEvent below is not relied on.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView v, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean onInterceptTouchEvent) {
        }
    }

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.drawer_fragment, container, false);
        recyclerView = (RecyclerView) layout.findViewById(R.id.drawerRecyclerView);

        // The Handler is bound to the looper of the thread running onCreateView. Image callbacks post header
        // updates through it.
        handler = new Handler();
        // The list must be filled before the adapter is created and before the first selectItem
        // call, which reads the Feed title from it.
        items = new ArrayList<DrawerItem>();
        items.add(new DrawerItem(0, ""));
        items.add(new DrawerItem(R.drawable.feed, "Feed"));
        items.add(new DrawerItem(android.R.drawable.ic_menu_gallery, "Gallery"));
        items.add(new DrawerItem(R.drawable.profile, "Profile"));
        items.add(new DrawerItem(android.R.drawable.ic_menu_search, "Search"));
        items.add(new DrawerItem(android.R.drawable.ic_menu_preferences, "Settings"));

        adapter = new DrawerAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The header row opens AccountActivity with request code 5 when logged out and is
                // ignored when logged in; it never changes the selected page itself.
                if (position == 0) {
                    if (AppSettings.loggedIn == false) {

                        Intent loginIntent = new Intent(getActivity(), AccountActivity.class);
                        loginIntent.putExtra("started_for_result", true);
                        startActivityForResult(loginIntent, 5);
                    }

                    return;

                } else {
                    // Profile needs a login: when logged out the page does not switch here, and a
                    // successful login later selects Profile in onActivityResult.
                    if (position == 3) {    // Profile is pressed
                        if (AppSettings.loggedIn == false) {
                            Intent loginIntent = new Intent(getActivity(), AccountActivity.class);
                            loginIntent.putExtra("started_for_result", true);
                            startActivityForResult(loginIntent, 5);
                            return;
                        }
                    }

                    // Tapping the page already shown does nothing and leaves the drawer open.
                    if (position == currentPosition)
                        return;

                    // Going from Feed (1) to Search (4), for example, sets previousPosition to 1,
                    // rebinds rows 1 and 4 so the highlight moves, shows Search and closes the
                    // drawer.
                    previousPosition = currentPosition;
                    currentPosition = position;
                    if (previousPosition != currentPosition)
                        adapter.notifyItemChanged(previousPosition);

                    adapter.notifyItemChanged(currentPosition);
                    selectItem(position);
                    drawerLayout.closeDrawers();
                }
            }
        }));

        // Default view is visible when we start the app
        selectItem(1);

        //Start checking the token asynchronously
        if (AppSettings.loggedIn == false) {
            // onAccountChecked receives the outcome of the check; a valid result rebinds row 0 so
            // the header reflects the current AppSettings values.
            AsyncTask<Void, Void, String> accountTask = new AccountFetchTask(getActivity(), new AccountListener() {

                @Override
                public void onAccountChecked(boolean valid) {
                    authenticating = false;

                    if (valid && adapter != null) {
                        adapter.notifyItemChanged(0);  //just to show name if valid
                    }
                }
            });

            adapter.notifyItemChanged(0);   //just to show label
            // The flag is set before the task starts, so the listener's reset to false cannot be
            // overwritten by this assignment afterwards.
            authenticating = true;
            // THREAD_POOL_EXECUTOR lets the check run in parallel instead of queueing behind other
            // AsyncTasks on the default serial executor.
            accountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return layout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 5 is the login started from the header or Profile row, code 4 only falls through to
        // the header refresh, and any other code returns without touching the drawer.
        switch (requestCode) {
            case 4: {
                break;
            }

            case 5: {
                if (resultCode != Activity.RESULT_OK)
                    break;

                // A successful login lands on Profile whichever row started it. For example, a
                // header tap while Feed was shown leads to rows 1 and 3 being rebound.
                previousPosition = currentPosition;
                currentPosition = 3;
                if (previousPosition != currentPosition)
                    adapter.notifyItemChanged(previousPosition);

                adapter.notifyItemChanged(currentPosition);
                selectItem(3);
                drawerLayout.closeDrawers();
                break;
            }

            default:
                return;
        }

        // Only codes 4 and 5 reach this point. Code 5 with a non-OK result breaks out and also
        // fails this check, so the header row goes to adapter.notifyItemChanged only after a successful result.
        if (resultCode == Activity.RESULT_OK)
            adapter.notifyItemChanged(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e("rmh","drawer frag oncreate");
        super.onCreate(savedInstanceState);

        // setting up the fragments in advance
        fragments[0] = new FeedTabsFragment();
        fragments[1] = new GalleryTabsFragment();
        fragments[2] = new ProfileFragment();
        fragments[3] = new ExploreFragment();
        fragments[4] = new SettingsFragment();
        fragments[5] = new UnderConstructionFragment();

        // do the initial transactions
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        ft.commit();
    }

    /**
     * Pairs a drawable resource id with a title. The header entry holds 0 and an empty string
     * because its row binds from AppSettings instead.
     */
    private class DrawerItem {
        int iconRes;
        String title;

        public DrawerItem(int resource, String name) {
            iconRes = resource;
            title = name;
        }
    }

    private class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater;

        public DrawerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * View type 0 is the header at position 0, and type 1 is every other row. onCreateViewHolder and onBindViewHolder rely on
         * this to pick and cast the holder.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return 0;
            else
                return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if (viewType == 0) {
                View itemView = inflater.inflate(R.layout.drawer_top_item, viewGroup, false);
                return new DrawerTopViewHolder(itemView);
            } else {
                View itemView = inflater.inflate(R.layout.drawer_row_item, viewGroup, false);
                return new RowViewHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The casts below depend on onCreateViewHolder having created a DrawerTopViewHolder for type 0 and a
            // RowViewHolder otherwise.
            int viewType = getItemViewType(position);
            if (viewType == 0) {
                DrawerTopViewHolder topViewHolder = (DrawerTopViewHolder) viewHolder;

                //check if it's logged in - if so, show user's name & image
                if (AppSettings.loggedIn) {
                    topViewHolder.profileImage.setVisibility(View.VISIBLE);
                    topViewHolder.loadingBar.setVisibility(View.GONE);
                    topViewHolder.nameText.setText(AppSettings.username);

                    // Passes the two ids and 128 into profileUrlFormat to build the image request
                    // for the current user.
                    String url = String.format(profileUrlFormat, AppSettings.publicId, AppSettings.ppeId, 128);
                    // Picasso shows R.drawable.profile until the download finishes and then sets
                    // the image asynchronously; the callback runs after that.
                    com.squareup.picasso.Picasso
                            .with(DrawerFragment.this.getActivity())
                            .load(url)
                            .placeholder(R.drawable.profile)
                            .into(topViewHolder.profileImage, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    // Picasso has put the image into the view. Rebinding row 0 here
                                    // would load it again, from the cache, and never stop.
                                    topViewHolder.profileImage.invalidate();
                                }

                                @Override
                                public void onError() {

                                }
                            });
                    topViewHolder.profileImage.invalidate();

                } else { //not logged in
                    // While logged out, the header shows the spinner during the account check and
                    // the sign-in prompt once the check has finished.
                    if (authenticating) {
                        topViewHolder.nameText.setText(R.string.authenticating);

                        topViewHolder.profileImage.setVisibility(View.GONE);
                        topViewHolder.loadingBar.setVisibility(View.VISIBLE);
                    } else {
                        topViewHolder.nameText.setText(R.string.sign_in);
                        topViewHolder.profileImage.setImageResource(R.drawable.sign_in);

                        topViewHolder.profileImage.setVisibility(View.VISIBLE);
                        topViewHolder.loadingBar.setVisibility(View.GONE);
                    }
                }
            } else {
                // Rows 1 to 5 read their icon and title straight from items at the same index.
                DrawerItem item = items.get(position);
                RowViewHolder rowViewHolder = (RowViewHolder) viewHolder;

                rowViewHolder.icon.setImageResource(item.iconRes);
                rowViewHolder.title.setText(item.title);
                // A row shows as selected only when its position equals currentPosition. So every
                // page switch updates currentPosition before adapter.notifyItemChanged is called for the old and
                // new rows.
                if (position == currentPosition) {
                    rowViewHolder.rowLayout.setSelected(true);
                } else {
                    rowViewHolder.rowLayout.setSelected(false);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Counts the header too, so the six entries built in onCreateView give the header plus
            // five page rows.
            return items.size();
        }

    }

    /**
     * Holds the header views: the round profile image, the name text and the loading spinner,
     * which onBindViewHolder shows or hides by login state.
     */
    private class DrawerTopViewHolder extends RecyclerView.ViewHolder {
        CircularImageView profileImage;
        TextView nameText;
        ProgressBar loadingBar;

        public DrawerTopViewHolder(View itemView) {
            super(itemView);
            profileImage = (CircularImageView) itemView.findViewById(R.id.drawer_top_profile);
            nameText = (TextView) itemView.findViewById(R.id.drawer_top_name);
            loadingBar = (ProgressBar) itemView.findViewById(R.id.drawer_top_loading);
        }
    }

    /**
     * Holds one page row's views; rowLayout carries the selected state that marks the current
     * page.
     */
    private class RowViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rowLayout;
        ImageView icon;
        TextView title;

        public RowViewHolder(View itemView) {
            super(itemView);
            rowLayout = (RelativeLayout) itemView.findViewById(R.id.drawer_row_relativelayout);
            icon = (ImageView) itemView.findViewById(R.id.drawer_row_imageview);
            title = (TextView) itemView.findViewById(R.id.drawer_row_textview);
        }
    }
}
