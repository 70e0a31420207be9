/*
 * Stand-in for Google Maps' Projection: the served play-services-maps needs the Google Play
 * services app, which Robolectric doesn't have. It holds the region visible when it was taken.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final VisibleRegion visibleRegion;

    Projection(VisibleRegion visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
