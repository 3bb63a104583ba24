/*
 * Measures distances with Location.distanceBetween, uses them to pick the stations within
 * DETECTION_RANGE of a position, and reports whether a location provider is switched on.
 */
package shared.core.app.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;

import shared.core.app.models.Station;

/**
 * Distances between positions and stations.
 */
public class LocationUtils {
    /**
     * Metres around the user within which a station counts as detected.
     */
    public static final int DETECTION_RANGE = 500;

    public static double distance(double latitude1, double longitude1, double latitude2, double longitude2) {
        float[] results = new float[1];
        // The distance in metres lands in results[0], and the float is widened to double on
        // return.
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);
        return results[0];
    }

    public static boolean isInRange(double latitude, double longitude, Station station, int range) {
        // The check is inclusive: with range 500, a station exactly 500 metres away counts as in
        // range.
        return distance(latitude, longitude, station.getLatitude(), station.getLongitude()) <= range;
    }

    public static ArrayList<Station> stationsInRange(double latitude, double longitude, ArrayList<Station> stations) {
        ArrayList<Station> inRange = new ArrayList<>();
        for (Station station : stations) {
            // Header rows are never returned. The input list is left unchanged, and matches go
            // into a new list.
            if (!station.isHeader() && isInRange(latitude, longitude, station, DETECTION_RANGE)) {
                inRange.add(station);
            }
        }
        return inRange;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider is enough; a missing LocationManager reads as
        // disabled.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
