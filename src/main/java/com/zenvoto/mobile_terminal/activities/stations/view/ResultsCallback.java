package com.zenvoto.mobile_terminal.activities.stations.view;

import app.data.api.model.Terminal;

import java.util.ArrayList;

/**
 * Delivers loaded terminals together with a connection message.
 */
public interface ResultsCallback {
    void onResultsReceived(ArrayList<Terminal> terminals, String connectionMessage);
}
