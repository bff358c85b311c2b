/*
 * Plain holder of one stored place: an id, a name, a description and a coordinate pair. Its fields
 * are set and read only through the setters and getters.
 */
package com.welmerel.biztasks.model;

/**
 * A stored place, kept in the locations table.
 */
public class Location {

    private String id;
    private String name;
    private String description;
    /**
     * lat and lon default to 0.0 until set, so an unset place cannot be told apart by these fields
     * from one at 0, 0.
     */
    private double lat;
    private double lon;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }
}
