package com.zenvoto.mobile_terminal.activities.stations.view;

import shared.core.app.models.Station;

import java.util.ArrayList;

/**
 * Notifies about loaded, selected, added, updated and retrieved stations, and about filter text
 * changes.
 */
public interface StationListCallback {
    void onStationsSelected(ArrayList<Station> stations);
    void onStationsLoaded(ArrayList<Station> stations);
    void onStationsRetrieved(ArrayList<Station> stations);
    void onStationUpdated(Station station, String fleetCardNumber, String fleetMileage);
    void onStationAdded(Station station);
    void onFilterChanged(String newText);
    boolean isSelectionMode();
}
