/*
 * loadNearby and search only build the request path; load sends it and hands each returned station
 * to the callback. isSelectionMode is checked when the answer arrives, not when the request is
 * sent.
 */
package shared.core.app.network.services;

import android.location.Location;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.zenvoto.mobile_terminal.activities.stations.view.StationListCallback;

import java.util.ArrayList;

import shared.core.app.models.Station;
import shared.core.app.utils.NetworkUtils;

/**
 * Finds Pace stations on the backend and adds each one found to the list.
 */
public class PaceStationsService {
    private final StationListCallback callback;
    private final FragmentActivity activity;

    public PaceStationsService(StationListCallback callback, FragmentActivity activity) {
        this.callback = callback;
        this.activity = activity;
    }

    public void loadNearby(Location location) {
        // A null location sends nothing and tells the callback nothing.
        if (location != null) {
            // Coordinates go in as Java's default double text, for example 48.1 and 11.5.
            load("pace/nearby?lat=" + location.getLatitude() + "&lng=" + location.getLongitude());
        }
    }

    public void search(String name) {
        // Uri.encode escapes the name, so "A B" becomes "A%20B" in the query.
        load("pace/search?name=" + Uri.encode(name));
    }

    private void load(String path) {
        NetworkUtils.<ArrayList<Station>>request(activity, "GET", path, null, StationsService.STATION_LIST, stations -> {
            // A null answer is ignored.
            if (stations != null && callback.isSelectionMode()) {
                for (Station station : stations) {
                    callback.onStationAdded(station);
                }
            }
        });
    }
}
