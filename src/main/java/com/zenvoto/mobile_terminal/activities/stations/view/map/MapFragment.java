/*
 * Shows the map tab with a bottom sheet that follows the station held by the activity-scoped
 * SelectedStationViewModel. showSheet runs once the tab is both resumed and visible to the user,
 * whichever of the two happens last. It also sets the static visited flag that the list reads.
 */
package com.zenvoto.mobile_terminal.activities.stations.view.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.zenvoto.hecfuel.R;

import shared.core.app.viewmodels.SelectedStationViewModel;

/**
 * The map tab. The map itself is a renderer that can't run here: a plain stand-in area. Its bottom
 * sheet shows the station selected in the list, and opens whenever the tab is shown.
 */
public class MapFragment extends Fragment {
    /**
     * Set when the map tab was shown; the list reads and clears it.
     */
    public static boolean visited;
    /**
     * Set when the map changed the stations, so the list updates itself.
     */
    public static boolean stationsChanged;
    /**
     * One shared fragment for the whole process, created on the first getInstance call.
     */
    private static MapFragment instance;
    /**
     * Set in onCreateView, so it is null until the view exists.
     */
    BottomSheetBehavior<View> behavior;

    public static MapFragment getInstance() {
        if (instance == null) {
            instance = new MapFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        behavior = BottomSheetBehavior.from(view.findViewById(R.id.station_sheet));
        TextView stationText = view.findViewById(R.id.sheet_station_tv);
        new ViewModelProvider(requireActivity()).get(SelectedStationViewModel.class).getSelectedStation()
                .observe(getViewLifecycleOwner(), station -> stationText.setText(station == null ? "" : station.toString()));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers the case where the tab was made visible before it resumed.
        if (getUserVisibleHint()) {
            showSheet();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Covers the case where the tab becomes visible after resuming; with onResume, the sheet
        // opens on whichever comes last.
        if (isVisibleToUser && isResumed()) {
            showSheet();
        }
    }

    private void showSheet() {
        visited = true;
        // Posting runs the task later on the main thread rather than inside this lifecycle call.
        requireView().post(new TabSwitchTask(this));
    }
}
