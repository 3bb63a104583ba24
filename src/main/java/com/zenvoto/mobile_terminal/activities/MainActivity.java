/*
 * Hosts every screen in the R.id.content container and implements the toolbar, refresh and
 * fragment-host interfaces that the screens call back through. onCreate wires the back button to
 * pop the back stack and wires both navigation buttons. It then shows the stations tabs on a fresh
 * start and asks for news. The news answer feeds the static newsBannerPending flag and the
 * activity-scoped StationsViewModel. The toolbar and progress methods change views of
 * activity_main, so they need setContentView to have run.
 */
package com.zenvoto.mobile_terminal.activities;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.reflect.TypeToken;
import com.zenvoto.hecfuel.R;
import com.zenvoto.mobile_terminal.activities.fragments.cards.CardsFragment;
import com.zenvoto.mobile_terminal.activities.stations.view.StationsTabsFragment;

import java.util.List;

import shared.core.app.utils.NetworkUtils;
import shared.core.app.utils.Preferences;
import shared.core.app.viewmodels.StationsViewModel;

/**
 * The start: a toolbar, the screens in R.id.content, and a navigation bar for the stations and
 * the cards screens.
 */
public class MainActivity extends AppCompatActivity implements ToolbarActivity, RefreshableActivity, FragmentHost {
    /**
     * Read by the stations list: false skips its next reload once.
     */
    public static boolean reloadStations = true;
    /**
     * Set when news newly arrive; the stations list shows the news banner and clears it.
     */
    public static boolean newsBannerPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.back_button).setOnClickListener(v -> getSupportFragmentManager().popBackStack());
        // Stations goes onto the back stack through showFragment; the cards button below replaces
        // the content without a back stack entry.
        findViewById(R.id.nav_stations).setOnClickListener(v -> showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT"));
        findViewById(R.id.nav_cards).setOnClickListener(v -> getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, new CardsFragment(), "CARDS_FRAGMENT").commit());
        // On recreation the fragment manager restores the shown screen itself; replacing it again
        // here would throw that state away.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT").commit();
        }
        // Runs on every creation, including after a rotation, so news is asked for again each
        // time.
        refresh();
    }

    /**
     * Asks the backend for news and tells the stations list.
     */
    @Override
    public void refresh() {
        NetworkUtils.<List<String>>request(this, "GET", "news", null, new TypeToken<List<String>>() {}.getType(), news -> {
            // A null answer counts the same as an empty list: no news.
            boolean hasNews = news != null && !news.isEmpty();
            // The banner is raised only when news arrive after a stored false. Stored false plus
            // two items sets it; a second non-empty answer leaves it alone; an empty answer stores
            // false, so the next news raise it again.
            if (hasNews && !Preferences.getBoolean(this, "has_news_flag")) {
                newsBannerPending = true;
            }
            Preferences.putBoolean(this, "has_news_flag", hasNews);
            // The provider is scoped to this activity, so fragments that ask it for
            // StationsViewModel get the same instance.
            new ViewModelProvider(this).get(StationsViewModel.class).setNewsUpdate(hasNews);
        });
    }

    @Override
    public void showFragment(Fragment fragment, String tag) {
        // Each shown screen goes onto the back stack under its tag, which the back button pops.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, tag).addToBackStack(tag).commit();
    }

    @Override
    public void showProgress() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    /**
     * Also lets touches through again after a reload blocked them.
     */
    @Override
    public void hideProgress() {
        findViewById(R.id.progress).setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public void setToolbarTitle(String title) {
        ((TextView) findViewById(R.id.toolbar_title)).setText(title);
    }

    @Override
    public void setBackButtonVisibility(int visibility) {
        findViewById(R.id.back_button).setVisibility(visibility);
    }

    @Override
    public void setActionVisibility(int visibility) {
        findViewById(R.id.toolbar_action).setVisibility(visibility);
    }

    @Override
    public void showToolbarButtons(boolean showStart, boolean showEnd) {
        findViewById(R.id.toolbar_start_button).setVisibility(showStart ? View.VISIBLE : View.GONE);
        findViewById(R.id.toolbar_end_button).setVisibility(showEnd ? View.VISIBLE : View.GONE);
    }

    /**
     * Marks item 0 (stations) or 3 (cards) of the navigation bar, whose screen the caller shows.
     */
    @Override
    public void selectNavigationItem(int index, boolean silent) {
        // Any index other than 0 or 3 clears both items.
        findViewById(R.id.nav_stations).setSelected(index == 0);
        findViewById(R.id.nav_cards).setSelected(index == 3);
    }
}
