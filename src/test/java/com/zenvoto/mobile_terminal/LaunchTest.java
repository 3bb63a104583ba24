/*
 * Checks that a cold start with the location permission refused fills the list from the backend.
 * The expected names are compared in order, with the "Stations" row first.
 */
package com.zenvoto.mobile_terminal;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvoto.hecfuel.R;
import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.zenvoto.mobile_terminal.activities.stations.view.SelectStationFragment;

import org.junit.Test;

import java.util.Arrays;

public class LaunchTest extends AppTest {
    @Test
    public void startShowsStationsFromBackend() {
        MainActivity activity = start();
        // Play services fail to connect here; the user then refuses the location permission
        SelectStationFragment.getInstance().onRequestPermissionsResult(131,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        RecyclerView list = activity.findViewById(R.id.opts_list_rv);
        // Rows arrive after start() returns, so the test waits until the adapter holds at least
        // one item. Comparing at once would see an empty list.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(Arrays.asList("Stations", "Alexanderplatz", "Brandenburger Tor", "Charlottenburg", "Spandau"),
                rows(list, R.id.station_name_tv));
    }
}
