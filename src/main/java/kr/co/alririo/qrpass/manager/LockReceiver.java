package kr.co.alririo.qrpass.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.co.alririo.qrpass.ui.LockActivity;
import kr.co.alririo.qrpass.util.DebugLog;

/**
 * Registered by LockService for screen on and off. When the screen goes off it opens the
 * lock-screen pass, so the pass is what the user sees when the screen comes back on.
 */
public class LockReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.e("LockReceiver : " + intent.getAction());

        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            Intent lockIntent = new Intent(context, LockActivity.class);
            lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(lockIntent);
        }
    }
}
