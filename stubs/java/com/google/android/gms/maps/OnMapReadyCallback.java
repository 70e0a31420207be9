/*
 * Stand-in for Google Maps' OnMapReadyCallback: the served play-services-maps needs the Google
 * Play services app, which Robolectric doesn't have.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
