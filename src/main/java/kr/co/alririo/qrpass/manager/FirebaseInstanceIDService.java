/*
 * Keeps the server's push registration in step with a refreshed Firebase messaging token.
 * onTokenRefresh reads the new token, and when the stored "pass_status" preference equals "1" it
 * posts a push registration request. ParameterConstants.isHttps picks one of two request shapes.
 * With it set, the device id is AES-encrypted locally and sent in one call. Otherwise an
 * ETC_ENCRYPT call to the provisioning server returns an encrypted value that a second
 * PUSH_REGISTRATION_RELEASE call forwards. Each call runs in the inner HttpRequest AsyncTask,
 * which builds the URL from the API value and posts form data through httpPost off the main
 * thread; results are only logged.
 */
package kr.co.alririo.qrpass.manager;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import kr.co.alririo.qrpass.listener.RequestListener;
import kr.co.alririo.qrpass.server.ParameterConstants;
import kr.co.alririo.qrpass.util.AES128Cipher;
import kr.co.alririo.qrpass.util.CommonUtility;
import kr.co.alririo.qrpass.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Firebase calls this when the token changes. The token may be null, and
     * request_pushRegistrationRelease then swaps it for a random string.
     */
    @Override
    public void onTokenRefresh() {
        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        //Displaying token on logcat
        DebugLog.e("Refreshed token: " + refreshedToken);
        sendRegistrationToServer(refreshedToken);

    }

    /**
     * Registration is sent only when the saved pass_status is exactly "1"; null or any other value
     * skips it without a request.
     */
    private void sendRegistrationToServer(String token) {
        String passStatus = PrefsharedManager.getString(getBaseContext(),"pass_status");

        DebugLog.e("passStatus : " + passStatus);

        if(passStatus != null && passStatus.equals("1")){
            request_pushRegistrationRelease(token);
        }
    }

    /**
     * Chooses the token and flag first. With notifications switched on and a non-empty token,
     * pushYn stays "Y" and the real token is sent. In every other case a random string replaces
     * the token and pushYn becomes "N".
     */
    private void request_pushRegistrationRelease(String token) {
        String pushYn = "Y";
        String pushToken = "";

        if (ParameterConstants.notificationSwitchValue) {
            pushToken = token;
            if (TextUtils.isEmpty(pushToken)) {
                pushToken = CommonUtility.createRandomString();
                pushYn = "N";
            }
        } else {
            pushToken = CommonUtility.createRandomString();
            pushYn = "N";
        }

        // HTTPS path: the encrypted device id, token and flag all go in a single
        // PUSH_REGISTRATION_RELEASE post.
        if (ParameterConstants.isHttps) {
            try {
                String deviceId = CommonUtility.getUUID(FirebaseInstanceIDService.this);
                // The key comes from the same pushToken sent alongside, so a random replacement
                // token also yields a different key.
                String key = CommonUtility.getDeviceIdEncryptKey(pushToken);

                String encryptDeviceId = AES128Cipher.AES_Encode(deviceId, key);

                HashMap<String, String> parameterList = new HashMap<>();
                parameterList.put("deviceId", encryptDeviceId);
                parameterList.put("pushToken", pushToken);
                parameterList.put("pushYn", pushYn);

                new HttpRequest(ParameterConstants.API.PUSH_REGISTRATION_RELEASE, parameterList, new RequestListener() {
                    @Override
                    public void onResponse(ParameterConstants.API api, String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String resultMessage = jsonObject.getJSONObject("header").getString("resultMessage");
                            DebugLog.e("requestPushRegistrationRelease resultMessage : " + resultMessage);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // pushYn is reassigned above, so it is not effectively final; this copy lets the
            // nested listener capture it.
            String _pushYn = pushYn;
            HashMap<String, String> parameterList = new HashMap<>();
            // Non-HTTPS path: the auth code is the prefix constant, the device UUID, a tab and the
            // push token. The provisioning server encrypts it and returns the result used by the
            // second call.
            parameterList.put("authCode", ParameterConstants.AUTHCODE_ENCRYPT + CommonUtility.getUUID(this) + "\t" + pushToken);
            new HttpRequest(ParameterConstants.API.ETC_ENCRYPT, parameterList, new RequestListener() {
                @Override
                public void onResponse(ParameterConstants.API api, String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        String resultCode = jsonObject.getJSONObject("header").getString("resultCode");
                        String resultMessage = jsonObject.getJSONObject("header").getString("resultMessage");

                        // A non-success result code ends the flow after logging, so the second
                        // request is never sent.
                        if (!resultCode.equals(ParameterConstants.RESULTCODE_SUCCESS)) {
                            DebugLog.e("requestPushRegistrationRelease fail resultMessage : " + resultMessage);
                        }else{
                            // The encrypted value is read from the first element of the body
                            // array. A missing array or element throws JSONException, which is
                            // caught and printed below.
                            String deviceIdAndEtc = jsonObject.getJSONArray("body").getJSONObject(0).getString("result");
                            HashMap<String, String> parameterList = new HashMap<>();
                            parameterList.put("deviceIdAndEtc", deviceIdAndEtc);
                            parameterList.put("pushYn", _pushYn);

                            new HttpRequest(ParameterConstants.API.PUSH_REGISTRATION_RELEASE, parameterList, new RequestListener() {
                                @Override
                                public void onResponse(ParameterConstants.API api, String response) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        String resultMessage = jsonObject.getJSONObject("header").getString("resultMessage");
                                        DebugLog.e("requestPushRegistrationRelease resultMessage : " + resultMessage);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).execute();

                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).execute();
        }
    }

    /**
     * Sends parameterList as a UTF-8 x-www-form-urlencoded POST and reads the whole reply as text;
     * a null map writes no body or content headers. Any exception returns an empty string, which
     * HttpRequest treats as no response. Such exceptions include a bad URL, a 30-second timeout or
     * an HTTP error status thrown by getInputStream.
     */
    private String httpPost(String urlString, HashMap<String, String> parameterList) {

        String requestData = "";
        String contentLength = "";
        String response = "";

        StringBuilder postData = null;
        byte[] postDataBytes = null;
        try {
            if (parameterList != null) {
                postData = new StringBuilder();

                // Pairs are joined with '&' in HashMap iteration order, which is unspecified. For
                // example {a=1, b=x y} can give a=1&b=x+y or b=x+y&a=1, since URLEncoder turns
                // spaces into '+'.
                for (Map.Entry<String, String> param : parameterList.entrySet()) {
                    if (postData.length() != 0) {
                        postData.append('&');
                    }
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }

                // Content-Length counts encoded bytes; URLEncoder output is ASCII, so bytes and
                // characters match.
                postDataBytes = postData.toString().getBytes("UTF-8");
                contentLength = String.valueOf(postDataBytes.length);
            }

            if (postData != null) {
                requestData = postData.toString();
                DebugLog.e("request Data : " + requestData);
            }

            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            if (postDataBytes != null) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", contentLength);
                conn.getOutputStream().write(postDataBytes);
            }

            Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

            StringBuilder sb = new StringBuilder();
            // Reads one char at a time until read returns -1 at end of stream.
            for (int c; (c = in.read()) >= 0; ) {
                sb.append((char) c);
            }
            response = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Runs one httpPost on a background thread. The api value picks the host and the endpoint
     * path, and the stored body reaches the listener in onPostExecute.
     */
    private class HttpRequest extends AsyncTask<Void, Void, Void> {

        private ParameterConstants.API api = null;
        private HashMap<String, String> parameterList = null;
        private String responseString = "";
        private RequestListener requestListener = null;


        public HttpRequest(ParameterConstants.API _api, HashMap<String, String> _parameterList, RequestListener listener) {
            this.api = _api;
            this.parameterList = _parameterList;
            this.requestListener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String urlString = "";

            DebugLog.e("API : " + api);

            // The first switch picks the host: provisioning-style calls use PROVISIONING_SERVER
            // and the rest use authServer. An api value missing from both switches leaves
            // urlString empty, so httpPost fails on the URL and returns "".
            switch (api) {
                case PROVISIONING:
                case ETC_ENCRYPT:
                case DEVICE_ID_ENCRYPT:
                case PUSH_TOKEN_ENCRYPT:
                case QRCODE_DECRYPT:
                    urlString = ParameterConstants.PROVISIONING_SERVER;
                    break;

                case AUTHCODE:
                case RE_AUTHCODE:
                case PUSH_REGISTRATION_RELEASE:
                case QRCODE:
                case INFORMATION:
                    urlString = ParameterConstants.authServer;
                    break;
            }

            // The second switch appends the path. AUTHCODE and RE_AUTHCODE go to the auth host but
            // use the provisioning endpoint path.
            switch (api) {
                case PROVISIONING:
                case ETC_ENCRYPT:
                case DEVICE_ID_ENCRYPT:
                case PUSH_TOKEN_ENCRYPT:
                case QRCODE_DECRYPT:
                case AUTHCODE:
                case RE_AUTHCODE:
                    urlString += ParameterConstants.API_ENDPOINT_PROVISIONING;
                    break;
                case PUSH_REGISTRATION_RELEASE:
                    urlString += ParameterConstants.API_ENDPOINT_PUSH_REGISTRATION_RELEASE;
                    break;

                case QRCODE:
                    urlString += ParameterConstants.API_ENDPOINT_QRCODE;
                    break;

                case INFORMATION:
                    urlString += ParameterConstants.API_ENDPOINT_INFORMATION;
                    break;
            }

            DebugLog.e("request url : " + urlString);

            // Kept in a field because doInBackground returns Void; onPostExecute reads it
            // afterwards.
            responseString = httpPost(urlString, parameterList);

            DebugLog.e("request result : " + responseString);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // With a null listener the response is simply discarded.
            if (!TextUtils.isEmpty(responseString) && requestListener != null) {
                requestListener.onResponse(api, responseString);
            }
        }
    }
}
