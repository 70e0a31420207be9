/*
 * Gives every screen a common base that keeps the screen awake and shows a single blocking loading
 * spinner. It also wraps location updates and runs server calls as POST requests on a background
 * task. request_Provisioning fetches the auth server address and version info into
 * ParameterConstants. Later APIs build their URLs from that authServer, so provisioning has to
 * succeed first. HttpRequest picks a host and path per API, calls httpPost off the main thread and
 * hands a non-empty reply to a listener or to response(). An empty reply opens a retry-or-exit
 * dialog.
 */
package kr.co.alririo.qrpass.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import kr.co.alririo.qrpass.listener.CompleteListener;
import kr.co.alririo.qrpass.listener.LocationCheckListener;
import kr.co.alririo.qrpass.listener.RequestListener;
import kr.co.alririo.qrpass.manager.LocationCheckManager;
import kr.co.alririo.qrpass.server.ParameterConstants;
import kr.co.alririo.qrpass.server.ParameterConstants.API;
import kr.co.alririo.qrpass.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends CommonSuperActivity implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnTouchListener {

    /**
     * Created lazily by startLocationUpdates(listener) and set to null by stopLocationUpdates, so
     * null means no updates are running.
     */
    protected LocationCheckManager locationCheckManager = null;

    /**
     * Seconds; multiplied by 1000 it gives 30000 ms for both the connect timeout and the read
     * timeout in httpPost.
     */
    public static final int TIMEOUT_VALUE = 30;
    /**
     * One dialog per activity, reused while shown; hideLoading discards it so the next showLoading
     * builds a fresh one.
     */
    private ProgressDialog asyncDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {}

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {}

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }

    // 로딩
    protected boolean isLoading() {
        // False when no dialog has been created or after hideLoading discarded it.
        return asyncDialog != null ? asyncDialog.isShowing() : false;
    }

    // 로딩
    protected void showLoading() {
        showLoading("Loading...");
    }

    protected void showLoading(String msg) {
        // Only the first call builds the dialog, as a spinner the user cannot cancel.
        if (asyncDialog == null) {
            asyncDialog = new ProgressDialog(this);
            asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            asyncDialog.setCancelable(false);
            asyncDialog.setMessage(msg);
        }

        if (asyncDialog != null) {
            // The message is set again on every call, so a second call with new text updates the
            // dialog that is already open.
            asyncDialog.setMessage(msg);
            asyncDialog.show();
        }
    }

    protected void hideLoading() {
        // A dialog that exists but is not showing is left in place and reused by the next
        // showLoading.
        if (asyncDialog != null && asyncDialog.isShowing()) {
            asyncDialog.dismiss();
            asyncDialog = null;
        }
    }

    /**
     * 위치정보
     */
    protected void startLocationUpdates() {
        // Does nothing until the listener overload has created a manager.
        if (locationCheckManager != null) {
            locationCheckManager.start();
        }
    }

    protected void startLocationUpdates(LocationCheckListener locationCheckListener) throws SecurityException {
        if (locationCheckManager != null) {
            // An existing manager is restarted with the new listener; on the first call the
            // listener goes to the constructor instead of to start.
            locationCheckManager.start(locationCheckListener);
        } else {
            locationCheckManager = new LocationCheckManager(BaseActivity.this, locationCheckListener);
        }
    }

    protected void stopLocationUpdates() {
        if (locationCheckManager != null) {
            // Cleared after stopping so the next startLocationUpdates(listener) builds a new
            // manager.
            locationCheckManager.stop();
            locationCheckManager = null;
        }
    }

    public double getLatitude() {
        // Returns 0 instead of failing when updates are stopped, so callers cannot tell that apart
        // from a real zero coordinate.
        return (locationCheckManager == null ? 0 : locationCheckManager.getLatitude());
    }

    public double getLongitude() {
        return (locationCheckManager == null ? 0 : locationCheckManager.getLongitude());
    }

    /**
     * 인증 서버 정보 가져오기
     * @param listener
     */
    protected void request_Provisioning(final CompleteListener listener) {
        // The spinner stays up until the reply is parsed; every shown exit path hides it, but an
        // empty reply leaves it to HttpRequest's retry dialog.
        showLoading();

        HashMap<String, String> parameterList = new HashMap<String, String>();
        // Example: with CUST_ID "ABC" the value sent is "getProvisioningFromPsvr|qrpass.ABC".
        parameterList.put("authCode", ParameterConstants.AUTHCODE_PROVISIONING + ParameterConstants.AUTH_SERVER_ID + ParameterConstants.CUST_ID);

        HttpRequest httpRequest = new HttpRequest(ParameterConstants.API.PROVISIONING, parameterList, new RequestListener() {
            @Override
            public void onResponse(API api, String result) {
                try {
                    JSONObject resultJson = new JSONObject(result);
                    // A missing header or key throws JSONException, which hides the spinner and
                    // skips the listener.
                    String rt_code = resultJson.getJSONObject("header").getString("resultCode");
                    String rt_msg = resultJson.getJSONObject("header").getString("resultMessage");

                    if (rt_code.equals(ParameterConstants.RESULTCODE_SUCCESS)) {
                        // The body is an array whose first element holds a "result" string that is
                        // itself JSON, so it is parsed a second time.
                        String body = resultJson.getJSONArray("body").getJSONObject(0).getString("result");
                        JSONObject bodyJson = new JSONObject(body);
                        ParameterConstants.authServer = bodyJson.getString("authsvrURL");
                        if (ParameterConstants.authServer.length() > 4 && ParameterConstants.authServer.substring(0, 5).equals("https")) {
                            ParameterConstants.isHttps = true;
                        }
                        // getString throws if ANDROID or ANDROIDforceUpdateYn is absent, ending in
                        // the catch without calling the listener.
                        ParameterConstants.storeVersion = bodyJson.getString("ANDROID");
                        ParameterConstants.forceUpdate = bodyJson.getString("ANDROIDforceUpdateYn");
                        // Reset first so a value from an earlier provisioning does not survive
                        // when regExpHour is null or missing this time.
                        ParameterConstants.regExpHour = "";
                        if (!bodyJson.isNull("regExpHour")) {
                            ParameterConstants.regExpHour = bodyJson.getString("regExpHour");
                        }

                        // Hidden before onComplete so the listener can start its own loading
                        // dialog.
                        hideLoading();

                        if (listener != null) {
                            listener.onComplete();
                        }
                    } else {
                        // On a non-success code the listener is never called; the user only sees
                        // the server's message.
                        hideLoading();
                        Toast.makeText(getApplicationContext(), rt_msg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    hideLoading();
                    e.printStackTrace();
                }
            }
        });
        httpRequest.execute();
    }

    /**
     * Fallback target for replies of HttpRequest instances built without a listener; subclasses
     * override it.
     */
    protected void response(API api, String result) { };

    /**
     * HTTP Request (POST)
     * @param urlStr : URL 경로
     * @param paramList : 파라메터
     * @return : 결과
     */
    protected String httpPost(String urlStr, HashMap<String, String> paramList) {
        // Any exception, including a failed connection, a bad URL or an error status, leaves
        // result as "", which HttpRequest treats as a network failure.
        String result = "";
        StringBuilder bodyBuilder = null;
        byte[] postDataBytes = null;
        try {

            String postDataLength = "";
            if (paramList != null) {
                // Builds an application/x-www-form-urlencoded body in HashMap iteration order;
                // String.valueOf turns a null value into the text "null".
                bodyBuilder = new StringBuilder();
                for (Map.Entry<String, String> param : paramList.entrySet()) {
                    if (bodyBuilder.length() != 0) {
                        bodyBuilder.append('&');
                    }
                    bodyBuilder.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    bodyBuilder.append('=');
                    bodyBuilder.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }

                // Content-Length is the UTF-8 byte count, not the character count, which differs
                // for non-ASCII text.
                postDataBytes = bodyBuilder.toString().getBytes("UTF-8");
                postDataLength =  String.valueOf(postDataBytes.length);
            }

            if (bodyBuilder != null) {
                DebugLog.e("request Data : " + bodyBuilder.toString());
            }

            URL url = new URL(urlStr);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(TIMEOUT_VALUE * 1000);
            conn.setReadTimeout(TIMEOUT_VALUE * 1000);

            // With a null map no body or content headers are sent, although output is still
            // enabled.
            if(postDataBytes != null) {
                // Http Header 설정
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", postDataLength);
                conn.getOutputStream().write(postDataBytes);
            }

            // getInputStream throws for HTTP error statuses, so those replies end in the catch and
            // return "".
            Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

            StringBuilder resultBuilder = new StringBuilder();
            // Reads the decoded reply one character at a time until end of stream.
            for (int c; (c = in.read()) >= 0;) {
                resultBuilder.append((char)c);
            }
            result = resultBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * AsyncTask Request
     */
    public class HttpRequest extends AsyncTask<Void, Void, String> {

        private API api = null;
        private HashMap<String, String> parameterList = null;
        private RequestListener requestListener = null;

        /**
         * Without a listener, replies are routed to the activity's response method.
         */
        public HttpRequest(API api, HashMap<String, String> parameterList) {
            this.api = api;
            this.parameterList = parameterList;
        }

        public HttpRequest(API api, HashMap<String, String> parameterList, RequestListener requestListener) {
            this.api = api;
            this.parameterList = parameterList;
            this.requestListener = requestListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {

            String result = "";
            String url = "";
            DebugLog.e("API : " + api);

            // The first switch chooses the host: the fixed provisioning server, or authServer as
            // learned from provisioning.
            switch (api) {
                case PROVISIONING:
                case ETC_ENCRYPT:
                case DEVICE_ID_ENCRYPT:
                case PUSH_TOKEN_ENCRYPT:
                case QRCODE_DECRYPT:
                    url = ParameterConstants.PROVISIONING_SERVER;
                    break;

                case AUTHCODE:
                case RE_AUTHCODE:
                case PUSH_REGISTRATION_RELEASE:
                case QRCODE:
                case INFORMATION:
                case PASS_READER:
                case MODIFY:
                case CHECK_LIST:
                    // authServer is empty until provisioning succeeds; then url is only a path,
                    // new URL fails inside httpPost, and the retry dialog appears.
                    url = ParameterConstants.authServer;
                    break;
            }

            // The second switch appends the path; e.g. PASS_READER gives authServer +
            // "/api/IFENO700501/" and CHECK_LIST gives authServer + "/api/IFENO700509/".
            switch (api) {
                case PROVISIONING:
                case ETC_ENCRYPT:
                case DEVICE_ID_ENCRYPT:
                case PUSH_TOKEN_ENCRYPT:
                case QRCODE_DECRYPT:
                case AUTHCODE:
                case RE_AUTHCODE:
                case PASS_READER:
                    url += ParameterConstants.API_ENDPOINT_PROVISIONING;
                    break;

                case PUSH_REGISTRATION_RELEASE:
                    url += ParameterConstants.API_ENDPOINT_PUSH_REGISTRATION_RELEASE;
                    break;

                case QRCODE:
                    url += ParameterConstants.API_ENDPOINT_QRCODE;
                    break;

                case INFORMATION:
                    url += ParameterConstants.API_ENDPOINT_INFORMATION;
                    break;

                case MODIFY:
                case CHECK_LIST:
                    url += ParameterConstants.API_ENDPOINT_509;
                    break;
            }

            DebugLog.e("request url : " + url);

            // Blocking network call; it runs here on the background thread, never on the UI
            // thread.
            result = httpPost(url, parameterList);

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            DebugLog.e("API : " + api + " = request result : " + result);
            // Only an empty string counts as failure, and an empty body from the server is treated
            // the same way.
            if (!TextUtils.isEmpty(result)) {
                if (requestListener == null) {
                    response(api, result);
                } else {
                    requestListener.onResponse(api, result);
                }

            } else {
                // 서버 네트워크 장애 시
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BaseActivity.this);
                alertDialogBuilder.setMessage("네트워크 연결이 원활하지 않습니다.\n잠시 후 다시 시도해주세요.").setCancelable(false).setPositiveButton("재시도", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new task is built with the same API, parameters and listener because
                        // the finished task cannot run again.
                        HttpRequest request = new HttpRequest(api, parameterList, requestListener);
                        request.execute();
                    }
                }).setNegativeButton("종료", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The exit button moves the task back, finishes the activity and then
                        // kills the whole process.
                        moveTaskToBack(true);
                        finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
    }
}
