package com.zenvoto.mobile_terminal.activities.stations.view;

import shared.core.app.models.Station;

import java.util.ArrayList;

/**
 * Delivers loaded terminals together with a connection message.
 */
public interface ResultsCallback {
    void onResultsReceived(ArrayList<Station> terminals, String connectionMessage);
}
