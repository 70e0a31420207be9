/*
 * Stand-in for Google Maps' Marker: the served play-services-maps needs the Google Play services
 * app, which Robolectric doesn't have. A marker made by GoogleMap.addMarker stays in that map's
 * marker list until remove() or GoogleMap.clear() takes it out.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final MarkerOptions options;
    private final List<Marker> markers;

    public Marker(MarkerOptions options, List<Marker> markers) {
        this.options = options;
        this.markers = markers;
    }

    public String getTitle() {
        return options.getTitle();
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public void remove() {
        markers.remove(this);
    }
}
