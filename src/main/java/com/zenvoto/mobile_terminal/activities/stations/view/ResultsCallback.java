package com.zenvoto.mobile_terminal.activities.stations.view;

import shared.core.app.models.Station;

import java.util.ArrayList;

/**
 * Delivers loaded stations together with the search mode they were searched in.
 */
public interface ResultsCallback {
    void onResultsReceived(ArrayList<Station> results, String currentSearchMode);
}
