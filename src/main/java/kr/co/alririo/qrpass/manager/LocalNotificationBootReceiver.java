/*
 * Re-registers alarms through CommonUtility.alarmRegister_all when its broadcast arrives, but only
 * if the in/out switch preference is on and a saved policyList exists. Existing alarms for the
 * alarm intent are cancelled first so re-registration does not stack duplicates.
 */
package kr.co.alririo.qrpass.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import kr.co.alririo.qrpass.server.ParameterConstants;
import kr.co.alririo.qrpass.util.AlarmUtils;
import kr.co.alririo.qrpass.util.CommonUtility;
import kr.co.alririo.qrpass.util.DebugLog;

public class LocalNotificationBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        DebugLog.e(" LocalNotificationBootReceiver !");

        boolean inOutSwitchValue = PrefsharedManager.getBoolean(context, "inOutSwitchValue", false);
        if (inOutSwitchValue) {
            String jsonString = PrefsharedManager.getString(context, "policyList");
            if (!TextUtils.isEmpty(jsonString)) {

                AlarmUtils.cancelAllAlarms(context, new Intent(ParameterConstants.intentAlarm));

                CommonUtility.alarmRegister_all(context);
            }
        }
    }
}
