/*
 * Callback that receives each android Location passed to onLocationChanged.
 */
package kr.co.alririo.qrpass.listener;

import android.location.Location;

public interface LocationCheckListener {
    void onLocationChanged(Location location);
}
