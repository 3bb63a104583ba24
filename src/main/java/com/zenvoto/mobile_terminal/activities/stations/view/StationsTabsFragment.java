/*
 * Shows a two-page ViewPager, with the map first and the station list second, linked to a
 * TabLayout that uses custom tab views. onCreate caches the host activity. onCreateView then sets
 * up the host toolbar, attaches the adapter to the pager, links the tabs, adds both pages and
 * styles the tabs. onDestroyView removes the pages through the adapter and drops its view
 * references. onPause asks the host to refresh unless a station selection is still pending.
 */
package com.zenvoto.mobile_terminal.activities.stations.view;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenvoto.hecfuel.R;
import com.zenvoto.mobile_terminal.activities.stations.view.map.MapFragment;
import com.zenvoto.mobile_terminal.activities.ToolbarActivity;
import com.zenvoto.mobile_terminal.activities.RefreshableActivity;

import java.util.ArrayList;
import java.util.List;

public class StationsTabsFragment extends Fragment {

    /**
     * These three are set only in onCreateView, and only when a host activity was cached;
     * onDestroyView sets them back to null.
     */
    ViewPager viewPager;
    TabLayout tabLayout;
    StationsTabsFragment.TabsAdapter tabsAdapter;
    private FragmentActivity hostActivity;

    /**
     * Must run after the pages are added, because tabs are created from the adapter's pages; with
     * no pages the loops do nothing. Each tab gets the adapter's custom view for its position, and
     * each tab container is stripped of padding.
     */
    private void styleTabs() {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(tabsAdapter.createTabView(i));
            }
        }
        // Relies on the TabLayout's first child being the ViewGroup that holds the tab views.
        ViewGroup tabContainer = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            View tabView = tabContainer.getChildAt(i);
            tabView.setPadding(0, 0, 0, 0);
        }
    }

    private void setupViewPager() {
        if (getActivity() != null) {
            viewPager.setAdapter(tabsAdapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stations_view_tabs, container, false);
        if(hostActivity != null) {
            ((ToolbarActivity) hostActivity).setActionVisibility(View.GONE);
            ((ToolbarActivity) hostActivity).setToolbarTitle(getString(R.string.select_opt_activity_title));
            ((ToolbarActivity) hostActivity).showToolbarButtons(true, true);
            ((ToolbarActivity) hostActivity).selectNavigationItem(0, true);

            // Pages live in the activity's fragment manager, not this fragment's child manager, so
            // destroyItem removes them through that manager.
            tabsAdapter = new TabsAdapter(hostActivity.getSupportFragmentManager());
            viewPager = rootView.findViewById(R.id.terminals_pumps_vp);
            // With a limit of one and only two pages, both pages stay loaded while either one is
            // shown.
            viewPager.setOffscreenPageLimit(1);

            setupViewPager();

            tabLayout = rootView.findViewById(R.id.view_type_tabs);
            // The adapter is already on the pager here, so the tabs follow its page list. Tabs
            // added below are picked up after notifyDataSetChanged() is called in addTab.
            tabLayout.setupWithViewPager(viewPager);

            // The order of the calls sets the positions: map is 0 and gets the left tab layout,
            // list is 1 and gets the right one.
            tabsAdapter.addTab(MapFragment.getInstance(), getString(R.string.title_map), R.drawable.ic_map);
            tabsAdapter.addTab(SelectStationFragment.getInstance(), getString(R.string.title_list), R.drawable.ic_list);

            styleTabs();
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hostActivity = getActivity();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Runs before viewPager is nulled, because clearTabs passes viewPager to instantiateItem
        // and destroyItem.
        tabsAdapter.clearTabs();

        tabsAdapter = null;
        viewPager = null;
        tabLayout = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The refresh is skipped while SelectStationFragment's static pendingStationSelect flag is
        // true.
        if (!SelectStationFragment.pendingStationSelect) {
            if(hostActivity != null) ((RefreshableActivity) hostActivity).refresh();
        }
    }

    /**
     * Keeps three parallel lists of fragments, titles and icons. Index i in each list describes
     * the same tab, so addTab and clearTabs change all three together.
     */
    class TabsAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();
        private final List<Integer> icons = new ArrayList<>();

        TabsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() { return fragments.size(); }

        @Override
        public Fragment getItem(int position) { return fragments.get(position); }

        @Override
        public CharSequence getPageTitle(int position) { return titles.get(position); }

        // No state is saved; the tabs are rebuilt when the view is created
        @Override
        public Parcelable saveState() { return null; }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader){
            try {
                super.restoreState(state, loader);
            } catch (Exception e) {
                Log.e("TAG", "Error Restore State of Fragment : " + e.getMessage(), e);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // Removes the fragment only while its position is still in the list. clearTabs
            // destroys pages before emptying the lists, so it gets removal; a later call (count 0)
            // does not.
            if (position < getCount()) {

                Fragment fragment = (Fragment) object;
                FragmentManager manager = fragment.getFragmentManager();
                if (manager != null) {
                    FragmentTransaction trans = manager.beginTransaction();
                    trans.remove(fragment);
                    trans.commit();
                }
            }
        }

        void addTab(Fragment fragment, String title, int drawable) {
            fragments.add(fragment);
            titles.add(title);
            icons.add(drawable);

            // notifyDataSetChanged() is called after every change to the tab lists.
            notifyDataSetChanged();
        }

        /**
         * Position 0 inflates the left layout and every other position the right one. The title
         * and icon come from the same index, so the position must be below the tab count.
         */
        View createTabView(int position) {
            View tab;
            if (position != 0) {
                tab = LayoutInflater.from(StationsTabsFragment.this.getContext()).inflate(R.layout.right_view_type_layout, null);
            } else {
                tab = LayoutInflater.from(StationsTabsFragment.this.getContext()).inflate(R.layout.left_view_type_layout, null);
            }

            TextView title = tab.findViewById(R.id.view_type_title);
            ImageView icon = tab.findViewById(R.id.view_type_icon);

            title.setText(titles.get(position));
            icon.setImageResource(icons.get(position));

            return tab;
        }

        /**
         * Each position is fetched or created by instantiateItem and then destroyed, which also
         * removes it from its manager. A failure on one page is printed and the loop continues.
         * The lists are emptied only afterwards.
         */
        void clearTabs() {
            if (getCount() > 0) {
                for (int i = 0; i < getCount(); i++) {
                    try {
                        Object fragment = instantiateItem(viewPager, i);
                        destroyItem(viewPager, i, fragment);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            fragments.clear();
            titles.clear();
            icons.clear();

            notifyDataSetChanged();
        }
    }
}
