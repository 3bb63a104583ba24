/*
 * Contract for a station screen: it receives station and fuel selection changes, confirmations
 * carrying payment alias and id, address status updates, messages, selection clearing and
 * loading-state queries.
 */
package com.zenvoto.mobile_terminal.activities.stations.callbacks;

import app.data.api.model.Fuel;
import shared.core.app.models.Station;

public interface StationCallback {
    void onSelectionConfirmed(Station station, Fuel fuel, String paymentAlias, String paymentId);
    void onSelectionChanged(Station station, Fuel fuel, boolean confirmed);
    void updateStatus(String address, Boolean enabled);
    void showMessage(String message);
    void clearSelection();
    boolean isLoading();
}
