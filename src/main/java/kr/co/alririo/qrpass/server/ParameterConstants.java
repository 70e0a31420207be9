/*
 * Holds the app's fixed request settings and its shared mutable state as static fields. Nothing
 * here needs an instance. Result codes, auth-code prefixes and endpoint paths are read by
 * BaseActivity when it builds and checks requests. The non-final fields (authServer, isHttps,
 * storeVersion, CUST_ID and others) act as process-wide state: one screen writes them and the
 * others read them, with no locking.
 */
package kr.co.alririo.qrpass.server;

import org.json.JSONArray;

public class ParameterConstants {

    // Push ID ENUM
    public enum NOTIFICATION_TYPE {
        NONE,
        NOTICE,
        CHECK_IN_OUT
    }

    // API ENUM
    public enum API {
        PROVISIONING,
        ETC_ENCRYPT,
        DEVICE_ID_ENCRYPT,
        PUSH_TOKEN_ENCRYPT,
        AUTHCODE,
        RE_AUTHCODE,
        PUSH_REGISTRATION_RELEASE,
        QRCODE,
        QRCODE_DECRYPT,
        INFORMATION,
        PASS_READER,
        MODIFY,
        CHECK_LIST
    }

    // Activity ENUM
    public enum ACTIVITY {
        NONE,
        SPLASH,
        INIT,
        MAIN
    }

    /**
     * Values compared against the response header's resultCode; request_Provisioning treats only
     * RESULTCODE_SUCCESS as success and toasts the server message for anything else.
     */
    public static final String RESULTCODE_SUCCESS = "200";
    public static final String RESULTCODE_SUCCESS_A12 = "A12";
    public static final String RESULTCODE_SUCCESS_A13 = "A13";
    public static final String RESULTCODE_SUCCESS_A2 = "A2";
    public static final String RESULTCODE_SUCCESS_A3 = "A3";
    public static final String RESULTCODE_FAIL = "100";
    public static final String RESULTCODE_EXIT = "101";

    // Provisioning Server URL (the system property qrpass.provisioning points it elsewhere)
    public static final String PROVISIONING_SERVER = System.getProperty("qrpass.provisioning", "https://www.provision.example");

    // App Info
    public static final String AUTH_SERVER_ID = "qrpass.";
    /**
     * Mutable globals shared by every activity; authServer, isHttps, storeVersion, forceUpdate and
     * regExpHour are filled by request_Provisioning from the provisioning reply.
     */
    public static NOTIFICATION_TYPE notificationType = NOTIFICATION_TYPE.NONE;
    public static JSONArray noticeNotificationJson = null;
    public static ACTIVITY ROOT_ACTIVITY = ACTIVITY.NONE;
    public static String appAlias = "QR_Pass";
    public static String currentVersion = "";
    public static String storeVersion = "";
    public static String forceUpdate = "";
    public static String authServer = "";
    public static String regExpHour = "";
    /**
     * Set to true by request_Provisioning when authServer starts with "https"; the assignment
     * there never sets it back to false.
     */
    public static boolean isHttps = false;

    public static final String topicNotice = "qrpass_notice";
    public static final String topicNoticeAndroid = "qrpass_notice_android";
    public static final String notificationChannelId = "qrpass_channel_id";

    /**
     * Each prefix ends in '|' so a value can be appended; provisioning sends AUTHCODE_PROVISIONING
     * + AUTH_SERVER_ID + CUST_ID, i.e. "getProvisioningFromPsvr|qrpass." followed by the customer
     * code.
     */
    public static final String AUTHCODE_PROVISIONING = "getProvisioningFromPsvr|";
    public static final String AUTHCODE_ENCRYPT = "getEncryptFromPsvr|";
    public static final String AUTHCODE_DECRYPT = "getDecryptFromPsvr|";
    public static final String AUTHCODE_SMSAUTH = "smsAuth|";
    public static final String AUTHCODE_SMSAUTH2 = "smsAuth2|";
    public static final String AUTHCODE_PASS_READER = "passReader|";
    public static final String AUTHCODE_GATE_READER = "gateReader|";

    /**
     * Paths appended to a base URL in HttpRequest.doInBackground; several APIs share the
     * IFENO700501 path, and MODIFY and CHECK_LIST share IFENO700509.
     */
    public static final String API_ENDPOINT_PROVISIONING = "/api/IFENO700501/";
    public static final String API_ENDPOINT_PUSH_REGISTRATION_RELEASE = "/api/IFENO700504/";
    public static final String API_ENDPOINT_509 = "/api/IFENO700509/";
    public static final String API_ENDPOINT_QRCODE = "/api/IFENO700506/";
    public static final String API_ENDPOINT_INFORMATION = "/api/IFENO700508/";
    /**
     * These end in "key=" so the caller appends the key value directly.
     */
    public static final String API_ENDPOINT_NOTICE_LIST = "/jsp/api/IFENOGATE005.jsp?key=";
    public static final String API_ENDPOINT_CHECK_IN_OUT_LIST = "/jsp/api/IFENOGATE006.jsp?key=";

    public static final String checkIn = "Check In";
    public static final String checkOut = "Check Out";
    public static final String intentAlarm = "kr.co.alririo.qrpass.Alarm";
    public static final CharSequence notificationChannelName = "QRPass Channel";

    /**
     * Eight ascending choices; notificationBefore's default of 0 equals the first entry.
     */
    public static final int[] notificationTime = { 0, 5, 10, 15, 30, 60, 120, 180 };

    public static int notificationBefore = 0;
    public static boolean notificationSwitchValue = false;
    public static boolean inOutSwitchValue = false;
    public static boolean lockScreenValue = false;

    // 기업코드
    public static String CUST_ID = "";
}
