/*
 * Turns incoming Firebase data messages into local notifications. onMessageReceived hands each
 * message to setNotification, which URL-decodes the "msg" field and parses it as JSON. A TYPE key
 * marks a check-in/out event; otherwise the message is handled as a notice. When MainActivity is
 * the root, a notice also triggers an information refresh on the main thread. Every exception is
 * caught and printed, so a bad payload only drops that message.
 */
package kr.co.alririo.qrpass.manager;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kr.co.alririo.qrpass.server.ParameterConstants;
import kr.co.alririo.qrpass.ui.MainActivity;
import kr.co.alririo.qrpass.util.CommonUtility;
import kr.co.alririo.qrpass.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        DebugLog.e("onMessageReceived !");

        //Displaying data in log
        DebugLog.e("From: " + remoteMessage.getFrom());
        //getting message and displaying it
        if (remoteMessage.getData().size() > 0) {
            DebugLog.e("Message data payload: " + remoteMessage.getData());
        }

        try {
            setNotification(remoteMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Shows a check-in/out or notice notification from the "msg" payload
    private void setNotification(RemoteMessage remoteMessage) throws UnsupportedEncodingException, JSONException {

        // A missing or empty msg value produces no notification.
        String msg = remoteMessage.getData().get("msg");

        if (msg != null && msg.length() != 0) {
            String msgDecode = URLDecoder.decode(msg, "UTF-8");
            DebugLog.e("msgDecode : " + msgDecode);

            JSONObject jsonObject = new JSONObject(msgDecode);

            // isNull is true both for an absent TYPE key and for a JSON null, so either one falls
            // to the notice branch.
            if (!jsonObject.isNull("TYPE")) {
                DebugLog.e("출퇴근 푸시");
                String message = "";
                String type = jsonObject.getString("TYPE");
                String date = jsonObject.getString("YYYYMMDDHHMISS");
                String user = jsonObject.getString("USER_INFO");

                // The yyyyMMddHHmmss timestamp is reformatted to yyyy-MM-dd HH:mm:ss. If parsing
                // fails, message stays empty and is still passed to setNotification below.
                try {
                    SimpleDateFormat origin = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date temp = origin.parse(date);
                    SimpleDateFormat dest = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    String dateString = dest.format(temp.getTime());
                    message = dateString + " " + user + " ";
                    // Any TYPE other than exactly CHECK_IN is worded as a check-out.
                    if (type.equals("CHECK_IN")) {
                        message += ParameterConstants.checkIn;
                    } else {
                        message += ParameterConstants.checkOut;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }


                CommonUtility.setNotification(this, message);
            } else {
                DebugLog.e("전체 공지 푸시");

                // Notices are skipped entirely when the saved switch is off; the switch defaults
                // to on.
                boolean notificationSwitchValue = PrefsharedManager.getBoolean(this, "notificationSwitchValue", true);
                if (notificationSwitchValue) {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(jsonObject);
                    // Replaces any earlier stored notice with a one-element array holding only
                    // this one.
                    ParameterConstants.noticeNotificationJson = jsonArray;

                    String subject = jsonObject.getString("SUBJECT");
                    String contents = jsonObject.getString("CONTENTS");

                    CommonUtility.setNotification(this, subject, contents);

                    if (ParameterConstants.ROOT_ACTIVITY == ParameterConstants.ACTIVITY.MAIN) {
                        if (MainActivity.instance != null) {
                            // onMessageReceived runs off the main thread, so the refresh is posted
                            // to the main looper with zero delay.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.instance.request_Information();
                                }
                            }, 0);
                        }
                    }
                }
            }
        }
    }
}
