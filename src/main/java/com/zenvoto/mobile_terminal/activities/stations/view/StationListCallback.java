package com.zenvoto.mobile_terminal.activities.stations.view;

import shared.core.app.models.Station;

import java.util.ArrayList;

/**
 * Notifies about loaded, selected, added, updated and removed stations, and about filter text
 * changes.
 */
public interface StationListCallback {
    void onStationsSelected(ArrayList<Station> terminalsSelected);
    void onStationsLoaded(ArrayList<Station> terminals);
    void onStationsRemoved(ArrayList<Station> terminals);
    void onStationUpdated(Station terminal, String terminalName, String terminalId);
    void onStationAdded(Station terminal);
    void onFilterChanged(String newText);
    boolean isSelectionMode();
}
