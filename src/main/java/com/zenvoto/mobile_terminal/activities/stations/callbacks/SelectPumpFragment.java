/*
 * Reads the Station passed under "selected_station" and shows its name and address. A fleet card
 * line is added when the station carries a fleet card number.
 */
package com.zenvoto.mobile_terminal.activities.stations.callbacks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.zenvoto.hecfuel.R;

import shared.core.app.models.Station;

/**
 * Pump selection at the "selected_station", with the fleet card and mileage of an e-wallet match.
 */
public class SelectPumpFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_station_info, container, false);
        // requireArguments throws when the fragment was created without arguments; the value must
        // be a Station or the cast fails.
        Station station = (Station) requireArguments().getSerializable("selected_station");
        ((TextView) view.findViewById(R.id.station_title_tv)).setText(R.string.select_pump_title);
        String info = station.toString();
        // Only the card number is checked: a set number with no mileage still adds the line.
        if (station.getFleetCardNumber() != null) {
            info += "\n" + getString(R.string.fleet_card_info, station.getFleetCardNumber(), station.getFleetMileage());
        }
        ((TextView) view.findViewById(R.id.station_info_tv)).setText(info);
        return view;
    }
}
