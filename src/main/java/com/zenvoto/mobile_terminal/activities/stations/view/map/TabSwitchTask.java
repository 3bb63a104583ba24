package com.zenvoto.mobile_terminal.activities.stations.view.map;

/**
 * Reads owner.behavior when run, so that field must be set before this runs.
 */
class TabSwitchTask implements Runnable {

    final MapFragment owner;

    TabSwitchTask(MapFragment o) {
        owner = o;
    }

    @Override
    public void run() {
        owner.behavior.setState(3);
    }
}
