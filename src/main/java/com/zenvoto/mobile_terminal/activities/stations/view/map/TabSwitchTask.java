/*
 * Runnable that expands the MapFragment's bottom sheet when run. The owner's behavior field must
 * already be set, or run throws.
 */
package com.zenvoto.mobile_terminal.activities.stations.view.map;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

class TabSwitchTask implements Runnable {

    final MapFragment owner;

    TabSwitchTask(MapFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }
}
