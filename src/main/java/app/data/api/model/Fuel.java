/*
 * Holds a fuel's id and name as a Serializable value with no accessors.
 */
package app.data.api.model;

import java.io.Serializable;

/**
 * A fuel product sold at a station.
 */
public class Fuel implements Serializable {
    private String id;
    private String name;
}
