/*
 * Stand-in for Google Maps' CameraPosition: the served play-services-maps needs the Google Play
 * services app, which Robolectric doesn't have.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
