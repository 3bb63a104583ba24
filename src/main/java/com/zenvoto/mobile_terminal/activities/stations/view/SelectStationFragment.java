package com.zenvoto.mobile_terminal.activities.stations.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.tapadoo.alerter.Alerter;
import com.zenvoto.hecfuel.R;
import com.zenvoto.mobile_terminal.activities.FragmentHost;
import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.zenvoto.mobile_terminal.activities.RefreshableActivity;
import com.zenvoto.mobile_terminal.activities.ToolbarActivity;
import com.zenvoto.mobile_terminal.activities.fragments.cards.CardsFragment;
import com.zenvoto.mobile_terminal.activities.fragments.cards.CardsView;
import com.zenvoto.mobile_terminal.activities.fragments.news.NewsActivity;
import com.zenvoto.mobile_terminal.activities.stations.callbacks.SelectPumpFragment;
import com.zenvoto.mobile_terminal.activities.stations.pace.PaceStationFragment;
import com.zenvoto.mobile_terminal.activities.stations.qrcode.QrCodeFragment;
import com.zenvoto.mobile_terminal.activities.stations.view.map.MapFragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import shared.core.app.adapters.StationsAdapter;
import app.shared.core.model.AliasAssertResponse;
import app.shared.core.model.Card;
import app.shared.core.model.CardsResponse;
import app.shared.core.model.FleetCard;
import app.shared.core.model.AliasInsertResponse;
import app.shared.core.model.ApiError;
import shared.core.app.models.Station;
import app.shared.core.network.api.CardsService;
import shared.core.app.network.services.PaceStationsService;
import shared.core.app.network.services.ReservationService;
import shared.core.app.network.services.StationsService;
import shared.core.app.utils.DialogUtils;
import shared.core.app.utils.ErrorCodes;
import shared.core.app.utils.LocationUtils;
import shared.core.app.utils.NetworkUtils;
import shared.core.app.utils.PaymentConstants;
import shared.core.app.utils.Preferences;
import shared.core.app.utils.StationListUtils;
import shared.core.app.utils.ViewUtils;
import shared.core.app.viewmodels.SelectedStationViewModel;
import shared.core.app.viewmodels.StationsViewModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class SelectStationFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, StationListCallback, FuelSelectionCallback,
        StationsAdapter.OnStationListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener, ResultsCallback, CardsView {

    /**
     * Counts location fixes received since the last reset; it is static, so the count carries
     * across instances, and onLocationChanged resets it after an accurate fix or after the retry
     * limit is exceeded.
     */
    private static int locationUpdateCount;
    /**
     * True on a fresh creation and after every onPause; the connection callbacks start location
     * detection only while it is true and the fragment is visible (or the list is empty), then
     * clear it so detection runs once per visit.
     */
    private boolean firstLoad = false;
    /**
     * Used only by the distance check in onStationClicked, which reads the last known location
     * from it.
     */
    private FusedLocationProviderClient locationClient;

    /**
     * Built in onCreate, connected by resetSearch and onConnectionSuspended, disconnected in
     * onDestroyView and set to null in onDestroy.
     */
    private GoogleApiClient googleApiClient = null;
    /**
     * Set once a selected fleet card is found in onCardsLoaded; while it stays true, later card
     * loads skip the default-card prompt and the single-card assertion.
     */
    private boolean fleetCardDefaultSet;
    /**
     * Set in onStationClicked when the clicked station carries e-wallet info; selectStation and
     * the detected-station dialog then use selectEWalletStation for e-wallet users.
     */
    private boolean hasEWalletStation = false;
    /**
     * Computed in onCreateView from the stored payment type; onResultsReceived uses it to decide
     * between loading nearby stations from PaceStationsService and fetching cards.
     */
    private boolean otherPayment;
    /**
     * True while a reservation request is outstanding; onPause keeps dialogs and the spinner open
     * while it is set, and onResume opens the QR code screen when it and pendingNavigation are
     * both set.
     */
    static boolean pendingStationSelect;
    /**
     * Set by onStationChanged once the reservation answer arrives, so onResume can open the QR
     * code screen if the answer came while the fragment was paused.
     */
    private static boolean pendingNavigation;
    private StationsAdapter stationsAdapter;
    /**
     * Working list of stations shared with StationsViewModel; position 0 may be a header row, so
     * code that wants the first real station checks isHeader.
     */
    private ArrayList<Station> stations;
    private AlertDialog locationDetectedDialog;
    private AlertDialog moreStationsDialog;
    private AlertDialog gpsDisabledDialog;
    private AlertDialog outOfRangeDialog;
    private AlertDialog noGpsDialog;
    private SearchView searchView;
    private FrameLayout searchContainer;
    private SelectedStationViewModel selectedStationViewModel;
    private StationsViewModel stationsViewModel;
    private TextView noStationsText;
    private SwipeRefreshLayout refreshLayout;
    private StationsService stationsLoader;
    private ReservationService stationDetailsLoader;
    private PaceStationsService paceLoader;
    private AlertDialog noStationsDialog;
    private AlertDialog serverErrorDialog;
    private AlertDialog locationFailedDialog;
    private AlertDialog noInternetDialog;
    private AlertDialog noGpsSignalDialog;
    private AlertDialog ppoiMatchDialog;
    private AlertDialog aliasFailDialog;
    private AlertDialog noCardAliasDialog;
    private AlertDialog reserveErrorDialog;
    private Location lastLocation;
    /**
     * Dialogs added here are dismissed by onPause unless a station selection is pending.
     */
    private List<AlertDialog> dialogs = new ArrayList<>();
    private FragmentActivity activity;
    /**
     * Set by onConnected before the location check and cleared when the connection fails or is
     * suspended; requestLocation requests updates only while it is true, and onResume uses it to
     * decide on a stale-list reload.
     */
    private static boolean locationPending;
    /**
     * Makes the permission-denied toast appear at most once until onCreate resets it.
     */
    private static boolean deniedToastShown;
    /**
     * Cached singleton handed out by getInstance.
     */
    @SuppressLint("StaticFieldLeak")
    private static SelectStationFragment instance;
    /**
     * True between onPause and onResume; onStationChanged defers opening the QR code screen while
     * it is set.
     */
    private static boolean paused;
    /**
     * Match code received with a successful reservation in onStationChanged and passed on to the
     * QR code screen.
     */
    private String transactionMatchCode = "";
    /**
     * SystemClock.elapsedRealtime of the last reservation request, used by selectStation to ignore
     * repeated taps within 1000 ms.
     */
    private long lastSelectTime = 0;

    /**
     * Shows a five-second news banner; tapping it opens NewsActivity and clears the banner, and
     * newsBannerPending is cleared so the news observer does not show it again.
     */
    private void showNewsBanner() {
        Alerter builder = Alerter.create(activity);
        builder.setText(R.string.news_banner_body);
        builder.setDuration(5000L);
        builder.setBackgroundColorInt(Color.rgb(65, 154, 215));
        builder.setOnClickListener(view -> {
            Intent intent = new Intent(activity, NewsActivity.class);
            startActivity(intent);
            Alerter.clearCurrent(activity);
        });
        builder.show();
        MainActivity.newsBannerPending = false;
    }

    /**
     * Offers the system settings screen when there is no network; Cancel checks connectivity again
     * and restarts the whole station reload through resetStations if it is back, otherwise it only
     * stops the spinners.
     */
    private void showNoInternetDialog() {
        final Intent wifiSettings = new Intent(Settings.ACTION_SETTINGS);
        // The dialog needs a live activity and an attached fragment, so nothing is shown when the
        // fragment is detached.
        if (activity != null && isAdded()) {
            noInternetDialog = DialogUtils.createDialog(activity,
                    activity.getResources().getString(R.string.no_internet_connection_title),
                    activity.getResources().getString(R.string.no_internet_connection_alert_message),
                    activity.getResources().getString(R.string.settings_text),
                    view -> {
                        noInternetDialog.dismiss();
                        activity.startActivity(wifiSettings);
                    }, getResources().getString(R.string.cancel_text),
                    view -> {
                        noInternetDialog.dismiss();
                        if (NetworkUtils.isConnected(activity)) {
                            resetStations();
                        } else {
                            stopRefreshing();
                            if (activity != null) {
                                ((RefreshableActivity) activity).hideProgress();
                            }
                        }
                    });
            noInternetDialog.show();
            dialogs.add(noInternetDialog);
        }
    }

    /**
     * Shown to users paying with another method who have no card alias; the first button opens
     * CardsFragment with dialog_add_card set and selects navigation item 3, while Cancel continues
     * with resetSearch so stations still load.
     */
    private void showNoCardAliasDialog() {
        noCardAliasDialog = DialogUtils.createDialog(activity,
                getResources().getString(R.string.info),
                getResources().getString(R.string.user_has_no_card_alias_message),
                getResources().getString(R.string.go_to_cards),
                view -> {
                    noCardAliasDialog.dismiss();
                    Fragment frag = new CardsFragment();
                    Bundle args = new Bundle();
                    args.putBoolean("dialog_add_card", true);
                    frag.setArguments(args);
                    ((FragmentHost) activity).showFragment(frag, "CARDS_FRAGMENT");
                    ((ToolbarActivity) activity).selectNavigationItem(3, true);
                },
                getResources().getString(R.string.cancel_text),
                view -> {
                    noCardAliasDialog.dismiss();
                    resetSearch();
                });
        noCardAliasDialog.show();
        dialogs.add(noCardAliasDialog);
    }

    /**
     * Shows progress and requests the user's cards; the answer arrives in onCardsLoaded because
     * this fragment is passed as the CardsView callback.
     */
    private void fetchCards() {
        if (activity != null) {
            ((RefreshableActivity) activity).showProgress();
        }
        CardsService.getCards(getContext(), this);
    }

    /**
     * Returns one shared instance, creating it on the first call; the static field keeps it for
     * every later call.
     */
    public static SelectStationFragment getInstance() {
        if (instance == null) {
            instance = new SelectStationFragment();
        }
        return instance;
    }

    /**
     * Hides the soft keyboard using the window token of the focused view; when no view has focus
     * there is nothing to hide and the call is skipped.
     */
    private void hideKeyboard() {
        if (activity != null) {
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Empties the list, adapter and displayed stations only when a reload is due, so a list
     * restored from the view model survives; connecting the client then continues in onConnected
     * or onConnectionFailed.
     */
    private void resetSearch() {

        if (MainActivity.reloadStations) {
            stations.clear();
            stationsAdapter.setStations(null, true);
            stationsViewModel.setDisplayedStations(null);
        }
        googleApiClient.connect();

    }

    /**
     * Returns true when any stored filter is active: user-location search with saved coordinates,
     * a chosen fuel type other than no_selection, charging stations shown, or PaceStation
     * filtering on.
     */
    private boolean hasActiveFilters() {
        boolean hasFilters = false;
        boolean hasUserLocFilter = "user_loc_stations_search".equals(Preferences.getString(getContext(), "filter_search_method"));
        if (hasUserLocFilter) {
            // If user-location search is chosen but either stored coordinate is empty, the method
            // is switched back to all_stations_search and does not count as a filter, so later
            // searches do not filter against missing coordinates.
            if (TextUtils.isEmpty(Preferences.getString(getContext(), "user_latitude"))
                    || TextUtils.isEmpty(Preferences.getString(getContext(), "user_longitude"))) {
                Preferences.putString(getContext(), "filter_search_method", "all_stations_search");
            } else {
                hasFilters = true;
            }
        }
        String fuelType = Preferences.getString(getContext(), "fuel_type_search_value");
        if (!fuelType.isEmpty() && !fuelType.equals("no_selection")) {
            hasFilters = true;
        }
        boolean showEWallet = Preferences.getBoolean(getContext(), "charging_stations_active");
        if (showEWallet) {
            hasFilters = true;
        }
        boolean filterPacePois = Preferences.getBoolean(getContext(), "pace_stations");
        if (filterPacePois) {
            hasFilters = true;
        }
        return hasFilters;
    }

    private boolean isGpsEnabled() {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Sorts preferred stations before the others, then by name, and by address when names are
     * equal; StationListUtils.prepare runs before the sort and StationListUtils.update after it,
     * and an empty or null list is left alone.
     */
    private void sortStations() {
        if (stations != null && !stations.isEmpty()) {
            StationListUtils.prepare(stations);
            Collections.sort(stations, (o1, o2) -> {
                if (o1.isPreferred() != o2.isPreferred()) {
                    // The arguments are swapped so true sorts first: a preferred station named B
                    // comes before a plain station named A, and two plain stations named A are
                    // ordered by address.
                    return Boolean.compare(o2.isPreferred(), o1.isPreferred());
                } else {
                    if (o1.getName().equals(o2.getName())) {
                        return o1.getAddress().compareTo(o2.getAddress());
                    }
                    else {
                        return o1.getName().compareTo(o2.getName());
                    }
                }
            });
            StationListUtils.update(getContext(), stations);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_station, container, false);
        // Reads the payment type once per view creation; the stored value must not be null because
        // equals is called on it.
        otherPayment = Preferences.getString(getContext(), "payment_type_value")
                .equals(PaymentConstants.PaymentType.OTHER_PAYMENT.name());
        // Toolbar setup and search wiring need the host activity as ToolbarActivity, so they are
        // skipped when no activity was captured in onCreate.
        if (activity != null) {
            ((ToolbarActivity) activity).setActionVisibility(View.GONE);
            ((ToolbarActivity) activity).setToolbarTitle(getString(R.string.select_opt_activity_title));
            ((ToolbarActivity) activity).showToolbarButtons(true, true);
            ((ToolbarActivity) activity).selectNavigationItem(0, true);
            SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
            searchView = view.findViewById(R.id.filter_stations_list_sv);
            searchContainer = view.findViewById(R.id.search_view_cont);
            if (searchManager != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
                searchView.setIconifiedByDefault(false);
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);
                // Removing focus keeps the keyboard closed when the screen opens; the query
                // listener still receives typed text.
                searchView.setFocusable(false);
                searchView.clearFocus();
            }
        }
        refreshLayout = view.findViewById(R.id.stations_container_str);
        if (refreshLayout != null) {
            // Pull to refresh clears everything and repeats the full location and loading
            // sequence.
            refreshLayout.setOnRefreshListener(this::resetStations);
        }
        noStationsText = view.findViewById(R.id.no_stations_found_tv);
        RecyclerView recyclerView = view.findViewById(R.id.opts_list_rv);
        sortStations();
        if (recyclerView != null) {
            LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(manager);
            recyclerView.setHasFixedSize(true);
            stationsAdapter = new StationsAdapter(getContext(), this);
            recyclerView.setAdapter(stationsAdapter);
        }
        // Only a creation without saved state counts as a first load for the connection callbacks.
        if (savedInstanceState == null) {
            firstLoad = true;
        }
        // Users paying with another method, not in guest mode and not yet checked, without a card
        // alias, get the no-alias dialog once; the checked flag is stored first so it never
        // repeats, and resetSearch runs only from the dialog's Cancel button.
        if (Preferences.getString(getContext(), "payment_type_value").equals(PaymentConstants.PaymentType.OTHER_PAYMENT.name()) &&
                !Preferences.getBoolean(getContext(), "guest_mode_active") && !Preferences.getBoolean(getContext(), "user_has_alias_checked") &&
                !Preferences.getBoolean(getContext(), "user_has_alias")) {
            Preferences.putBoolean(getContext(), "user_has_alias_checked", true);
            showNoCardAliasDialog();
        } else {
            resetSearch();
        }
        // When the view model already holds loaded stations, such as after returning from another
        // screen, they are shown again with mode back and reloadStations is cleared so the
        // asynchronous onConnected returns without a new location search.
        if (stationsViewModel.isLoaded() && stationsViewModel.getStations() != null) {
            stations.addAll(stationsViewModel.getStations());
            updateStationList("back");
            MainActivity.reloadStations = false;
        } else {
            MainActivity.reloadStations = true;
        }
        // Each news update shows the banner only when the news flag is stored and MainActivity
        // still marks the banner as pending.
        stationsViewModel.getNewsUpdate().observe(getViewLifecycleOwner(), o -> {
            if (Preferences.getBoolean(getContext(), "has_news_flag") && MainActivity.newsBannerPending) {
                showNewsBanner();
            }
        });
        return view;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Emptiness is captured before the flag check, so an empty list triggers location
        // detection even when the first visible load has already happened.
        boolean isEmpty = stations.isEmpty();
        // A cleared reloadStations means the list was restored; the flag is set back to true so
        // the next connection does reload, and this connection does nothing further.
        if (!MainActivity.reloadStations) {
            MainActivity.reloadStations = true;
            return;
        }
        if ((firstLoad && isVisible()) || isEmpty) {
            locationPending = true;
            checkLocationServices();
            firstLoad = false;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            // Both limits come from integer resources: a fix counts as accurate when its reported
            // accuracy is at most location_accuracy, and updates stop after max_location_updates
            // fixes.
            int accuracy = getResources().getInteger(R.integer.location_accuracy);
            int locationRetries = getResources().getInteger(R.integer.max_location_updates);
            // An accurate fix stops the updates, stores the coordinates as preferences used by the
            // user-location filter, keeps the fix for the PaceStationsService lookup, and starts
            // the nearby station search.
            if (location.hasAccuracy() && location.getAccuracy() <= accuracy) {
                locationUpdateCount = 0;
                if (googleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                }
                Preferences.putString(getContext(), "user_latitude", String.valueOf(location.getLatitude()));
                Preferences.putString(getContext(), "user_longitude", String.valueOf(location.getLongitude()));
                Preferences.putBoolean(getContext(), "user_coordinates_saved", true);
                lastLocation = location;
                loadStationsAt(location.getLatitude(), location.getLongitude());
            }
            // The counter also increases after an accurate fix, so it ends at one rather than
            // zero; with a limit of 5, the sixth fix in a row without enough accuracy reaches 6,
            // which is more than 5 and stops the updates.
            locationUpdateCount += 1;
            if (locationUpdateCount > locationRetries) {
                locationUpdateCount = 0;
                if (googleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                }
                if (activity != null && isAdded()) {
                    // After too many inaccurate fixes, the dialog's OK falls back to loading all
                    // stations.
                    noGpsSignalDialog = DialogUtils.createDialog(activity,
                            activity.getResources().getString(R.string.no_gps_signal_title),
                            activity.getResources().getString(R.string.no_gps_signal_body),
                            activity.getResources().getString(R.string.ok_text),
                            view -> {
                                noGpsSignalDialog.dismiss();
                                loadStations();
                            }, null, null);
                    noGpsSignalDialog.show();
                    dialogs.add(noGpsSignalDialog);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e("SELECT_STATION_FRAGMENT", "Error occurred onLocationChanged", e);
        }
    }

    /**
     * Turns off the pull-to-refresh spinner only if it is showing; several loading paths call this
     * before showing their own progress indicator.
     */
    private void stopRefreshing() {
        if (refreshLayout != null) {
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    }
    
    /**
     * Publishes the first real station of the adapter's filtered list to SelectedStationViewModel,
     * skipping a header at position 0, or publishes null when the filtered list is empty or null.
     */
    private void updateSelectedStation() {
        List<Station> items = stationsAdapter.getFilteredStations();
        Station selectedStation;
        if (items != null && !items.isEmpty()) {
            if (items.get(0).isHeader()) {
                selectedStation = items.get(1);
            }
            else {
                selectedStation = items.get(0);
            }
            selectedStationViewModel.setSelectedStation(selectedStation);
            return;
        }
        selectedStationViewModel.setSelectedStation(null);
    }

    /**
     * Loads every station without a position; this is the fallback of each location failure path,
     * and the loaders are created again if onDestroy cleared them.
     */
    private void loadStations() {
        stopRefreshing();
        if (activity != null) {
            ((RefreshableActivity) activity).showProgress();
            if (stationsLoader == null) {
                stationsLoader = new StationsService(this, this, activity);
            }
            if (paceLoader == null) {
                paceLoader = new PaceStationsService(this, activity);
            }
            stationsLoader.loadAll();
            // The stored time of this load is what onResume compares against its ten-minute limit.
            Preferences.putLong(getContext(), "last_stations_update", Calendar.getInstance().getTimeInMillis());
        }

    }

    /**
     * Tries the cached detected stations first: if at least one of them lies in range of the new
     * position, the cache is reused with mode continue and no request is sent; otherwise the stale
     * cache is cleared and nearby stations are requested from the server.
     */
    private void loadStationsAt(double latitude, double longitude) {
        stopRefreshing();
        boolean locationFound = false;
        ArrayList<Station> localStations = Preferences.getDetectedStations(getContext());
        if (localStations != null && localStations.size() > 0) {
            ArrayList<Station> userLocStations = LocationUtils.stationsInRange(latitude,
                    longitude, localStations);
            if (userLocStations.size() > 0) {
                locationFound = true;
                // The whole cached list is added, not only the stations in range, so the list
                // matches what was detected before.
                stations.addAll(localStations);
                stationsViewModel.setStations(stations);
                updateStationList("continue");
            } else {
                Preferences.clearDetectedStations(getContext());
            }
        }
        if (!locationFound) {
            if (activity != null) {
                ((RefreshableActivity) activity).showProgress();
                if (stationsLoader == null) {
                    stationsLoader = new StationsService(this, this, activity);
                }
                stationsLoader.loadNearby(latitude, longitude);
                Preferences.putLong(getContext(), "last_stations_update", Calendar.getInstance().getTimeInMillis());
            }
        }
    }

    private void resetStations() {
        // Clears the query and collapses the search view so the reloaded list is shown unfiltered.
        searchView.setQuery("", false);
        searchView.setIconified(true);
        stations.clear();
        stationsAdapter.setStations(null, true);
        stationsViewModel.setDisplayedStations(null);
        // Restarts the chain from the network and GPS checks rather than loading directly, so a
        // refresh asks for a new position.
        checkLocationServices();
        if (activity != null) {
            // Block touches while the stations reload
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

    }

    /**
     * Requests high-accuracy location updates, every 3 s and at most every 1 s; without fine
     * location permission on Android M and later it loads all stations instead.
     */
    private void requestLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity != null) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    loadStations();
                    return;
                }
            }
        }
        // Marks a reload as due so the stations found for this position replace the current list.
        MainActivity.reloadStations = true;
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(3000L);
        locationRequest.setFastestInterval(1000L);
        // Updates are requested only while locationPending is set and the client is connected;
        // otherwise, for example after a failed connection cleared locationPending, the
        // location-failed dialog is shown and its OK loads all stations.
        if (locationPending && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this)
                    .setResultCallback(status -> {
                        // A rejected request removes the listener and falls back to all stations
                        // through the dialog; an accepted one only swaps the swipe spinner for the
                        // progress indicator while onLocationChanged waits for fixes.
                        if (!status.isSuccess()) {
                            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                            if (activity != null && isAdded()) {
                                locationFailedDialog = DialogUtils.createDialog(activity,
                                        activity.getResources().getString(R.string.location_failed_title),
                                        activity.getResources().getString(R.string.location_failed_body),
                                        activity.getResources().getString(R.string.ok_text),
                                        view -> {
                                            locationFailedDialog.dismiss();
                                            loadStations();
                                        }, null, null);
                                locationFailedDialog.show();
                                dialogs.add(locationFailedDialog);
                            }
                        } else {
                            stopRefreshing();
                            if (activity != null) {
                                ((RefreshableActivity) activity).showProgress();
                            }
                        }
                    });
        } else {
            if (activity != null && isAdded()) {
                locationFailedDialog = DialogUtils.createDialog(activity,
                        activity.getResources().getString(R.string.location_failed_title),
                        activity.getResources().getString(R.string.location_failed_body),
                        activity.getResources().getString(R.string.ok_text),
                        view -> {
                            locationFailedDialog.dismiss();
                            loadStations();
                        }, null, null);
                locationFailedDialog.show();
                dialogs.add(locationFailedDialog);
            }
        }

    }

    /**
     * On a suspended connection during the first visible load, location detection is turned off
     * and the client reconnects; firstLoad is cleared so this happens once.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        if (firstLoad && isVisible()) {
            locationPending = false;
            googleApiClient.connect();
            firstLoad = false;
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Uses the same restored-list check as onConnected, so a failed connection after back
        // navigation also leaves the list untouched.
        if (!MainActivity.reloadStations) {
            MainActivity.reloadStations = true;
            return;
        }
        // With locationPending cleared, the chain reaches requestLocation's failure branch when
        // GPS is on and permission is granted, and its dialog falls back to all stations.
        if (firstLoad && isVisible()) {
            locationPending = false;
            checkLocationServices();
            firstLoad = false;
        }
    }

        /**
         * First step of the location chain: with no network the no-internet dialog is shown,
         * otherwise GPS is checked.
         */
        private void checkLocationServices() {
        if (activity != null) {
            if (!NetworkUtils.isConnected(activity)) {
                showNoInternetDialog();
            } else {
                promptGpsSettings();
            }
        }

    }

    /**
     * With GPS off, the dialog offers the location settings or, on Cancel, loads all stations;
     * with GPS on, the permission step follows, and if no LocationManager is available nothing
     * further happens.
     */
    private void promptGpsSettings() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        final Intent gpsSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (activity != null && isAdded()) {
                noGpsDialog =
                        DialogUtils.createDialog(activity,
                                activity.getResources().getString(R.string.no_gps_connection_title),
                                activity.getResources().getString(R.string.no_GPS_connection_alert_message),
                                activity.getResources().getString(R.string.settings_text),
                                view -> {
                                    noGpsDialog.dismiss();
                                    activity.startActivity(gpsSettings);
                                }, getResources().getString(R.string.cancel_text),
                                view -> {
                                    noGpsDialog.dismiss();
                                    loadStations();
                                });
                noGpsDialog.show();
                dialogs.add(noGpsDialog);
            }
        } else if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            requestLocationPermission();
        }

    }

    /**
     * Asks for fine location permission under request code 131, which onRequestPermissionsResult
     * matches; with permission already granted it goes straight to requestLocation.
     */
    private void requestLocationPermission() {
        if (activity != null) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 131);
            } else {
                requestLocation();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == 131) {
            // Set to true so the stations loaded after the permission prompt reach the list.
            MainActivity.reloadStations = true;
            // A grant continues with the location request; a denial or an empty result array, as
            // when the prompt is cancelled, shows the toast once and loads all stations.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocation();
            } else {
                if (!deniedToastShown) {
                    Toast.makeText(getContext(),
                            getResources().getString(R.string.location_denied_title), Toast.LENGTH_LONG).show();
                    deniedToastShown = true;
                }
                loadStations();
            }
        }
    }

    /**
     * Adds a station reported by a loader unless a non-header entry with the same id is already
     * listed, then publishes the list and refreshes it with mode continue; nothing happens while
     * the fragment is detached.
     */
    @Override
    public void onStationAdded(Station station) {
        if (activity == null || !isAdded()) {
            return;
        }
        boolean stationExists = false;
        for (Station s : stations) {
            if (!s.isHeader() && s.getId().equals(station.getId())) {
                stationExists = true;
                break;
            }
        }
        if (!stationExists) {
            stations.add(station);
            stationsViewModel.setStations(stations);
            updateStationList("continue");
            // The map's change flag is cleared because the list now already includes this station,
            // so onResume does not refresh again for it.
            MapFragment.stationsChanged = false;
        }
    }

    @Override
    public void onFilterChanged(String filterValue) {
        // Filter text is forwarded to PaceStationsService as a search.
        paceLoader.search(filterValue);
    }

    @Override
    public boolean onClose() {
        // Closing the search view shows the full list again; returning false leaves the default
        // close handling to SearchView.
        stationsAdapter.filter("");
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the default submit handling to SearchView after the list is
        // filtered.
        stationsAdapter.filter(query);
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is captured once here and reused by every later callback, so it is null
        // only if the fragment had no host at creation.
        activity = getActivity();
        locationClient = LocationServices.getFusedLocationProviderClient(activity);
        if (activity != null) {
            GoogleApiClient.Builder apiBuilder = new GoogleApiClient.Builder(activity.getApplicationContext());
            apiBuilder.addConnectionCallbacks(this);
            apiBuilder.addOnConnectionFailedListener(this);
            apiBuilder.addApi(LocationServices.API);
            googleApiClient = apiBuilder.build();
            // View models come from the activity's ViewModelProvider, so their state outlives this
            // fragment's view and survives back navigation.
            selectedStationViewModel = new ViewModelProvider(activity).get(SelectedStationViewModel.class);
            stationsViewModel = new ViewModelProvider(activity).get(StationsViewModel.class);
            stationsLoader = new StationsService(this, this, activity);
            paceLoader = new PaceStationsService(this, activity);
        }
        stations = new ArrayList<>();
        // A new instance always starts with a reload due and the denied toast allowed again.
        MainActivity.reloadStations = true;
        deniedToastShown = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops this instance from receiving callbacks from the client after it is
        // destroyed.
        googleApiClient.unregisterConnectionCallbacks(this);
        googleApiClient.unregisterConnectionFailedListener(this);
        googleApiClient = null;
        stationDetailsLoader = null;
        stationsLoader = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Location updates are removed before disconnecting so no fix reaches a fragment without a
        // view; onCreateView's resetSearch connects again.
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }

    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filtering starts at three characters: typing ab shows the full list, typing abc filters
        // it, and nothing is filtered while the list is empty.
        if (stations.size() > 0) {
            if (newText.length() >= 3) {
                stationsAdapter.filter(newText);
            } else {
                stationsAdapter.filter("");
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
        // Setting firstLoad makes the next connection repeat location detection once the fragment
        // is visible again.
        paused = true;
        firstLoad = true;
        // While a reservation is pending, open dialogs and the spinner are kept for the user's
        // return; otherwise every shown dialog in the list is dismissed.
        if (!pendingStationSelect) {
            if (activity != null && !activity.isDestroyed()) {
                for (AlertDialog dialog : dialogs) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
            stopRefreshing();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        hideKeyboard();
        // The stale check applies only after a location search has started and while no
        // reservation is pending; a list last updated twelve minutes ago gives 720000 ms, more
        // than 600000, and is reloaded if the client is connected.
        if (locationPending && !pendingStationSelect) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            long lastStationsUpdate = Preferences.getLong(getContext(), "last_stations_update");
            // reload when the last update is older than ten minutes
            if (currentTime - lastStationsUpdate > 600000) {
                MainActivity.reloadStations = true;
                if (googleApiClient.isConnected()) {
                    resetStations();
                }
            }
        }
        // Returning from the map refreshes the list only if the map changed the stations, and
        // clears both map flags.
        if (MapFragment.visited) {
            if (MapFragment.stationsChanged) {
                updateStationList("continue");
                MapFragment.stationsChanged = false;
            }
            MapFragment.visited = false;
        } else if (pendingStationSelect && pendingNavigation) {
            String station = Preferences.getString(getContext(), "selected_station");
            Station selectedStation = new Gson().fromJson(station, Station.class);
            if (!paused) {
                openQrCode(selectedStation);
                pendingStationSelect = false;
                pendingNavigation = false;
            }
        }

    }

    /**
     * Handles the result of asserting a card alias: any result other than status success shows the
     * failure dialog, success loads the cards again, and in both cases the default fleet card is
     * marked as set.
     */
    @Override
    public void onAliasAsserted(AliasAssertResponse result, ApiError responseInfo) {
        if (activity != null) {
            ((RefreshableActivity) activity).hideProgress();
        }
        if (result == null || !Objects.equals(result.getStatus(), "success")) {
            if (activity != null && isAdded()) {
                aliasFailDialog =
                        DialogUtils.createDialog(activity,
                                getResources().getString(R.string.fail_alias_assert_insert_header),
                                getResources().getString(R.string.fail_alias_assert_insert_body),
                                activity.getResources().getString(R.string.ok_text),
                                view -> aliasFailDialog.dismiss(),
                                null, null);
                aliasFailDialog.show();
            }
        } else if (Objects.equals(result.getStatus(), "success")) {
            fetchCards();
        }
        Preferences.putBoolean(getContext(), "default_fleet_card_set", true);
    }

    @Override
    public void onFleetCardAsserted(AliasAssertResponse result, ApiError info) {

    }

    @Override
    public void onOtherCardAsserted(AliasAssertResponse result, ApiError info) {

    }

    @Override
    public void onCardsSaved(ArrayList<Card> aliases, ApiError responseInfo) {
    }

    /**
     * Stores the PIN and mileage flags of the fleet card marked as selected; with none selected,
     * two or more cards open CardsFragment to choose a default, and a single card is asserted as
     * the alias.
     */
    @Override
    public void onCardsLoaded(CardsResponse cards, ApiError responseInfo) {
        if (activity != null) {
            ((RefreshableActivity) activity).hideProgress();
        }
        if (cards != null) {
            // Only the first selected card is used; the loop stops there.
            for (FleetCard fleetCard : cards.getFleetCards()) {
                if (fleetCard.isSelected()) {
                    fleetCardDefaultSet = true;
                    Preferences.putBoolean(getContext(), "default_fleet_card_set", true);
                    boolean ignorePin = !fleetCard.isPinRequired();
                    boolean mileageReq = fleetCard.isMileageRequested();
                    Preferences.putBoolean(getContext(), "ignore_pin_flag", ignorePin);
                    Preferences.putBoolean(getContext(), "request_mileage", mileageReq);
                    break;
                }
            }
        }
        if (!fleetCardDefaultSet && cards != null) {
            // CardsFragment is opened with arguments to set a default card, show a back button and
            // name this fragment as the origin.
            if (cards.getFleetCards().size() >= 2) {
                Preferences.putBoolean(getContext(), "default_fleet_card_set", false);
                Fragment frag = new CardsFragment();
                Bundle args = new Bundle();
                args.putBoolean("set_default_fleet_card", true);
                args.putBoolean("enable_back_button", true);
                args.putString("fragment_name", "SELECT_STATION_FRAGMENT");
                frag.setArguments(args);
                ((FragmentHost) activity).showFragment(frag, "CARDS_FRAGMENT");
                ((ToolbarActivity) activity).selectNavigationItem(3, true);
            } else if (!cards.getFleetCards().isEmpty()) {
                FleetCard card = cards.getFleetCards().get(0);
                int year = 0;
                String month = "";
                // The expiry text is cut by position, characters 0 to 3 as the year and 5 to 6 as
                // the month, so it must have a form like YYYY-MM; without an expiry the year stays
                // 0 and the month empty.
                if (card.getExpiryDate() != null) {
                    year = Integer.parseInt(card.getExpiryDate().substring(0, 4));
                    month = card.getExpiryDate().substring(5, 7);
                }
                boolean isDefault = card.isSelected();
                if (isDefault) {
                    boolean ignorePin = !card.isPinRequired();
                    boolean mileageReq = card.isMileageRequested();
                    Preferences.putBoolean(getContext(), "ignore_pin_flag", ignorePin);
                    Preferences.putBoolean(getContext(), "request_mileage", mileageReq);
                }
                String aliasName = card.getCardType();
                // The alias is built with type FLEETCARD, the card type as alias name and the
                // card's selected state as the default flag.
                Card cardAlias = new Card(card.getId(), null, null, "FLEETCARD", card.getNumber(),
                        aliasName, null, year, month, null,
                        null, null, isDefault);
                // The assertion result returns through onAliasAsserted, which fetches the cards
                // again on success.
                selectFleetCard(cardAlias);
            }
        }

    }

    @Override
    public void onCardDeleted(ApiError responseInfo) {

    }

    @Override
    public void onAliasInserted(AliasInsertResponse data, ApiError info) {

    }

    /**
     * Converts HTML to plain text, using FROM_HTML_MODE_LEGACY from Android N and the older
     * one-argument call before it.
     */
    private static String stripHtml(String html) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result.toString();
    }

    /**
     * With exactly one real station (one entry, or a header plus one), it is cached and a
     * confirmation dialog names it; confirming selects it through the e-wallet path or
     * onStationClicked, and cancelling loads all stations and clears the cache.
     */
    private void showDetectedStations(ArrayList<Station> stations) {
        Station station;
        if (stations.size() == 1
                || (stations.size() == 2 && stations.get(0).isHeader())) {
            Preferences.saveDetectedStations(getContext(), stations);
            if (stations.size() == 1) {
                station = stations.get(0);
            } else {
                station = stations.get(1);
            }
            Station publicStation = stations.get(0).isHeader() ? stations.get(1) : stations.get(0);
            String stationName = publicStation.toString();
            String msg = String.format(activity.getResources().getString(R.string.location_detected_body),
                    stationName);
            if (activity == null) {
                return;
            }
            locationDetectedDialog =
                    DialogUtils.createDialog(activity,
                            activity.getResources().getString(R.string.location_detected_title),
                            stripHtml(msg),
                            activity.getResources().getString(R.string.confirm_text),
                            view -> {
                                locationDetectedDialog.dismiss();
                                if (Preferences.getBoolean(getContext(), "is_car_e_wallet_user") && hasEWalletStation) {
                                    stationsLoader.selectEWalletStation(station);
                                    ((RefreshableActivity) activity).showProgress();
                                } else {
                                    onStationClicked(station);
                                }
                            }, getResources().getString(R.string.cancel_text),
                            view -> {
                                locationDetectedDialog.dismiss();
                                loadStations();
                                Preferences.clearDetectedStations(getContext());
                            });
            locationDetectedDialog.show();
            dialogs.add(locationDetectedDialog);
        } else if (stations.size() >= 2) {
            if (activity == null) {
                return;
            }
            moreStationsDialog =
                    DialogUtils.createDialog(activity,
                            activity.getResources().getString(R.string.location_detected_title),
                            activity.getResources().getString(R.string.more_stations_located),
                            activity.getResources().getString(R.string.ok_text),
                            view -> moreStationsDialog.dismiss(),
                            getResources().getString(R.string.cancel_text),
                            view -> {
                                moreStationsDialog.dismiss();
                                loadStations();
                                Preferences.clearDetectedStations(getContext());
                            });
            moreStationsDialog.show();
            dialogs.add(moreStationsDialog);
        }

    }

    /**
     * Asserts the card as the active alias by its card number; the answer arrives in
     * onAliasAsserted.
     */
    private void selectFleetCard(Card alias) {
        String numberCard = alias.getCardNumber();
        CardsService.assertAlias(getContext(), this, numberCard, true);
    }

    /**
     * Outdoor stations and users paying with another method go straight to the next screen; other
     * stations need a reservation first, and the QR code screen follows once onStationChanged
     * confirms it.
     */
    private void selectStation(Station station) {
        if (activity != null) {
            String paymentType = Preferences.getString(getContext(), "payment_type_value");
            if (station.getEnvironment().equals("Outdoor") ||
                    paymentType.equals(PaymentConstants.PaymentType.OTHER_PAYMENT.name())) {
                Bundle stationInfo = new Bundle();
                stationInfo.putSerializable("selected_station", station);
                Preferences.putBoolean(getContext(), "display_cards_popup", true);
                Fragment frag;
                // A PaceStation opens PaceStationFragment, an e-wallet user with an e-wallet
                // station goes through selectEWalletStation, and any other station opens
                // SelectPumpFragment.
                if (station.getType().equals("PaceStation")) {
                    frag = new PaceStationFragment();
                    frag.setArguments(stationInfo);
                    ((FragmentHost) activity).showFragment(frag, "PACE_STATION_FRAGMENT");
                } else if (Preferences.getBoolean(getContext(), "is_car_e_wallet_user") && hasEWalletStation) {
                    stationsLoader.selectEWalletStation(station);
                    ((RefreshableActivity) activity).showProgress();
                } else {
                    frag = new SelectPumpFragment();
                    frag.setArguments(stationInfo);
                    ((FragmentHost) activity).showFragment(frag, "SELECT_PUMP_FRAGMENT");
                }
                // The list shown by the adapter is copied into the working list so it is kept when
                // the user returns.
                if (stationsAdapter != null && stationsAdapter.getStations() != null) {
                    stations = new ArrayList<>(stationsAdapter.getStations());
                }
                selectedStationViewModel.setSelectedStation(station);
            } else {
                // Repeated taps are throttled: a tap at 5000 ms elapsed time starts a reservation
                // and one at 5600 ms is ignored because less than 1000 ms has passed.
                if (SystemClock.elapsedRealtime() - lastSelectTime < 1000) {
                    return;
                }
                lastSelectTime = SystemClock.elapsedRealtime();
                if (activity != null) {
                    ((RefreshableActivity) activity).showProgress();
                }
                // The station is stored as JSON so onResume can restore it if the reservation
                // answer arrives while the fragment is paused.
                String json = new Gson().toJson(station);
                Preferences.putString(getContext(), "selected_station", json);
                if (stationDetailsLoader == null) {
                    stationDetailsLoader = new ReservationService(this, activity);
                }
                stationDetailsLoader.reserve(station);
                // pendingNavigation stays false until onStationChanged reports the reservation
                // answer.
                pendingStationSelect = true;
                pendingNavigation = false;
            }
        }
    }

    /**
     * Opens QrCodeFragment for an indoor transaction with the stored match code, replacing the
     * content container with slide animations and adding the change to the back stack so Back
     * returns here.
     */
    private void openQrCode(Station station) {
        Bundle stationInfo = new Bundle();
        stationInfo.putString("environment_in_use", "indoor");
        stationInfo.putString("transaction_match_code", transactionMatchCode);
        stationInfo.putSerializable("selected_station", station);
        Fragment frag = new QrCodeFragment();
        frag.setArguments(stationInfo);
        ((RefreshableActivity) activity).hideProgress();
        if (activity != null) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left,
                    R.anim.pull_in_left, R.anim.push_out_right);
            transaction.replace(R.id.content, frag, "QRCODE_FRAGMENT");
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Opens a maps app at the station through a geo URI whose query and label are the coordinates;
     * with latitude 1.5 and longitude 2.5 the URI is geo:1.5,2.5?q=1.5,2.5 (1.5 2.5).
     */
    private void navigateToStation(Station station) {
        LatLng location = new LatLng(station.getLatitude(), station.getLongitude());
        String uri = "";
        try {
            String label = location.latitude + " " + location.longitude;
            uri = "geo:" + location.latitude
                    + "," + location.longitude + "?q=" + location.latitude + "," + location.longitude
                    + " (" + label + ")";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException activityNotFoundException) {
            // If no activity handles the intent with FLAG_ACTIVITY_NEW_TASK, it is tried again
            // without the flag, and a toast is shown if that also fails.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(uri));
                startActivity(intent);
            } catch (ActivityNotFoundException activityNotFoundException2) {
                Toast.makeText(getContext(), "This feature requires the Maps app", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The search mode is one of back, continue, empty_list or stations_found_in_area; active
     * filters, a loaded view model or mode continue lead to a server search, otherwise the
     * unfiltered working list is shown directly.
     */
    private void updateStationList(String searchMode) {
        boolean hasFilters = hasActiveFilters();
        boolean onResume = stationsViewModel.isLoaded();
        if (hasFilters || onResume || searchMode.equals("continue")) {
            // Mode back restores an already displayed list, so no progress indicator is shown for
            // it.
            if (!searchMode.equals("back")) {
                if (activity != null) {
                    ((RefreshableActivity) activity).showProgress();
                }
            }
            // For stations found in the area only the detection dialogs are shown here and no
            // search is sent.
            if (searchMode.equals("stations_found_in_area")) {
                showDetectedStations(stations);
            } else if (MainActivity.reloadStations) {
                if (activity != null) {
                    ((RefreshableActivity) activity).showProgress();
                }
                // The stored list of ids is read from JSON and passed with the stored fuel type
                // and the search mode; the filtered results come back through onResultsReceived.
                String storedStationIds = Preferences.getString(activity, "mandator_guid_array_list_key");
                List<String> ids = new Gson().fromJson(storedStationIds, new TypeToken<List<String>>() {}.getType());
                stationsLoader.searchStations(Preferences.getString(activity, "fuel_type_search_value"),
                        (ArrayList<String>) ids, searchMode);
            }
        } else {
            // The direct path shows the list as it is, runs the detection dialogs for area mode,
            // and enables the search box.
            stationsAdapter.setStations(stations, true);
            stationsViewModel.setDisplayedStations(stations);
            if (searchMode.equals("stations_found_in_area")) {
                showDetectedStations(stations);
            }
            if (activity != null) {
                ((RefreshableActivity) activity).hideProgress();
            }
            ViewUtils.setEnabled(true, searchContainer);
        }

    }

    /**
     * Called with the reservation answer: the match code is kept and navigation is marked ready;
     * the QR code screen opens now unless the fragment is paused, in which case onResume opens it.
     */
    @Override
    public void onStationChanged(Station station, String matchCode, boolean isForReserve) {
        if (activity != null) {
            transactionMatchCode = matchCode;
            pendingNavigation = true;
            if (!paused) {
                openQrCode(station);
                pendingStationSelect = false;
            }
        }
    }

    @Override
    public void onStationClicked(Station station) {
        // With the distance check on, the last known location must lie within the stored
        // reserve_station_distance of the station before it is checked with the server; without
        // the check the station is sent straight away.
        boolean checkDistance = Preferences.getBoolean(getContext(), "is_distance_check_on");
        // Once a clicked station has e-wallet info the flag stays set for later selections on this
        // instance.
        if (station.getEWalletInfo() != null) {
            hasEWalletStation = true;
        }
        if (checkDistance) {
            Log.d("DISTANCE FLOW", "onClick: DISTANCE FLOW ON");
            int range = Preferences.getInt(getContext(), "reserve_station_distance");
            boolean isLocationEnabled = LocationUtils.isLocationEnabled(getContext());
            if (isLocationEnabled) {
                Log.d("DISTANCE FLOW", "onClick: LOCATION ENABLED");
                locationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // A null last location ends the flow without a dialog or progress
                        // indicator.
                        if (location != null) {
                            boolean inRange = LocationUtils.isInRange(location.getLatitude(), location.getLongitude(),
                                    station, range);
                            if (inRange) {
                                Log.d("DISTANCE FLOW", "onClick: IN RANGE");
                                ArrayList<Station> stationList = new ArrayList<>();
                                stationList.add(station);
                                // The single station is sent for checking in a one-element list,
                                // with progress shown until the answer arrives.
                                stationsLoader.checkStations(stationList);
                                ((RefreshableActivity) getActivity()).showProgress();

                            } else {
                                Log.d("DISTANCE FLOW", "onClick: OUT OF RANGE");
                                // Outside the range the user can start navigation to the station
                                // instead.
                                outOfRangeDialog =
                                        DialogUtils.createDialog(activity,
                                                "Out Of Range", "The station you are trying to access is out of range.",
                                                getString(R.string.bottom_sheet_navigate_button_text),
                                                view -> {
                                                    outOfRangeDialog.dismiss();
                                                    navigateToStation(station);
                                                },
                                                getResources().getString(R.string.ok_text),
                                                view -> outOfRangeDialog.dismiss());
                                outOfRangeDialog.show();
                                dialogs.add(outOfRangeDialog);
                            }
                        }
                    }
                });
            } else {
                Log.d("DISTANCE FLOW", "onClick: LOCATION DISABLED");
                // With location services off, OK opens the location settings and Cancel only
                // closes the dialog.
                gpsDisabledDialog =
                        DialogUtils.createDialog(activity,
                                getString(R.string.no_gps_connection_title),
                                "Please enable location services to access station",
                                getString(R.string.ok_text),
                                view -> {
                                    gpsDisabledDialog.dismiss();
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                },
                                getResources().getString(R.string.cancel_label),
                                view -> gpsDisabledDialog.dismiss());
                gpsDisabledDialog.show();
                dialogs.add(gpsDisabledDialog);
            }
        } else {
            ArrayList<Station> stationList = new ArrayList<>();
            stationList.add(station);
            stationsLoader.checkStations(stationList);
            ((RefreshableActivity) getActivity()).showProgress();
        }
    }

    /**
     * Attaches the fleet card number and mileage to the station; if either is null, a dialog
     * offering navigation is shown instead of pump selection.
     */
    @Override
    public void onStationUpdated(Station station,
                                 String fleetCardNumber, String fleetMileage) {
        ((RefreshableActivity) activity).hideProgress();
        Bundle stationInfo = new Bundle();
        station.setFleetMileage(fleetMileage);
        station.setFleetCardNumber(fleetCardNumber);
        stationInfo.putSerializable("selected_station", station);
        if (fleetCardNumber == null || fleetMileage == null) {
            ppoiMatchDialog =
                    DialogUtils.createDialog(activity,
                            getString(R.string.ppoi_matching_dialog_title),
                            getString(R.string.ppoi_matching_dialog_text),
                            getString(R.string.bottom_sheet_navigate_button_text),
                            view -> {
                                ppoiMatchDialog.dismiss();
                                navigateToStation(station);
                            }, getResources().getString(R.string.ok_text),
                            view -> ppoiMatchDialog.dismiss());
            ppoiMatchDialog.show();
            dialogs.add(ppoiMatchDialog);
        } else {
            Fragment frag = new SelectPumpFragment();
            frag.setArguments(stationInfo);
            ((FragmentHost) activity).showFragment(frag, "SELECT_PUMP_FRAGMENT");
        }
    }

    /**
     * Reservation failure: both pending flags are cleared so onResume and onPause stop waiting,
     * and a numeric error code is replaced by its message before the dialog shows it.
     */
    @Override
    public void onStationStatus(@NonNull String status, @NonNull Boolean active) {
        pendingStationSelect = false;
        pendingNavigation = false;
        if (activity != null && isAdded()) {
            if (ErrorCodes.isErrorCode(status)) {
                status =
                        ErrorCodes.getMessage(Integer.parseInt(status), getContext());
            }
            String errorHeader = getResources().getString(R.string.fail_to_reserve_station);
            if (activity != null) {
                reserveErrorDialog =
                        DialogUtils.createDialog(activity, errorHeader, status,
                                activity.getResources().getString(R.string.ok_text),
                                view -> reserveErrorDialog.dismiss(),
                                null, null);
                reserveErrorDialog.show();
            }
        }
        if (activity != null) {
            ((RefreshableActivity) activity).hideProgress();
        }

    }

    /**
     * Hands the first real station of the loader's answer, skipping a header at position 0, to
     * selectStation.
     */
    @Override
    public void onStationsLoaded(ArrayList<Station> stations) {
        Station station;
        if (stations.get(0).isHeader()) {
            station = stations.get(1);
        } else {
            station = stations.get(0);
        }
        ((RefreshableActivity) getActivity()).hideProgress();
        selectStation(station);
    }

    /**
     * Replaces the working list with every station from the server, marks the view model as loaded
     * and refreshes with mode empty_list; because isLoaded is now true, updateStationList runs a
     * server search when a reload is due.
     */
    @Override
    public void onStationsRetrieved(ArrayList<Station> stations) {
        if (activity != null && isAdded()) {
            this.stations.clear();
            if (stations != null) {
                this.stations.addAll(stations);
                stationsViewModel.setStations(stations);
                stationsViewModel.setLoaded(true);
                updateStationList("empty_list");
            } else {
                // A null answer is treated as a server error: the dialog is shown and both
                // spinners stop.
                serverErrorDialog =
                        DialogUtils.createDialog(activity,
                                activity.getResources().getString(R.string.server_error_title),
                                activity.getResources().getString(R.string.server_error_stations_retrieving),
                                activity.getResources().getString(R.string.ok_text),
                                view -> serverErrorDialog.dismiss(),
                                null, null);
                serverErrorDialog.show();
                dialogs.add(serverErrorDialog);
                if (activity != null) {
                    ((RefreshableActivity) activity).hideProgress();
                }
                stopRefreshing();
            }
        }
    }

    @Override
    public void onResultsReceived(ArrayList<Station> results, String currentSearchMode) {
        ArrayList<Station> filteredStations = new ArrayList<>();
        String filterCriterion = Preferences.getString(activity, "filter_search_method");
        int radius = Preferences.getInt(activity, "radius_search_value");
        boolean showEWallet = Preferences.getBoolean(activity, "charging_stations_active");
        // Header rows are dropped, so the shown list has none.
        for (Station s : results) {
            if (!s.isHeader()) {
                // The user-location radius applies only when it is not 0 and user-location search
                // is chosen; without stored coordinates in that mode no station is kept.
                boolean userLocSearchFilter = radius != 0 &&
                        "user_loc_stations_search".equals(filterCriterion);
                if (userLocSearchFilter) {
                    String latitude = Preferences.getString(activity, "user_latitude");
                    String longitude = Preferences.getString(activity, "user_longitude");
                    if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                        double lat = Double.parseDouble(latitude);
                        double lng = Double.parseDouble(longitude);
                        double distance = LocationUtils.distance(lat, lng, s.getLatitude(), s.getLongitude());
                        // The radius is taken in kilometres and compared with radius times 1000,
                        // and values below 1 count as 1: with a radius of 5 the limit is 5000, so
                        // a station at a distance of 4200 is kept and one at 5100 is dropped.
                        int radiusInMeters = radius < 1 ? 1 * 1000 : radius * 1000;
                        boolean inUserRadius = distance < radiusInMeters;
                        if (inUserRadius) {
                            filteredStations.add(s);
                        }
                    }
                } else {
                    filteredStations.add(s);
                }
                // Charging stations are removed afterwards unless charging stations are enabled in
                // the filters.
                if (!showEWallet && s.getType().equals("ChargingStation")) {
                    filteredStations.remove(s);
                }
            }
        }
        StationListUtils.update(activity, filteredStations);
        stationsAdapter.setStations(filteredStations, true);
        stationsViewModel.setDisplayedStations(filteredStations);
        if (filteredStations.size() > 0) {
            if (currentSearchMode.equals("stations_found_in_area")) {
                showDetectedStations(filteredStations);
            }
            // On Android M and later, users paying with another method who enabled PaceStation
            // filtering with GPS on also get nearby stations from PaceStationsService for the last
            // accurate fix.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (otherPayment) {
                    if (Preferences.getBoolean(getContext(), "pace_stations") && isGpsEnabled()) {
                        paceLoader.loadNearby(lastLocation);
                    }
                }
            }
            if (noStationsText != null) {
                noStationsText.setVisibility(View.INVISIBLE);
            }
            if (refreshLayout != null) {
                refreshLayout.setVisibility(View.VISIBLE);
            }
            ViewUtils.setEnabled(true, searchContainer);
        } else {
            // An empty result shows the no-stations text and a dialog: mode empty_list blames the
            // filters and any other mode reports no nearby station, and OK loads all stations.
            String msgNoStations = activity.getResources().getString(R.string.no_stations_by_filter);
            if (noStationsText != null) {
                noStationsText.setText(msgNoStations);
                noStationsText.setVisibility(View.VISIBLE);
            }
            if (refreshLayout != null) {
                refreshLayout.setVisibility(View.VISIBLE);
            }
            if (currentSearchMode.equals("empty_list")) {
                noStationsDialog =
                        DialogUtils.createDialog(activity,
                                activity.getResources().getString(R.string.no_stations_found),
                                activity.getResources().getString(R.string.no_stations_by_filter),
                                activity.getResources().getString(R.string.ok_text),
                                view -> {
                                    noStationsDialog.dismiss();
                                    loadStations();
                                }, null, null);
            } else {
                noStationsDialog =
                        DialogUtils.createDialog(activity,
                                activity.getResources().getString(R.string.no_near_station_title),
                                activity.getResources().getString(R.string.no_near_station_body),
                                activity.getResources().getString(R.string.ok_text),
                                view -> {
                                    noStationsDialog.dismiss();
                                    loadStations();
                                }, null, null);
            }
            noStationsDialog.show();
            dialogs.add(noStationsDialog);
            // The fuel type filter is reset and, in user-location mode, the radius is set to 0, so
            // the next search is not filtered away again; search stays disabled until stations are
            // shown.
            Preferences.putString(activity, "fuel_type_search_value", "no_selection");
            boolean isUserLocMode = "user_loc_stations_search".equals(filterCriterion);
            if (isUserLocMode) {
                Preferences.putInt(activity, "radius_search_value", 0);
            }
            ViewUtils.setEnabled(false, searchContainer);
        }

        if (activity != null) {
            ((RefreshableActivity) activity).hideProgress();
        }
        // Users not paying with another method have their cards loaded after every result so the
        // default fleet card can be set.
        if (!otherPayment) {
            fetchCards();
        }
    }

    /**
     * Handles the nearby search answer: unless the first station's response text is the string
     * null, the list is replaced and shown with mode stations_found_in_area; a null text with a
     * single entry clears the cache and reports no nearby station, and with more entries nothing
     * is shown.
     */
    @Override
    public void onStationsSelected(ArrayList<Station> stations) {
        if (activity != null && isAdded()) {
            if (stations != null) {
                String serverResponse = stations.get(0).getResponse();
                if (!serverResponse.equals("null")) {
                    this.stations.clear();
                    this.stations.addAll(stations);
                    stationsViewModel.setStations(stations);
                    updateStationList("stations_found_in_area");
                } else if (serverResponse.equals("null")) {
                    if (stations.size() == 1) {
                        Preferences.clearDetectedStations(getContext());
                        if (activity != null) {
                            noStationsDialog =
                                    DialogUtils.createDialog(activity,
                                            activity.getResources().getString(R.string.no_near_station_title),
                                            activity.getResources().getString(R.string.no_near_station_body),
                                            activity.getResources().getString(R.string.ok_text),
                                            view -> {
                                                noStationsDialog.dismiss();
                                                loadStations();
                                            }, null, null);
                            noStationsDialog.show();
                            dialogs.add(noStationsDialog);
                        }
                    }
                }

            } else {
                // A null list clears the detected cache and shows the server error; every path
                // ends by hiding progress and the swipe spinner.
                Preferences.clearDetectedStations(getContext());
                if (activity != null) {
                    serverErrorDialog =
                            DialogUtils.createDialog(activity,
                                    activity.getResources().getString(R.string.server_error_title),
                                    activity.getResources().getString(R.string.server_error_stations_retrieving),
                                    activity.getResources().getString(R.string.ok_text),
                                    view -> serverErrorDialog.dismiss(),
                                    null, null);
                    serverErrorDialog.show();
                    dialogs.add(serverErrorDialog);
                }
            }
        }
        if (activity != null) {
            ((RefreshableActivity) activity).hideProgress();
        }
        stopRefreshing();

    }

    /**
     * With an active search of at least three characters, the not-found text is formatted with the
     * query and replaces the list; in every other case the list is shown and the text hidden, and
     * the selected station is then updated from the filtered list.
     */
    @Override
    public void updateEmptyView(boolean searchActive, String searchQuery) {
        if (searchActive) {
            if (activity != null && searchQuery != null && !searchQuery.equals("") && searchQuery.length() >= 3) {
                String noStationsMsg =
                        String.format(activity.getResources().getString(R.string.no_stations_found_through_filtering_text), searchQuery);
                if (noStationsText != null) {
                    noStationsText.setText(noStationsMsg);
                    noStationsText.setVisibility(View.VISIBLE);
                }
                if (refreshLayout != null) {
                    refreshLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                if (noStationsText != null) {
                    noStationsText.setVisibility(View.INVISIBLE);
                }
                if (refreshLayout != null) {
                    refreshLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (noStationsText != null) {
                noStationsText.setVisibility(View.INVISIBLE);
            }
            if (refreshLayout != null) {
                refreshLayout.setVisibility(View.VISIBLE);
            }
        }
        updateSelectedStation();
    }

    /**
     * Both checks report whether the fragment is attached to its activity.
     */
    @Override
    public boolean isSelectionMode() {
        return isAdded();
    }

    @Override
    public boolean isAttached() {
        return isAdded();
    }


}
