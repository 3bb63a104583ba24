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
import androidx.fragment.app.d_2;
import androidx.fragment.app.m_2;
import androidx.fragment.app.s;
import androidx.fragment.app.u;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenvoto.hecfuel.R;
import com.zenvoto.mobile_terminal.activities.stations.view.map.MapFragment;
import com.zenvoto.mobile_terminal.activities.ToolbarActivity;
import com.zenvoto.mobile_terminal.activities.RefreshableActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the map and list views as two tabs. The host must implement both ToolbarActivity and
 * RefreshableActivity, or the casts below throw ClassCastException.
 */
public class StationsTabsFragment extends Fragment {

    ViewPager viewPager;
    TabLayout tabLayout;
    StationsTabsFragment.TabsAdapter tabsAdapter;
    private d_2 hostActivity;

    /**
     * Must run after addTab, because createTabView reads titles and icons by tab position. Child 0
     * of the TabLayout holds the tab views, and their padding is cleared so the custom views fill
     * them.
     */
    private void styleTabs() {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.g_2 tab = tabLayout.a(i);
            if (tab != null) {
                tab.a(tabsAdapter.createTabView(i));
            }
        }
        ViewGroup tabContainer = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            View tabView = tabContainer.getChildAt(i);
            tabView.setPadding(0, 0, 0, 0);
        }
    }

    private void setupViewPager() {
        if (m() != null) {
            viewPager.setAdapter(tabsAdapter);
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stations_view_tabs, container, false);
        // Without a host, none of the tabs are built and only the empty layout is returned.
        if(hostActivity != null) {
            ((ToolbarActivity) hostActivity).setBarVisibility(View.GONE);
            ((ToolbarActivity) hostActivity).setToolbarTitle(c(R.string.select_opt_activity_title));
            ((ToolbarActivity) hostActivity).setToolbarOptions(true, true);
            ((ToolbarActivity) hostActivity).setToolbarMode(0, true);

            tabsAdapter = new TabsAdapter(hostActivity.m());
            viewPager = rootView.findViewById(R.id.terminals_pumps_vp);
            // A limit of 1 keeps the neighbouring page alive, so with two tabs neither page is
            // rebuilt when switching.
            viewPager.setOffscreenPageLimit(1);

            setupViewPager();

            tabLayout = rootView.findViewById(R.id.view_type_tabs);
            // The adapter is already on the pager here, so the tabs follow its page list. Tabs
            // added below are picked up after b() is called in addTab.
            tabLayout.setupWithViewPager(viewPager);

            // Order matters: position 0 gets the left-edge tab layout and the rest get the
            // right-edge one.
            tabsAdapter.addTab(MapFragment.getInstance(), c(R.string.title_map), R.drawable.ic_map);
            tabsAdapter.addTab(SelectStationFragment.getInstance(), c(R.string.title_list), R.drawable.ic_list);

            styleTabs();
        }

        return rootView;
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);

        hostActivity = m();
    }

    @Override
    public void c0() {
        super.c0();

        // This runs before viewPager is cleared, because clearTabs passes viewPager to each
        // per-page call. The next view creation builds a new adapter.
        tabsAdapter.clearTabs();

        tabsAdapter = null;
        viewPager = null;
        tabLayout = null;
    }

    @Override
    public void e0() {
        super.e0();

        // No refresh while a station selection is pending.
        if (!SelectStationFragment.pendingStationSelect) {
            if(hostActivity != null) ((RefreshableActivity) hostActivity).refresh();
        }
    }

    /**
     * fragments, titles and icons are parallel lists indexed by tab position. Only addTab and
     * clearTabs change them, always all three together.
     */
    class TabsAdapter extends s {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();
        private final List<Integer> icons = new ArrayList<>();

        TabsAdapter(m_2 fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int a() { return fragments.size(); }

        @Override
        public Fragment c(int position) { return fragments.get(position); }

        @Override
        public CharSequence a(int position) { return titles.get(position); }

        // No state is saved; the tabs are rebuilt when the view is created
        @Override
        public Parcelable c() { return null; }

        /**
         * A failure while restoring is logged and ignored, so the screen still opens.
         */
        @Override
        public void a(Parcelable state, ClassLoader loader){
            try {
                super.a(state, loader);
            } catch (Exception e) {
                Log.e("TAG", "Error Restore State of Fragment : " + e.getMessage(), e);
            }
        }

        @Override
        public void a(ViewGroup container, int position, Object object) {
            super.a(container, position, object);

            // Positions past the end of the tab list are skipped. A fragment with no manager is
            // also left alone.
            if (position < a()) {

                Fragment fragment = (Fragment) object;
                m_2 manager = fragment.y();
                if (manager != null) {
                    u trans = manager.b();
                    trans.c(fragment);
                    trans.a();
                }
            }
        }

        void addTab(Fragment fragment, String title, int drawable) {
            fragments.add(fragment);
            titles.add(title);
            icons.add(drawable);

            // b() is called after every change to the tab lists.
            b();
        }

        /**
         * position must be below the number of added tabs, or the list lookups throw
         * IndexOutOfBoundsException.
         */
        View createTabView(int position) {
            View tab;
            if (position != 0) {
                tab = LayoutInflater.from(StationsTabsFragment.this.t()).inflate(R.layout.right_view_type_layout, null);
            } else {
                tab = LayoutInflater.from(StationsTabsFragment.this.t()).inflate(R.layout.left_view_type_layout, null);
            }

            TextView title = tab.findViewById(R.id.view_type_title);
            ImageView icon = tab.findViewById(R.id.view_type_icon);

            title.setText(titles.get(position));
            icon.setImageResource(icons.get(position));

            return tab;
        }

        void clearTabs() {
            if (a() > 0) {
                for (int i = 0; i < a(); i++) {
                    // A failure on one page is printed and the loop moves on to the next page.
                    try {
                        Object fragment = a(viewPager, i);
                        a(viewPager, i, fragment);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The lists are cleared only after the loop, so the position check in the per-page
            // override still passes for every page.
            fragments.clear();
            titles.clear();
            icons.clear();

            b();
        }
    }
}
