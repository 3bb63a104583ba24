package com.zenvoto.mobile_terminal.activities.stations.callbacks;

import app.data.api.model.Fuel;
import app.data.api.model.Terminal;

/**
 * Callbacks from the station selection screen to its host: selection, status, messages and loading
 * state.
 */
public interface StationCallback {
    void onSelectionConfirmed(Terminal station, Fuel fuel, String paymentAlias, String paymentId);
    void onSelectionChanged(Terminal station, Fuel fuel, boolean confirmed);
    void updateStatus(String address, Boolean enabled);
    void showMessage(String message);
    void clearSelection();
    boolean isLoading();
}
