/*
 * Stand-in for Google Maps' GoogleMap: the served play-services-maps needs the Google Play
 * services app, which Robolectric doesn't have. No tiles are drawn; the map keeps its markers and
 * camera, and its visible region follows the camera: 360 / 2^zoom degrees of longitude by half
 * that of latitude, centred on the target.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private boolean myLocationEnabled = false;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    /** The markers on the map, for a look at what it shows. */
    public List<Marker> getMarkers() {
        return markers;
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target, update.zoom);
    }

    /** There is nothing to animate, so the camera goes straight to its end point. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public Projection getProjection() {
        double lngSpan = 360 / Math.pow(2, camera.zoom);
        double latSpan = lngSpan / 2;
        LatLng target = camera.target;
        LatLng southwest = new LatLng(target.latitude - latSpan / 2, target.longitude - lngSpan / 2);
        LatLng northeast = new LatLng(target.latitude + latSpan / 2, target.longitude + lngSpan / 2);
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }
}
