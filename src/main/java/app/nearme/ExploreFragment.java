/*
 * Shows two swipeable pages under a tab strip, titled from the panoramas and users strings.
 * onCreate builds the pager adapter on the child fragment manager, then onCreateView inflates the
 * layout, attaches that adapter to the ViewPager and binds the tab strip to the pager. Both the
 * adapter and the tab strip read pageCount, so the number of pages and tabs stays equal.
 */
package app.nearme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.welletor.panorama.R;
import com.welletor.panoraman.SlidingTabLayout;

public class ExploreFragment extends Fragment {
    /**
     * Shared by getCount and setNumberTabs; raising it past 2 makes the adapter's default branches
     * supply the extra pages.
     */
    private int pageCount = 2;
    private ViewPager viewPager;
    private ExplorePagerAdapter pagerAdapter;
    private SlidingTabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per fragment instance on the child manager, so the page fragments are nested
        // in this fragment and the same adapter is reattached each time the view is recreated.
        pagerAdapter = new ExplorePagerAdapter(getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sliding_tabs, container, false);

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // With two pages, a limit of 2 covers every other page, so a hidden page is not torn down
        // when swiping.
        viewPager.setOffscreenPageLimit(2);

        // Assign the Sliding Tab Layout View
        tabLayout = (SlidingTabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.setNumberTabs(pageCount);

        tabLayout.setViewPager(viewPager);

        return rootView;
    }

    private class ExplorePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public ExplorePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return ExploreFragment.this.getString(R.string.panoramas);
                case 1:
                    return ExploreFragment.this.getString(R.string.users);
                default:
                    return "None";
            }
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new NearmeGalleryFragment();
                case 1:
                    return new NearmeGalleryFragment2();
                default:
                    return new UnderConstructionFragment();
            }
        }
    }
}
