/*
 * Stand-in for Google Maps' VisibleRegion: the served play-services-maps needs the Google Play
 * services app, which Robolectric doesn't have.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
