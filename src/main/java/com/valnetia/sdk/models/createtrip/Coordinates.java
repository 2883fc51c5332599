/*
 * A plain holder with setters. Nothing checks that type is "Point" or that the list holds exactly
 * two numbers.
 */
package com.valnetia.sdk.models.createtrip;

import java.util.List;

/**
 * A GeoJSON point: type "Point" and coordinates [lng, lat].
 */
public class Coordinates {
    private String type;
    private List<Double> coordinates;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Double> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(List<Double> coordinates) {
        this.coordinates = coordinates;
    }
}
