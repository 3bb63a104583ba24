/*
 * Shows the Pace title and the text of whatever object was passed as "selected_station", in the
 * shared station info layout.
 */
package com.zenvoto.mobile_terminal.activities.stations.pace;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.zenvoto.hecfuel.R;

/**
 * The Pace station handed in as "selected_station".
 */
public class PaceStationFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_station_info, container, false);
        ((TextView) view.findViewById(R.id.station_title_tv)).setText(R.string.pace_station_title);
        ((TextView) view.findViewById(R.id.station_info_tv)).setText(
                String.valueOf(requireArguments().getSerializable("selected_station")));
        return view;
    }
}
