/*
 * Shows either the whole station list or a filtered part of it. Every adapter method reads
 * filteredStations, while stations keeps the full list. setStations copies the given list and
 * shows it; filter builds a new subset from the full list, redraws, and tells the listener whether
 * a search is active. Type 1 rows use the header layout and get no click handler.
 */
package shared.core.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvoto.hecfuel.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import shared.core.app.models.Station;

/**
 * Station rows under their header row. The filter keeps the stations whose name or address holds
 * the query, ignoring case, and the header above them.
 */
public class StationsAdapter extends RecyclerView.Adapter<StationsAdapter.StationHolder> {
    public interface OnStationListener {
        void onStationClicked(Station station);
        void updateEmptyView(boolean searchActive, String searchQuery);
    }

    private final Context context;
    private final OnStationListener listener;
    private ArrayList<Station> stations = new ArrayList<>();
    private List<Station> filteredStations = new ArrayList<>();

    public StationsAdapter(Context context, OnStationListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setStations(ArrayList<Station> stations, boolean notify) {
        // The copy keeps later changes to the caller's list out of the adapter; null becomes an
        // empty list.
        this.stations = stations == null ? new ArrayList<>() : new ArrayList<>(stations);
        // Both fields point at the same list until the next filter, so the full list is shown.
        filteredStations = this.stations;
        // With notify false, redrawing is left to the caller.
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public ArrayList<Station> getStations() {
        return stations;
    }

    public List<Station> getFilteredStations() {
        return filteredStations;
    }

    public void filter(String query) {
        // Locale.ROOT keeps case folding the same whatever the device locale.
        String text = query.toLowerCase(Locale.ROOT);
        filteredStations = new ArrayList<>();
        for (Station station : stations) {
            // Headers never match; an empty query is contained in every text, so it keeps every
            // station.
            if (!station.isHeader() && (station.getName().toLowerCase(Locale.ROOT).contains(text)
                    || station.getAddress().toLowerCase(Locale.ROOT).contains(text))) {
                filteredStations.add(station);
            }
        }
        // Only the header at index 0 is put back, and only when something matched, so stations is
        // never empty here. Example: [header, A, B] with a query matching only B gives [header,
        // B]; no match gives an empty list with no header.
        if (!filteredStations.isEmpty() && stations.get(0).isHeader()) {
            filteredStations.add(0, stations.get(0));
        }
        notifyDataSetChanged();
        // The search counts as active for any non-empty query, even one that matched everything.
        listener.updateEmptyView(!query.isEmpty(), query);
    }

    @Override
    public int getItemViewType(int position) {
        return filteredStations.get(position).isHeader() ? 1 : 0;
    }

    @NonNull
    @Override
    public StationHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == 1 ? R.layout.item_station_header : R.layout.item_station;
        return new StationHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull StationHolder holder, int position) {
        Station station = filteredStations.get(position);
        holder.name.setText(station.getName());
        // Header rows bind only the name; header and station rows use different view types, so a
        // header holder never carries a click handler.
        if (!station.isHeader()) {
            holder.address.setText(station.getAddress());
            holder.itemView.setOnClickListener(v -> listener.onStationClicked(station));
        }
    }

    @Override
    public int getItemCount() {
        return filteredStations.size();
    }

    static class StationHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView address;

        StationHolder(View view) {
            super(view);
            name = view.findViewById(R.id.station_name_tv);
            address = view.findViewById(R.id.station_address_tv);
        }
    }
}
