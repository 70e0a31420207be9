/*
 * Startup screen that runs once per launch. It copies saved settings into shared static fields of
 * ParameterConstants and starts LockService when the lock-screen setting is on. On Android 8.0 and
 * later it makes sure the notification channel exists, and it subscribes to two messaging topics.
 * It then routes to MainActivity or InitActivity from the stored pass_status value and finishes
 * itself, so the splash never stays on the back stack.
 */
package kr.co.alririo.qrpass.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import kr.co.alririo.qrpass.manager.LockService;
import kr.co.alririo.qrpass.manager.PrefsharedManager;
import kr.co.alririo.qrpass.server.ParameterConstants;
import kr.co.alririo.qrpass.util.CommonUtility;
import kr.co.alririo.qrpass.util.DebugLog;

public class SplashActivity extends CommonSuperActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ParameterConstants.ROOT_ACTIVITY = ParameterConstants.ACTIVITY.SPLASH;

        ParameterConstants.currentVersion = CommonUtility.getVersion(this);


        // On a first launch with nothing saved, the defaults apply: notificationBefore 0,
        // notifications on, in/out switch off, lock screen off.
        ParameterConstants.notificationBefore = PrefsharedManager.getInt(this, "notificationBefore", 0);
        ParameterConstants.notificationSwitchValue = PrefsharedManager.getBoolean(this, "notificationSwitchValue", true);
        ParameterConstants.inOutSwitchValue = PrefsharedManager.getBoolean(this, "inOutSwitchValue", false);
        ParameterConstants.lockScreenValue = PrefsharedManager.getBoolean(this, "lock_screen", false);

        // The isRunning check avoids sending a second start request when the service is already
        // up.
        if (ParameterConstants.lockScreenValue && !LockService.isRunning()) {
            Intent intent = new Intent(this, LockService.class);
            startService(intent);

        }

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if ( notificationManager != null ) {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(ParameterConstants.notificationChannelId);
                // The channel is created only when missing, so an existing channel keeps any
                // settings the user changed. IMPORTANCE_HIGH lets its notifications appear as
                // heads-up notifications.
                if ( notificationChannel == null ) {
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    notificationChannel = new NotificationChannel(ParameterConstants.notificationChannelId, ParameterConstants.notificationChannelName, importance);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
        }

        // 토큰 따기
        String token = FirebaseInstanceId.getInstance().getToken();

        DebugLog.e("firebase token : " + token);


        FirebaseMessaging.getInstance().subscribeToTopic(ParameterConstants.topicNotice);
        FirebaseMessaging.getInstance().subscribeToTopic(ParameterConstants.topicNoticeAndroid);


        moveActivity();
    }

    /**
     * Left empty so the back key does nothing while routing is in progress.
     */
    @Override
    public void onBackPressed() {
    }

    private void moveActivity() {

        DebugLog.e("CommonUtility.getDeviceAlias() : " + CommonUtility.getDeviceAlias());


        String passStatus = PrefsharedManager.getString(this, "pass_status");

        DebugLog.e("move status : " + passStatus);

        Intent intent = null;
        // 가입되어있는 유저
        if ( passStatus != null && passStatus.equals("1") ) {
            String uuid = PrefsharedManager.getString(this, "uuid");
            // A registered user with no stored uuid gets one generated and saved here, so later
            // launches reuse the same value.
            if (TextUtils.isEmpty(uuid)) {
                uuid = GetDevicesUUID(this);
                PrefsharedManager.setString(this, "uuid", uuid);
                DebugLog.e("기존 사용자 uuid : " + uuid);
            }
            intent = new Intent(this, MainActivity.class);
        }
        // 신규 가입
        else {
            intent = new Intent(this, InitActivity.class);
        }

        startActivity(intent);
        // Finishing removes the splash, so pressing back on the next screen leaves the app instead
        // of returning here.
        finish();
    }

}
