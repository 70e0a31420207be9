/*
 * Stand-in for Google Maps' UiSettings: the served play-services-maps needs the Google Play
 * services app, which Robolectric doesn't have. The stand-in map shows no controls, so the
 * settings are only taken.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
