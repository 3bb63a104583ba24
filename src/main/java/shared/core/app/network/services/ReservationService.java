/*
 * reserve posts the station id and turns the answer map into one of two callback calls, both
 * passing true. A present "matchCode" wins; otherwise the "error" text or the generic server error
 * title is reported.
 */
package shared.core.app.network.services;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.reflect.TypeToken;
import com.zenvoto.hecfuel.R;
import com.zenvoto.mobile_terminal.activities.stations.view.FuelSelectionCallback;

import java.util.Collections;
import java.util.Map;

import shared.core.app.models.Station;
import shared.core.app.utils.NetworkUtils;

/**
 * Reserves an indoor station: the answer is a match code, or an error code or text.
 */
public class ReservationService {
    private final FuelSelectionCallback callback;
    private final FragmentActivity activity;

    public ReservationService(FuelSelectionCallback callback, FragmentActivity activity) {
        this.callback = callback;
        this.activity = activity;
    }

    public void reserve(Station station) {
        NetworkUtils.<Map<String, String>>request(activity, "POST", "reservations",
                Collections.singletonMap("stationId", station.getId()),
                new TypeToken<Map<String, String>>() {}.getType(), answer -> {
                    // An answer with both keys still counts as a match, since matchCode is checked
                    // first.
                    if (answer != null && answer.get("matchCode") != null) {
                        callback.onStationChanged(station, answer.get("matchCode"), true);
                    } else {
                        // Example: {"error":"busy"} reports "busy"; a null answer, or one with
                        // neither key, reports server_error_title.
                        callback.onStationStatus(answer != null && answer.get("error") != null ? answer.get("error")
                                : activity.getString(R.string.server_error_title), true);
                    }
                });
    }
}
