package com.zenvoto.mobile_terminal.activities.stations.view;

import app.data.api.model.Terminal;

/**
 * Receives station and product changes, plus status messages with a socket flag.
 */
public interface FuelSelectionCallback {
    boolean isSelectionMode();
    void onStationChanged(Terminal terminal, String productSelected, boolean confirmed);
    void onStationStatus(String msj, Boolean closeSocket);
}
