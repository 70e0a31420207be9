/*
 * Sets and cancels reminder alarms by integer id, and keeps the ids of alarms set as a
 * comma-separated list in the shared preferences. addAlarm and cancelAlarm both build the same
 * PendingIntent from the caller's intent and id. cancelAllAlarms replays cancelAlarm for every
 * stored id.
 */
package kr.co.alririo.qrpass.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import kr.co.alririo.qrpass.manager.LocalNotificationReceiver;
import kr.co.alririo.qrpass.manager.PrefsharedManager;

/**
 * Schedules the reminder broadcasts with AlarmManager. The intent is made explicit for
 * LocalNotificationReceiver, since implicit broadcasts no longer reach manifest receivers from API
 * 26. Every id still registered is remembered under "alarmIds", so that all of them can be
 * cancelled.
 */
public class AlarmUtils {

    private static final String ALARM_IDS = "alarmIds";

    private static PendingIntent getPendingIntent(Context context, Intent intent, int id) {
        // Changes the caller's intent in place, so that Intent object targets the receiver
        // afterwards too.
        intent.setClass(context, LocalNotificationReceiver.class);
        // The id is the request code. With FLAG_UPDATE_CURRENT, a second call with the same id and
        // an equal intent reuses the PendingIntent and replaces its extras instead of creating
        // another one.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * repeat true fires every week at the same time.
     */
    public static void addAlarm(Context context, Intent intent, int id, long time, boolean repeat) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getPendingIntent(context, intent, id);
        if (repeat) {
            // INTERVAL_DAY * 7 is one week: 86,400,000 ms times 7 = 604,800,000 ms.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY * 7, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }

        List<String> ids = getAlarmIds(context);
        // Each id is stored once: with "3,7" saved, adding 9 saves "3,7,9", while adding 7 again
        // writes nothing.
        if (!ids.contains(String.valueOf(id))) {
            ids.add(String.valueOf(id));
            PrefsharedManager.setString(context, ALARM_IDS, TextUtils.join(",", ids));
        }
    }

    public static void cancelAlarm(Context context, Intent intent, int id) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getPendingIntent(context, intent, id);
        alarmManager.cancel(pendingIntent);
        // Also cancels the PendingIntent itself, so it can no longer be fired.
        pendingIntent.cancel();

        List<String> ids = getAlarmIds(context);
        // Removes by string value. An id that was never stored leaves the list unchanged, but the
        // list is still written back.
        ids.remove(String.valueOf(id));
        PrefsharedManager.setString(context, ALARM_IDS, TextUtils.join(",", ids));
    }

    public static void cancelAllAlarms(Context context, Intent intent) {
        // Loops over a list read once beforehand, so cancelAlarm rewriting the stored ids does not
        // disturb the loop. The one intent serves every id, so it must match the intents the
        // alarms were set with.
        for (String id : getAlarmIds(context)) {
            cancelAlarm(context, intent, Integer.parseInt(id));
        }
    }

    private static List<String> getAlarmIds(Context context) {
        List<String> ids = new ArrayList<>();
        String saved = PrefsharedManager.getString(context, ALARM_IDS);
        // Null, or the empty string left after the last id is cancelled, gives an empty list.
        if (!TextUtils.isEmpty(saved)) {
            for (String id : saved.split(",")) {
                ids.add(id);
            }
        }
        return ids;
    }
}
