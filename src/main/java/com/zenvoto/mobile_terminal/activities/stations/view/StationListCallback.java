package com.zenvoto.mobile_terminal.activities.stations.view;

import app.data.api.model.Terminal;

import java.util.ArrayList;

/**
 * Notifies about loaded, selected, added, updated and removed stations, and about filter text
 * changes.
 */
public interface StationListCallback {
    void onStationsSelected(ArrayList<Terminal> terminalsSelected);
    void onStationsLoaded(ArrayList<Terminal> terminals);
    void onStationsRemoved(ArrayList<Terminal> terminals);
    void onStationUpdated(Terminal terminal, String terminalName, String terminalId);
    void onStationAdded(Terminal terminal);
    void onFilterChanged(String newText);
    boolean isSelectionMode();
}
