/*
 * Contract for search-state queries and for delivering search results or errors.
 */
package com.zenvoto.mobile_terminal.activities.stations.view;

public interface SearchCallback {
    boolean isSearchActive();
    void onSearchResult(String message);
    void onSearchError(String error);
}
