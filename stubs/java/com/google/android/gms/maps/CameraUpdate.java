/*
 * Stand-in for Google Maps' CameraUpdate: the served play-services-maps needs the Google Play
 * services app, which Robolectric doesn't have. Made by CameraUpdateFactory, applied by GoogleMap.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
