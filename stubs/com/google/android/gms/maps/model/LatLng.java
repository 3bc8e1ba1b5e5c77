package com.google.android.gms.maps.model;

import java.io.Serializable;

/**
 * Stand-in for the maps service's point type (the maps and places services can't be had here): a
 * latitude and a longitude in degrees.
 */
public final class LatLng implements Serializable {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
