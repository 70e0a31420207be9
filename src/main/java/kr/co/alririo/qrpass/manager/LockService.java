/*
 * Started service that registers a LockReceiver for screen-on and screen-off broadcasts and keeps
 * it until the service is destroyed. A static flag lets other code ask isRunning() whether
 * onStartCommand has run since the last onDestroy.
 */
package kr.co.alririo.qrpass.manager;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.Nullable;

import kr.co.alririo.qrpass.util.DebugLog;

public class LockService extends Service {

    /**
     * Static, so isRunning() answers without a service instance. It is set in onStartCommand and
     * cleared in onDestroy.
     */
    private static boolean isServiceRunning = false;
    private BroadcastReceiver broadcastReceiver;

    public static boolean isRunning() {
        DebugLog.e("isRunning : " + isServiceRunning);
        return isServiceRunning;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: returning null refuses any bind request.
        return null;
    }

    @Override
    public void onCreate() {
        DebugLog.e("onCreate()");

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.e("onStartCommand()");

        // Screen on and off broadcasts reach only receivers registered at runtime. A later start
        // of the running service keeps the one receiver it has.
        if (broadcastReceiver == null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            broadcastReceiver = new LockReceiver();
            registerReceiver(broadcastReceiver, filter);
        }

        isServiceRunning = true;

        // Asks the system to recreate the service after killing it. The next onStartCommand then
        // registers the receiver again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DebugLog.e("onDestroy()");

        unregisterReceiver(broadcastReceiver);

        isServiceRunning = false;
    }
}
