/*
 * Hosts the gallery tabs in a ViewPager whose page count depends on the Android version. From API
 * 30 there are two tabs, Local and Near me; below it there are three: Local, Camera roll and Near
 * me. Activity results reaching this fragment are passed on to every tab fragment. The static
 * needsRefresh flag sends the pager back to the first tab on resume.
 */
package app.nearme;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welletor.panorama.R;
import com.welletor.panoraman.SlidingTabLayout;

import java.util.List;

public class GalleryTabsFragment extends Fragment
{
    
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    /**
     * Read by getCount, getPageTitle and getItem, so on API 30 index 1 maps to Near me and index 2
     * is never requested.
     */
    private int tabCount = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? 2 : 3; /* check if SDK version >= android 11*/
    private GalleryPagerAdapter adapter = null;
    public static boolean needsRefresh = false;
    
    @Override
    public void onResume()
    {
        super.onResume();
        Log.e("rmh", "gallery onresume: " + GalleryTabsFragment.needsRefresh);
        if (needsRefresh)
        {
            needsRefresh = false;
            // The flag is cleared before the jump, so later resumes keep the user's chosen tab.
            viewPager.setCurrentItem(0, true);
        }
        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // forward the result to the tab fragments
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        
        // Every result goes to each child whatever its requestCode, so a tab has to check the code
        // itself before acting.
        if (fragments != null)
        {
            for (Fragment fragment : fragments)
            {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.e("rmh", "gallery on create");
        
        setHasOptionsMenu(true);
        // Created once per fragment instance and reattached in every onCreateView.
        adapter = new GalleryPagerAdapter(getChildFragmentManager());
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.e("rmh", "gallery oncreate view");
        View rootView = inflater.inflate(R.layout.sliding_tabs, container, false);
        viewPager = ((ViewPager) rootView.findViewById(R.id.pager));
        viewPager.setAdapter(adapter);
        // Keeps up to two pages on each side alive, so with two or three tabs none is destroyed
        // while swiping.
        viewPager.setOffscreenPageLimit(2);
        tabLayout = (SlidingTabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.setNumberTabs(tabCount);
        tabLayout.setViewPager(viewPager);
        
        return rootView;
    }
    
    private class GalleryPagerAdapter extends FragmentPagerAdapter
    {
        public GalleryPagerAdapter(FragmentManager fm)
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
                    return getString(R.string.local);
                case 1:
                    // Example: with tabCount 3, position 1 is Camera roll and position 2 is Near
                    // me; with tabCount 2, Near me moves to position 1.
                    return (tabCount == 2 ? getString(R.string.near_me) : getString(R.string.camera_roll));
                case 2:
                    return getString(R.string.near_me);
                default:
                    return "None";
            }
        }
        
        @Override
        public Fragment getItem(int position)
        {
            Log.e("rmh", "get item slider" + position);
            switch (position)
            {
                case 0:
                    return new LocalGalleryFragment();
                case 1:
                    // Mirrors getPageTitle, so the title and the fragment at an index always
                    // agree.
                    return
                            (tabCount == 2 ? new NearMeFragment() : new DeviceGalleryFragment());
                case 2:
                    return new NearMeFragment();
                default:
                    return new UnderConstructionFragment();
            }
        }
    }
    
}
