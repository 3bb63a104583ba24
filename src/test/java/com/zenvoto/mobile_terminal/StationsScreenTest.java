/*
 * Covers the stations screen itself: the map and list tabs, the search box, location fixes handed
 * to the fragment, and the detected-station and error dialogs. Each test writes preferences first,
 * because they are read at startup; open() then starts the activity with or without the location
 * permission. fix() feeds a Location straight into the fragment's onLocationChanged. shows() and
 * sees() wait for the expected rows or dialog title, so steps follow the app's asynchronous
 * loading in order.
 */
package com.zenvoto.mobile_terminal;

import static org.junit.Assert.assertEquals;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.zenvoto.hecfuel.R;
import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.zenvoto.mobile_terminal.activities.stations.view.SelectStationFragment;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;

import shared.core.app.utils.Preferences;

public class StationsScreenTest extends AppTest {
    /**
     * The full list as loaded: the "Stations" row first, then the four backend stations.
     */
    private static final String[] ALL = {"Stations", "Alexanderplatz", "Brandenburger Tor", "Charlottenburg", "Spandau"};
    private MainActivity activity;

    // an other-payment user with a card (the cards screen stays away); without location, the
    // user refuses the permission the list asks for
    private void open(boolean locationAllowed) {
        Preferences.putString(app, "payment_type_value", "OTHER_PAYMENT");
        Preferences.putBoolean(app, "user_has_alias", true);
        // Granting before start() means the fragment finds the permission already held. Otherwise
        // a denied result is delivered after start.
        if (locationAllowed) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        activity = start();
        if (!locationAllowed) {
            SelectStationFragment.getInstance().onRequestPermissionsResult(131,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        }
    }

    /**
     * Selects the saved-position search; the coordinates are stored as strings and the radius in
     * km.
     */
    private void savedPosition(String latitude, String longitude, int radiusKm) {
        Preferences.putString(app, "filter_search_method", "user_loc_stations_search");
        Preferences.putString(app, "user_latitude", latitude);
        Preferences.putString(app, "user_longitude", longitude);
        Preferences.putInt(app, "radius_search_value", radiusKm);
    }

    private void shows(String... rows) {
        // Compares the whole list in order; with no arguments it waits for an empty list.
        waitFor(() -> Arrays.asList(rows).equals(rows(activity.findViewById(R.id.opts_list_rv), R.id.station_name_tv)));
    }

    private static void sees(String title, String text) {
        // Waits on the title only, then checks the text once.
        waitFor(() -> title.equals(dialogTitle()));
        assertEquals(text, dialogText());
    }

    private static void fix(double latitude, double longitude, float accuracy) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Calls the listener directly, so no location provider takes part; idle() then runs the
        // work it posts.
        SelectStationFragment.getInstance().onLocationChanged(location);
        idle();
    }

    private void search(String query) {
        // false sets the text without submitting, so filtering is expected to follow text changes.
        searchView().setQuery(query, false);
        idle();
    }

    private SearchView searchView() {
        return activity.findViewById(R.id.filter_stations_list_sv);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsShowMapAndListAndKeepTheList() {
        open(false);
        shows(ALL);
        TabLayout tabs = activity.findViewById(R.id.view_type_tabs);
        assertEquals(2, tabs.getTabCount());
        for (int i = 0; i < 2; i++) {
            View tab = tabs.getTabAt(i).getCustomView();
            assertEquals(i == 0 ? "Map" : "List", ((TextView) tab.findViewById(R.id.view_type_title)).getText().toString());
            ImageView icon = tab.findViewById(R.id.view_type_icon);
            // Each icon is identified by the resource id its drawable was created from.
            assertEquals(i == 0 ? R.drawable.ic_map : R.drawable.ic_list, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        tabs.getTabAt(1).select();
        BottomSheetBehavior<?> sheet = BottomSheetBehavior.from(activity.findViewById(R.id.station_sheet));
        // Collapsed first, so the EXPANDED state after switching to the map shows that the sheet
        // was opened for the search result.
        sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        search("tor");
        tabs.getTabAt(0).select();
        idle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        assertEquals("Brandenburger Tor, Pariser Platz 1, 10117 Berlin", text(R.id.sheet_station_tv));
        // Leaving for cards and coming back is expected to drop the "tor" search and list every
        // station again.
        activity.findViewById(R.id.nav_cards).performClick();
        idle();
        activity.findViewById(R.id.nav_stations).performClick();
        idle();
        shows(ALL);
    }

    @Test
    public void withoutLocationAllStationsGoThroughTheSearch() {
        // The id list, the saved position with a 10 km radius and the charging flag all shape the
        // search done without location. The expected list drops Brandenburger Tor and Spandau and
        // adds Dahlem Charging.
        Preferences.putString(app, "mandator_guid_array_list_key", "[\"s1\",\"s3\",\"s4\",\"s5\"]");
        savedPosition("52.5163", "13.3777", 10);
        Preferences.putBoolean(app, "charging_stations_active", true);
        open(false);
        shows("Stations", "Alexanderplatz", "Charlottenburg", "Dahlem Charging");
    }

    @Test
    public void noInternetNoGpsEmptyResultAndServerFailure() {
        // lpg and a 1 km radius are expected to match nothing. The app then resets them to
        // no_selection and 0, as asserted below.
        Preferences.putString(app, "fuel_type_search_value", "lpg");
        savedPosition("52.5219", "13.4132", 1);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is saved and restored later, so the dialogs come one after another:
        // no internet, GPS off, then no stations.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open(true);
        sees("No internet connection", "Please connect to the internet to find stations.");
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // GPS is switched off before the internet dialog is dismissed, so the next check finds it
        // off.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(R.id.dialog_negative_button);
        sees("GPS is off", "Please turn on GPS to find stations near you.");
        click(R.id.dialog_negative_button);
        sees("No stations found", "No stations match your filters.");
        assertEquals("no_selection", Preferences.getString(app, "fuel_type_search_value"));
        assertEquals(0, Preferences.getInt(app, "radius_search_value"));
        // With the server stopped, the retry from the positive button fails and gives the server
        // error.
        backend.stop();
        click(R.id.dialog_positive_button);
        sees("Server error", "The stations could not be loaded.");
    }

    @Test
    public void nearbyStationIsDetectedSelectedAndCached() {
        open(true);
        // A 10 m accurate fix close to Brandenburger Tor. The backend's nearby route searches
        // within the given radius, or 500 m when none is sent.
        fix(52.5163, 13.3777, 10);
        sees("Station detected", "You are at Brandenburger Tor, Pariser Platz 1, 10117 Berlin. Do you want to select this station?");
        assertEquals("52.5163 13.3777", Preferences.getString(app, "user_latitude") + " " + Preferences.getString(app, "user_longitude"));
        click(R.id.dialog_positive_button);
        waitFor(() -> activity.findViewById(R.id.station_info_tv) != null);
        assertEquals("Brandenburger Tor, Pariser Platz 1, 10117 Berlin", text(R.id.station_info_tv));
        activity.findViewById(R.id.back_button).performClick();
        idle();
        // Moves the station that was detected far away. The next fix near the old spot still lists
        // only Brandenburger Tor, so the detection is expected to come from the cache, not a new
        // query.
        synchronized (backend) {
            backend.stations.get(1).addProperty("latitude", 48.0);
        }
        fix(52.5165, 13.3779, 10);
        shows("Stations", "Brandenburger Tor");
    }

    @Test
    public void nearbyCancelSeveralNoneAndNoSignal() {
        open(true);
        fix(52.5163, 13.3777, 10);
        // While the detection dialog is open, the list is narrowed to the detected station;
        // declining restores all of it.
        shows("Brandenburger Tor");
        answer("Station detected", R.id.dialog_negative_button);
        shows(ALL);
        synchronized (backend) {
            JsonObject near = backend.stations.get(1).deepCopy();
            near.addProperty("id", "s9");
            // 52.5170 lies 0.0007° of latitude, about 78 m, north of the fix, so two stations are
            // expected near the next fix.
            near.addProperty("latitude", 52.5170);
            backend.stations.add(near);
        }
        fix(52.5163, 13.3777, 10);
        sees("Station detected", "Several stations were found near you.");
        // 48.0, 11.0 is far from every Berlin station listed, so none is nearby.
        fix(48.0, 11.0, 10);
        sees("No station nearby", "No station was found near you.");
        // Six fixes at 100 m accuracy, unlike the 10 m ones above, lead to the no-signal dialog
        // and the full list.
        for (int i = 0; i < 6; i++) {
            fix(52.5163, 13.3777, 100);
        }
        sees("No GPS signal", "Your position could not be found. All stations are shown.");
    }

    @Test
    public void filterByTextMovesTheSelection() {
        open(false);
        shows(ALL);
        // Matching ignores case and covers the address: "SPA" finds Spandau by name and
        // Charlottenburg by Spandauer Damm. The sheet moves to the first match.
        search("SPA");
        shows("Stations", "Charlottenburg", "Spandau");
        assertEquals("Charlottenburg, Spandauer Damm 10, 14059 Berlin", text(R.id.sheet_station_tv));
        // Two letters bring back the full list, although no station contains "sp", so filtering is
        // expected to need a longer query; the sheet returns to the first station.
        search("sp");
        shows(ALL);
        assertEquals("Alexanderplatz, Alexanderplatz 1, 10178 Berlin", text(R.id.sheet_station_tv));
        search("xyz");
        // No match empties the list, shows the query in the not-found text and clears the sheet.
        shows();
        assertEquals("No stations found for \"xyz\"", text(R.id.no_stations_found_tv));
        assertEquals("", text(R.id.sheet_station_tv));
    }

    @Test
    public void pullToRefreshClearsAndLocatesAgain() throws Exception {
        open(true);
        // With the permission granted, locating fails here, and the dialog must be answered before
        // the list shows.
        answer("Location failed", R.id.dialog_positive_button);
        shows(ALL);
        search("spa");
        // The listener is held in the private mListener field; calling it runs a refresh without a
        // swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.stations_container_str))).onRefresh();
        idle();
        // The refresh clears the query and the list, then locating fails again as at startup.
        assertEquals("", searchView().getQuery().toString());
        shows();
        answer("Location failed", R.id.dialog_positive_button);
        shows(ALL);
    }

    @Test
    public void paceStationsNearTheFixAreAddedOnce() {
        Preferences.putBoolean(app, "pace_stations", true);
        // Alexanderplatz was detected in an earlier run
        Preferences.putString(app, "detected_stations", "[" + backend.stations.get(0) + "]");
        open(true);
        fix(52.5219, 13.4132, 10);
        // The stored detection and the fix both point at Alexanderplatz, yet it appears once,
        // followed by the pace stations found near the fix.
        shows("Stations", "Alexanderplatz", "Pace Mitte", "Pace Kreuzberg");
    }
}
