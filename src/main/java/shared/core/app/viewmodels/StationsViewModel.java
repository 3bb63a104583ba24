/*
 * Plain fields hold the full station list, the displayed subset and a loaded flag, while news
 * updates go through LiveData so that observers are told. The lists are stored by reference, so
 * later changes to a list that was passed in show through here.
 */
package shared.core.app.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

import shared.core.app.models.Station;

/**
 * The loaded and the displayed stations, kept while the activity lives, and news updates.
 */
public class StationsViewModel extends ViewModel {
    /**
     * This stays null until setStations is called, and StationsService.searchStations sends it as
     * it stands.
     */
    private ArrayList<Station> stations;
    private ArrayList<Station> displayedStations;
    /**
     * Starts false, and only setLoaded changes it.
     */
    private boolean loaded;
    private final MutableLiveData<Boolean> newsUpdate = new MutableLiveData<>();

    public ArrayList<Station> getStations() {
        return stations;
    }

    public void setStations(ArrayList<Station> stations) {
        this.stations = stations;
    }

    public void setDisplayedStations(ArrayList<Station> displayedStations) {
        this.displayedStations = displayedStations;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public LiveData<Boolean> getNewsUpdate() {
        return newsUpdate;
    }

    public void setNewsUpdate(boolean hasNews) {
        // Each call notifies active observers even when the value repeats, so observers count
        // checks rather than changes; it must be called on the main thread.
        newsUpdate.setValue(hasNews);
    }
}
