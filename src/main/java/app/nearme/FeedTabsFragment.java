/*
 * Hosts the three feed tabs in a ViewPager with a SlidingTabLayout strip. The adapter is made once
 * in onCreate, reattached in each onCreateView, and its pages live in the child fragment manager.
 * A page listener keeps logged-out users off the personal tab by sending them back to the first
 * tab. Two static flags, needsRefresh here and AppSettings.openTrendingTab, make the fragment jump
 * to the first or third tab when it is shown.
 */
package app.nearme;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welletor.panorama.R;
import com.welletor.panoraman.MainActivity;
import com.welletor.panoraman.SlidingTabLayout;

public class FeedTabsFragment extends Fragment
{
    
    private ViewPager viewPager;
    private FeedPagerAdapter adapter;
    /**
     * Drives both the adapter's page count and the tab strip, so a new tab needs a matching case
     * in getPageTitle and getItem.
     */
    private int tabCount = 3;
    private SlidingTabLayout tabLayout;
    /**
     * Static, so it is shared by every instance; onResume consumes it.
     */
    public static boolean needsRefresh = false;
    
    @Override
    public void onResume()
    {
        super.onResume();
        Log.e("rmh", "feed onresume: " + FeedTabsFragment.needsRefresh);
        
        if (needsRefresh)
        {
            needsRefresh = false;
            // viewPager is set in onCreateView, which runs before onResume, so it is non-null
            // here; true animates the scroll.
            viewPager.setCurrentItem(0, true);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.e("rmh", "feed on create");
        
        setHasOptionsMenu(true);
        // The child fragment manager ties the tab fragments to this fragment's lifecycle instead
        // of the activity's.
        adapter = new FeedPagerAdapter(getChildFragmentManager());
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing first drops any items already in the menu, leaving this screen with no options.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.e("rmh", "feed oncreate view");
        
        View rootView = inflater.inflate(R.layout.sliding_tabs, container, false);
        viewPager = ((ViewPager) rootView.findViewById(R.id.pager));
        viewPager.setAdapter(adapter);
        // With three pages, a limit of 2 keeps every page alive, so a swipe never recreates a tab.
        viewPager.setOffscreenPageLimit(2);
        
        tabLayout = (SlidingTabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.setNumberTabs(tabCount);
        tabLayout.setViewPager(viewPager);
        
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // the personal feed needs a logged-in user
                if (position == 1 && !AppSettings.loggedIn)
                {
                    // Selecting index 1 while logged out bounces back to index 0, shows a toast
                    // and tries to open the drawer. The cast fails when the host is not a
                    // MainActivity, and that exception is ignored.
                    viewPager.setCurrentItem(0);
                    
                    Toast loginToaster = Toast.makeText(getActivity(), "Please login to access your feed", Toast.LENGTH_SHORT);
                    loginToaster.show();
                    
                    try
                    {
                        ((MainActivity) getActivity()).openDrawer();
                        
                    }
                    catch (Exception e)
                    {
                        
                    }
                }
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }
            
            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });
        
        //open trending tab
        if (AppSettings.openTrendingTab)
        {
            viewPager.setCurrentItem(2);
            // Reset after use, so the jump to index 2 happens once per request rather than on
            // every recreated view.
            AppSettings.openTrendingTab = false;
        }
        
        return rootView;
    }
    
    private class FeedPagerAdapter extends FragmentPagerAdapter
    {
        public FeedPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }
        
        @Override
        public int getCount()
        {
            return tabCount;
        }
        
        @Override
        public CharSequence getPageTitle(int position)
        {
            switch (position)
            {
                case 0:
                    return getString(R.string.public_feed);
                case 1:
                    return getString(R.string.my_feed);
                case 2:
                    return getString(R.string.trending);
                default:
                    // Only reached for positions outside 0 to 2, which a count of 3 never
                    // produces.
                    return "None";
            }
        }
        
        @Override
        public Fragment getItem(int position)
        {
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position,
            // so each tab is created once and then reused.
            switch (position)
            {
                case 0:
                    return new com.welletor.panoraman.PublicFeedFragment();
                case 1:
                    return new com.welletor.panoraman.NearmeGalleryFragment();
                case 2:
                    return new NearmeGalleryFragment3();
                default:
                    return new UnderConstructionFragment();
            }
        }
    }
    
}
