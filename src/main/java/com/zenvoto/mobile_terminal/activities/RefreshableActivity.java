/*
 * Implemented by MainActivity, whose refresh reloads news and whose hideProgress restores touch.
 */
package com.zenvoto.mobile_terminal.activities;

/**
 * A host with a progress indicator and data it can refresh.
 */
public interface RefreshableActivity {
    void refresh();
    void showProgress();
    void hideProgress();
}
