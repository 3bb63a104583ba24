package com.zenvoto.mobile_terminal.activities.stations.view;

import shared.core.app.models.Station;

/**
 * Receives station and product changes, plus status messages with a socket flag.
 */
public interface FuelSelectionCallback {
    boolean isSelectionMode();
    void onStationChanged(Station terminal, String productSelected, boolean confirmed);
    void onStationStatus(String msj, Boolean closeSocket);
}
