/*
 * MainActivity implements these by changing views of its own layout; visibility arguments take
 * View constants such as View.VISIBLE or View.GONE.
 */
package com.zenvoto.mobile_terminal.activities;

/**
 * A host whose toolbar and navigation bar the screens set up.
 */
public interface ToolbarActivity {
    void setToolbarTitle(String title);
    void setBackButtonVisibility(int visibility);
    void setActionVisibility(int visibility);
    void showToolbarButtons(boolean showStart, boolean showEnd);
    void selectNavigationItem(int index, boolean silent);
}
