/*
 * Takes the header rows out of a station list and puts a single new one back at the front, working
 * in place, so the list passed in must be modifiable.
 */
package shared.core.app.utils;

import android.content.Context;

import com.zenvoto.hecfuel.R;

import java.util.List;

import shared.core.app.models.Station;

/**
 * Keeps the header row of a station list: out before sorting, back in front afterwards.
 */
public class StationListUtils {
    public static void prepare(List<Station> stations) {
        // Every header row is dropped, not only the first.
        stations.removeIf(Station::isHeader);
    }

    public static void update(Context context, List<Station> stations) {
        prepare(stations);
        // Example: [header, A, B] becomes [A, B] and then [new header, A, B]; an empty list stays
        // empty, with no header added.
        if (!stations.isEmpty()) {
            stations.add(0, Station.header(context.getString(R.string.stations_header)));
        }
    }
}
