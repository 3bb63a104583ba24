package com.zenvoto.mobile_terminal.activities.stations.view;

import shared.core.app.models.Station;

/**
 * Receives a reserved station with its match code, plus status messages with a socket flag.
 */
public interface FuelSelectionCallback {
    boolean isSelectionMode();
    void onStationChanged(Station station, String matchCode, boolean confirmed);
    void onStationStatus(String status, Boolean closeSocket);
}
