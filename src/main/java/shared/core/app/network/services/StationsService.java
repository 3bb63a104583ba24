/*
 * Wraps the station calls to the backend. Each method sends one NetworkUtils.request from the
 * given activity and hands the parsed station list or e-wallet map to the list or results callback
 * on the main thread. Every answer is dropped unless listCallback reports selection mode at the
 * moment it arrives, so answers reaching a screen that has left that mode are discarded. Calls run
 * independently and may finish in any order. searchStations reads the activity's StationsViewModel
 * at call time.
 */
package shared.core.app.network.services;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.reflect.TypeToken;
import com.zenvoto.mobile_terminal.activities.stations.view.ResultsCallback;
import com.zenvoto.mobile_terminal.activities.stations.view.StationListCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import shared.core.app.models.Station;
import shared.core.app.utils.LocationUtils;
import shared.core.app.utils.NetworkUtils;
import shared.core.app.viewmodels.StationsViewModel;

/**
 * Loads, searches and checks stations on the backend. Answers reach the callbacks only while
 * they are attached; a failed load hands on null.
 */
public class StationsService {
    /**
     * Shared Gson type for every answer that is parsed as a list of Station.
     */
    static final Type STATION_LIST = new TypeToken<ArrayList<Station>>() {}.getType();

    private final StationListCallback listCallback;
    private final ResultsCallback resultsCallback;
    private final FragmentActivity activity;

    public StationsService(StationListCallback listCallback, ResultsCallback resultsCallback, FragmentActivity activity) {
        this.listCallback = listCallback;
        this.resultsCallback = resultsCallback;
        this.activity = activity;
    }

    public void loadAll() {
        NetworkUtils.<ArrayList<Station>>request(activity, "GET", "stations", null, STATION_LIST, stations -> {
            if (listCallback.isSelectionMode()) {
                listCallback.onStationsRetrieved(stations);
            }
        });
    }

    public void loadNearby(double latitude, double longitude) {
        // Example: latitude 52.52 and longitude 13.41 give
        // "stations/nearby?lat=52.52&lng=13.41&radius=500", with the radius being DETECTION_RANGE
        // in metres; the doubles are appended in Java's default text form.
        String path = "stations/nearby?lat=" + latitude + "&lng=" + longitude + "&radius=" + LocationUtils.DETECTION_RANGE;
        NetworkUtils.<ArrayList<Station>>request(activity, "GET", path, null, STATION_LIST, stations -> {
            if (listCallback.isSelectionMode()) {
                listCallback.onStationsSelected(stations);
            }
        });
    }

    /**
     * Narrows the stations held by StationsViewModel to the fuel type and the station ids.
     */
    public void searchStations(String fuelType, ArrayList<String> ids, String searchMode) {
        Map<String, Object> search = new HashMap<>();
        search.put("fuelType", fuelType);
        search.put("ids", ids);
        // ViewModelProvider on the activity returns the activity-scoped model, so this is the list
        // that other users of that activity set; it is sent as it stands at this moment, null
        // included.
        search.put("stations", new ViewModelProvider(activity).get(StationsViewModel.class).getStations());
        NetworkUtils.<ArrayList<Station>>request(activity, "POST", "stations/search", search, STATION_LIST, stations -> {
            // Null answers are dropped, so the results callback only ever receives a list.
            if (stations != null && listCallback.isSelectionMode()) {
                resultsCallback.onResultsReceived(stations, searchMode);
            }
        });
    }

    public void checkStations(ArrayList<Station> stations) {
        NetworkUtils.<ArrayList<Station>>request(activity, "POST", "stations/check", stations, STATION_LIST, checked -> {
            // Both a failed and an empty check answer are dropped, so onStationsLoaded only
            // receives at least one station.
            if (checked != null && !checked.isEmpty() && listCallback.isSelectionMode()) {
                listCallback.onStationsLoaded(checked);
            }
        });
    }

    public void selectEWalletStation(Station station) {
        Type type = new TypeToken<Map<String, String>>() {}.getType();
        NetworkUtils.<Map<String, String>>request(activity, "GET", "ewallet?stationId=" + station.getId(), null, type, wallet -> {
            if (listCallback.isSelectionMode()) {
                // Without a wallet answer, both the card number and the mileage become null, but
                // the station is still reported as updated.
                listCallback.onStationUpdated(station, wallet == null ? null : wallet.get("fleetCardNumber"),
                        wallet == null ? null : wallet.get("fleetMileage"));
            }
        });
    }
}
