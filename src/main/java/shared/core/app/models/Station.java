/*
 * Holds one list row: a real station read through getters, or a header made by header(title) that
 * carries only its name. It is Serializable so fragments can receive it as the "selected_station"
 * argument. Only the fleet card number and mileage can change after creation.
 */
package shared.core.app.models;

import java.io.Serializable;

/**
 * A station of the list, or a header row above the stations.
 */
public class Station implements Serializable {
    private String id;
    private String name;
    private String address;
    private double latitude;
    private double longitude;
    private String type;
    private String environment;
    private boolean preferred;
    private boolean header;
    private String eWalletInfo;
    private String fleetCardNumber;
    private String fleetMileage;
    private String response;

    /**
     * Every other field keeps its default: null strings, zero coordinates, false flags.
     */
    public static Station header(String title) {
        Station station = new Station();
        station.header = true;
        station.name = title;
        return station;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getType() {
        return type;
    }

    public String getEnvironment() {
        return environment;
    }

    public boolean isPreferred() {
        return preferred;
    }

    public boolean isHeader() {
        return header;
    }

    public String getEWalletInfo() {
        return eWalletInfo;
    }

    public String getFleetCardNumber() {
        return fleetCardNumber;
    }

    /**
     * The fleet fields are the only mutable ones; SelectPumpFragment shows them when the number is
     * set.
     */
    public void setFleetCardNumber(String fleetCardNumber) {
        this.fleetCardNumber = fleetCardNumber;
    }

    public String getFleetMileage() {
        return fleetMileage;
    }

    public void setFleetMileage(String fleetMileage) {
        this.fleetMileage = fleetMileage;
    }

    public String getResponse() {
        return response;
    }

    @Override
    public String toString() {
        // A station named "North" at "Main Road" gives "North, Main Road"; a header, which has no
        // address, gives its title followed by ", null".
        return name + ", " + address;
    }
}
