/*
 * Stand-in for Google Maps' LatLng: the served play-services-maps needs the Google Play services
 * app, which Robolectric doesn't have.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
