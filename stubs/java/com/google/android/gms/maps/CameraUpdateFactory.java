/*
 * Stand-in for Google Maps' CameraUpdateFactory: the served play-services-maps needs the Google
 * Play services app, which Robolectric doesn't have.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    /** Centres the camera on target at the given zoom level. */
    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }
}
