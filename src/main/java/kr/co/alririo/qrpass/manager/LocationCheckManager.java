/*
 * Watches the device position through the GPS and network providers and hands fixes to a
 * LocationCheckListener. start() registers one LocationListener per enabled provider and arms a
 * 20-second one-shot timer. Each non-mock fix cancels that timer, is stored in currentLocation and
 * forwarded, and its provider, latitude and longitude are copied for the getters. If no fix
 * arrives in time, timeout() forwards whatever currentLocation holds, which is null when nothing
 * has been accepted yet. stop() cancels the timer and unregisters both listeners, and
 * callListener() runs the timeout path by hand.
 */
package kr.co.alririo.qrpass.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

import kr.co.alririo.qrpass.listener.LocationCheckListener;
import kr.co.alririo.qrpass.util.DebugLog;

public class LocationCheckManager {

    private LocationManager locationManager = null;

    private boolean gpsEnabled = false;
    private boolean netWorkEnabled = false;

    private LocationCheckListener locationCheckListener = null;
    private LocationListener gpsListener = null;
    private LocationListener netWorkListener = null;
    /**
     * Last accepted fix. It is set only while a callback listener exists, and timeout() passes it
     * on even when it is still null.
     */
    private Location currentLocation = null;

    private String provider = null;
    private double latitude = 0;
    private double longitude = 0;

    private Timer timer = null;
    /**
     * Milliseconds before timeout() reports the stored fix: 20000 ms is 20 seconds.
     */
    private final long timeOutDelay = 20000;

    /**
     * When getSystemService returns null, the listener is not kept and no updates are started.
     */
    public LocationCheckManager(Context context, LocationCheckListener locationCheckListener) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager != null) {
            this.locationCheckListener = locationCheckListener;

            start();
        }
    }

    public void start() throws SecurityException {
        this.start(locationCheckListener);
    }

    /**
     * A manager that is already listening drops its old listeners and timeout first, so only one
     * set stays registered and stop() removes them all.
     */
    @SuppressLint("MissingPermission")
    public void start(LocationCheckListener listener) {
        stop();
        this.locationCheckListener = listener;

        // Provider states are read once here, so a provider switched on later is not listened to
        // until start() runs again.
        this.gpsEnabled = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        this.netWorkEnabled = this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        DebugLog.e("start gpsEnabled : " + gpsEnabled);
        DebugLog.e("start netWorkEnabled : " + netWorkEnabled);

        if (this.gpsEnabled) {
            this.gpsListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Mock fixes are only logged: they neither cancel the timer nor reach the
                    // callback or the getters.
                    if (location.isFromMockProvider()) {
                        DebugLog.e("gps mock !");
                    } else {
                        DebugLog.e("gps onLocationChanged location : " + location);

                        // location를 가져왔으면 타이머 종료
                        if (timer != null) {
                            timer.cancel();
                        }

                        // Storing the fix before forwarding it lets a later timeout() or
                        // callListener() report this same location.
                        if (locationCheckListener != null) {
                            currentLocation = location;
                            locationCheckListener.onLocationChanged(location);
                        }

                        // Both provider listeners write these shared fields, so the getters
                        // reflect whichever provider reported last.
                        provider = location.getProvider();
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                    }
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {
                    DebugLog.e("gps onStatusChanged s : " + s + ", i : " + i + ", bundle : " + bundle);
                }

                @Override
                public void onProviderEnabled(String s) {
                    DebugLog.e("gps onProviderEnabled s : " + s);
                }

                @Override
                public void onProviderDisabled(String s) {
                    DebugLog.e("gps onProviderDisabled s : " + s);
                }
            };

            // Requests updates at most every 100 ms and only after at least 1 m of movement.
            this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 1, gpsListener);
        }

        if (netWorkEnabled) {
            netWorkListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Same handling as the GPS listener: mock fixes are dropped, real ones cancel
                    // the timer and replace the stored fix.
                    if (location.isFromMockProvider()) {
                        DebugLog.e("netWork mock !");
                    } else {
                        DebugLog.e("network onLocationChanged location : " + location);

                        // location를 가져왔으면 타이머 종료
                        if (timer != null) {
                            timer.cancel();
                        }

                        if (locationCheckListener != null) {
                            currentLocation = location;
                            locationCheckListener.onLocationChanged(location);
                        }
                        provider = location.getProvider();
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                    }
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {
                    DebugLog.e("network onStatusChanged s : " + s + ", i : " + i + ", bundle : " + bundle);
                }

                @Override
                public void onProviderEnabled(String s) {
                    DebugLog.e("network onProviderEnabled s : " + s);
                }

                @Override
                public void onProviderDisabled(String s) {
                    DebugLog.e("network onProviderDisabled s : " + s);
                }
            };

            this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100, 1, netWorkListener);
        }

        // A fresh Timer is needed because stop() above cancelled the previous one, and a cancelled
        // Timer cannot schedule again; its task runs on the Timer's own background thread.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timeout();
            }
        }, timeOutDelay);
    }

    /**
     * Reports the stored fix, possibly null, without removing the provider listeners, so updates
     * keep arriving until stop() is called.
     */
    @SuppressLint("MissingPermission")
    private void timeout() {
        DebugLog.e("timeout()");

        if (locationCheckListener != null) {
            locationCheckListener.onLocationChanged(currentLocation);
        }
    }

    /**
     * Can be called repeatedly: cancelling a Timer twice has no further effect, and listener
     * fields are nulled after removal so each is removed once.
     */
    public void stop() {
        DebugLog.e("stop()");

        if (timer != null) {
            timer.cancel();
        }

        if (gpsListener != null) {
            this.locationManager.removeUpdates(gpsListener);
            gpsListener = null;
        }

        if (netWorkListener != null) {
            this.locationManager.removeUpdates(netWorkListener);
            netWorkListener = null;
        }
    }

    /**
     * Delivers the stored fix at once through the same path as the timeout, whether or not a fix
     * has arrived.
     */
    public void callListener() {
        DebugLog.e("call !");
        timeout();
    }

    /**
     * Re-queries the provider and caches the answer in gpsEnabled. With no location service, the
     * last cached value is returned.
     */
    public boolean isGpsEnabled() {
        if (this.locationManager != null) {
            this.gpsEnabled = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        return this.gpsEnabled;
    }

    public boolean isNetWorkEnabled() {
        if (this.locationManager != null) {
            this.netWorkEnabled = this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        return this.netWorkEnabled;
    }

    public String getProvider() {
        return provider;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
