package com.google.android.gms.maps.model;

import java.io.Serializable;

/**
 * Stand-in for the maps service's bounds type (the maps and places services can't be had here):
 * the south-west and north-east corners.
 */
public final class LatLngBounds implements Serializable {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
