/*
 * Handles each local alarm broadcast by reading a message and an end_date extra in yyyyMMddHHmm
 * form, then comparing that end time with now. Before the end time the message is shown as a
 * notification. After it, the alarm matching the notification_id extra is cancelled instead. An
 * unparsable end date only prints the error.
 */
package kr.co.alririo.qrpass.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kr.co.alririo.qrpass.server.ParameterConstants;
import kr.co.alririo.qrpass.util.AlarmUtils;
import kr.co.alririo.qrpass.util.CommonUtility;
import kr.co.alririo.qrpass.util.DebugLog;

public class LocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        String endDateString = intent.getStringExtra("end_date");

        DebugLog.e("message : " + message + " , endDateString : " + endDateString);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");

        try {
            Date endDate = formatter.parse(endDateString);
            Date nowDate = Calendar.getInstance().getTime();

            // Equal times still notify; only a strictly later current time cancels.
            if (nowDate.getTime() > endDate.getTime()) {
                DebugLog.e("end!");
                // A missing notification_id defaults to 0.
                int notificationId = intent.getIntExtra("notification_id", 0);
                AlarmUtils.cancelAlarm(context, new Intent(ParameterConstants.intentAlarm), notificationId);
            } else {
                CommonUtility.setNotification(context, message);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
