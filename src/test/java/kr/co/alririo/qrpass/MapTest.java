/*
 * Tests the Google map on MainActivity. It gets the GoogleMap through MapFragment.getMapAsync and
 * idles the main looper so the callback runs before the test continues. It checks markers for
 * places that have coordinates, the my-location button that appears once a fix exists, and pivot
 * mode, which sends the map's centre with the device position when checking in.
 */
package kr.co.alririo.qrpass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import kr.co.alririo.qrpass.ui.MainActivity;

/** The map. */
public class MapTest extends AppTest {

    private static GoogleMap map(MainActivity main) {
        // The one-element array lets the callback hand back the map; if the callback has not run
        // after idling, null is returned.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) main.getFragmentManager().findFragmentById(R.id.main_map)).getMapAsync(ready -> map[0] = ready);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The user drags the map to centre it here. */
    private static void pan(GoogleMap map, double latitude, double longitude) {
        // Zoom 12 differs from the 15 the my-location button sets, so the later zoom check shows
        // that the button moved the camera.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 12));
    }

    @Test
    public void markersForPlacesWithAPositionAndTheMyLocationButtonGoesToTheFix() throws Exception {
        grant(CAMERA_AND_LOCATION);
        MainActivity main = openMain("ALRI", "01012345678");   // 본사 has a position, 재택근무 none
        GoogleMap map = map(main);
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals("본사", marker.getTitle());
        assertEquals(HQ_LAT, marker.getPosition().latitude, 0);
        assertEquals(HQ_LNG, marker.getPosition().longitude, 0);
        // The button is hidden until a location fix exists.
        assertEquals(View.GONE, main.findViewById(R.id.my_location_button).getVisibility());

        fix(37.570000, 126.980000);
        // The first fix is enough to show the button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.my_location_button).getVisibility());
        pan(map, 37.400000, 127.100000);
        click(main, R.id.my_location_button);
        CameraPosition camera = map.getCameraPosition();
        // A delta of 0 means the camera must be on the fix's exact coordinates.
        assertEquals(37.57, camera.target.latitude, 0);
        assertEquals(126.98, camera.target.longitude, 0);
        assertEquals(15, camera.zoom, 0);
    }

    @Test
    public void pivotModeSendsTheMapCentreAfterTheDevicePositionWhichTheServerReads() throws Exception {
        grant(CAMERA_AND_LOCATION);
        MainActivity main = openMain("ALRI", "01012345678");
        GoogleMap map = map(main);
        fix(HQ_LAT, HQ_LNG);
        click(main, R.id.pivot_button);
        // The pivot image shows that pivot mode is on.
        assertEquals(View.VISIBLE, main.findViewById(R.id.pivot_image).getVisibility());
        pan(map, 37.544580, 127.055914);   // the centre on the other place, 7 km away

        scan(main, R.id.main_check_in_button, "ALRI-GATE-HQ-1");
        awaitPassToast("Check In");
        // The server stores the device fix then the map centre as "lat,lng,lat,lng": the head
        // office fix first, then the panned centre 37.544580,127.055914.
        assertEquals("37.566535,126.977969,37.544580,127.055914", server.lastPassLocation());
    }
}
