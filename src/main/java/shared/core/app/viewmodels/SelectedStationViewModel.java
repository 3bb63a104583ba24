/*
 * Holds the chosen station in LiveData, so observers of the same ViewModel scope see each new
 * choice.
 */
package shared.core.app.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import shared.core.app.models.Station;

/**
 * The station selected in the list, shared with the map.
 */
public class SelectedStationViewModel extends ViewModel {
    private final MutableLiveData<Station> selectedStation = new MutableLiveData<>();

    public LiveData<Station> getSelectedStation() {
        return selectedStation;
    }

    public void setSelectedStation(Station station) {
        // setValue must run on the main thread and notifies active observers at once; null is
        // passed on to them as a value too.
        selectedStation.setValue(station);
    }
}
