package com.zenvoto.mobile_terminal.activities;

import androidx.fragment.app.Fragment;

/**
 * A host that opens screens in its content container.
 */
public interface FragmentHost {
    void showFragment(Fragment fragment, String tag);
}
