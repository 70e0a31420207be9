/*
 * Shows a scanning screen above the lock screen that pairs this device with a gate server and then
 * reads gate QR codes with the back camera. Pressing the check button starts two independent async
 * branches: one fetches a rotating OTP from the server, re-fetches it on a timer and pushes it
 * over a WebSocket; the other waits for a location fix. The isWebSocket and isLocation flags
 * record each branch's success, and loadingComplete opens the camera only once both are true. A
 * detected code is posted with the AES-encrypted location to the pass-reader API, and an "in" or
 * "out" message on the socket shows a toast and ends the activity. A full-screen touch overlay
 * draws a drag circle and closes the activity on a long swipe.
 */
package kr.co.alririo.qrpass.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.alririo.qrpass.R;
import kr.co.alririo.qrpass.listener.CompleteListener;
import kr.co.alririo.qrpass.listener.LocationCheckListener;
import kr.co.alririo.qrpass.listener.RequestListener;
import kr.co.alririo.qrpass.manager.PrefsharedManager;
import kr.co.alririo.qrpass.manager.WebSocketManager;
import kr.co.alririo.qrpass.server.ParameterConstants;
import kr.co.alririo.qrpass.util.AES128Cipher;
import kr.co.alririo.qrpass.util.CommonUtility;
import kr.co.alririo.qrpass.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LockActivity extends BaseActivity {

    /**
     * Besides rendering the camera, its visibility is the scanning-mode state: onStop, onRestart
     * and loadingComplete test VISIBLE or GONE to decide what to start or stop.
     */
    private CameraSourcePreview cameraPreview = null;
    private CameraSource cameraSource = null;
    private BarcodeDetector barcodeDetector = null;
    /**
     * Null until the first successful QR response; checkWebSocket reuses it while it is non-null,
     * and stopTimer terminates it and sets it back to null.
     */
    private WebSocketManager socket = null;

    private FrameLayout centerFrame = null;
    private TextView centerText = null;
    private Button checkButton = null;
    private ImageView exitButton = null;

    /**
     * The task and qrCodeTimer are replaced and cancelled together, so a null task means no
     * refresh is scheduled.
     */
    private TimerTask qrCodeUpdateTask = null;
    private Timer qrCodeTimer = null;

    /**
     * Refresh period in milliseconds, derived from the server's timeoutSec: a value of "30"
     * becomes 30 * 1000 = 30000.
     */
    private long refreshTime = 0;

    /**
     * Latest OTP from the QR response. It is both the AES key for the location in
     * request_PassReader and the payload sent over the socket, including the resend after a
     * reconnect.
     */
    private String apiQRCode = "";

    /**
     * Debounce for detections: set on the first accepted frame and cleared only by initReading,
     * three seconds after a failed or unparsable pass-reader response.
     */
    private boolean isReading = false;
    /**
     * Set true by the location callback, and cleared by stopLocation and cameraLayoutClose.
     */
    private boolean isLocation = false;
    /**
     * Set from the result of socket.send, and cleared by stopTimer and cameraLayoutClose.
     */
    private boolean isWebSocket = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);
        // Lets this window appear on top of the keyguard, so the scanner is usable without
        // unlocking.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Re-read from preferences on every create, with an empty string when nothing is stored;
        // the value goes into every server request below.
        ParameterConstants.CUST_ID = PrefsharedManager.getString(this, "custId", "");

        if (TextUtils.isEmpty(ParameterConstants.currentVersion)) {
            // 현재 버전
            ParameterConstants.currentVersion = CommonUtility.getVersion(this);
        }

        // Touch View
        FrameLayout frameLayout = findViewById(R.id.frame);
        // Adds the swipe-to-close overlay at runtime, so no layout entry is needed for it.
        frameLayout.addView(new DrawTouchView(this));

        // FrameLayout
        centerFrame = findViewById(R.id.center_frame);
        centerText = findViewById(R.id.center_text);

        // Button
        checkButton = findViewById(R.id.lock_check_button);
        exitButton = findViewById(R.id.lock_exit_button);

        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.e("checkButton !?");
                checkButtonAction();
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.e("exitButton !?");
                exitButtonAction();
            }
        });

        // The display size in pixels becomes the requested preview size for the camera source
        // below.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        DebugLog.e("getWindowManager size.x : "+size.x+" , size.y : "+size.y);

        // QRCode CameraSourcePreview
        cameraPreview = findViewById(R.id.lock_camera_preview);

        // Limiting the detector to QR_CODE means other barcode types never reach the processor.
        barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        // The camera source drives the detector with the rear camera, autofocus and a requested 15
        // frames per second.
        cameraSource = new CameraSource.Builder(this, barcodeDetector).setFacing(CameraSource.CAMERA_FACING_BACK).setAutoFocusEnabled(true).setRequestedPreviewSize(size.x, size.y).setRequestedFps(15.0f).build();

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // The framework delivers detections off the main thread, which is why the UI work
                // below is posted to the main looper.
                final SparseArray<Barcode> qrcodes = detections.getDetectedItems();
                // All five conditions must hold: at least one code in the frame, no scan in
                // flight, no loading shown, a location fix, and an open socket that accepted the
                // OTP.
                if(qrcodes.size() != 0 && !isReading && !isLoading() && isLocation && isWebSocket) {
                    // Set right away on the detector thread so that frames arriving before the
                    // posted runnable runs are dropped.
                    isReading = true;

                    CommonUtility.playShutterSound(LockActivity.this);

                    DebugLog.e("qrcodes.valueAt(0).displayValue : "+qrcodes.valueAt(0).displayValue);

                    // A zero delay still moves the call to the main thread, which
                    // request_PassReader needs for its Toast and loading UI; when several codes
                    // are in view, only the first one is used.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String detectQrCode = qrcodes.valueAt(0).displayValue;

                            request_PassReader(detectQrCode);
                        }
                    }, 0);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case CommonUtility.PERMISSION_REQUEST: {
                boolean cameraPermission = true;
                boolean locationPermission = true;
                int i = 0;
                int len = permissions.length;
                String message = null;

                // permissions and grantResults are parallel arrays, so index i pairs each name
                // with its result.
                while (i<len) {
                    switch (permissions[i]) {
                        case Manifest.permission.ACCESS_FINE_LOCATION:
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                locationPermission = false;
                            }
                            break;
                        case Manifest.permission.CAMERA:
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                cameraPermission = false;
                            }
                            break;
                    }

                    i++;
                }

                // message stays null only when neither permission was denied, which leads to the
                // retry branch below.
                if (cameraPermission == false && locationPermission == false) {
                    message = "'카메라', '위치'";
                } else if (cameraPermission == false) {
                    message = "'카메라'";
                } else if (locationPermission == false) {
                    message = "'위치'";
                }

                if (!TextUtils.isEmpty(message)) {
                    // The dialog's confirm button has no listener; the user must press the check
                    // button again, which asks for permission again.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LockActivity.this);

                    alertDialogBuilder.setMessage(LockActivity.this.getString(R.string.app_name) + "의 원활한 사용을 위해 " + message + " 권한이 필요합니다.")
                            .setPositiveButton(LockActivity.this.getString(R.string.confirm_text), null);

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else {
                    // Both permissions are granted, so the flow that was blocked by the permission
                    // check runs now.
                    checkButtonAction();
                }

                DebugLog.e("message : "+message);
            }
            break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        DebugLog.e("onStop()");
        if(cameraPreview.getVisibility() == View.VISIBLE) {
            // QRCode Refresh
            stopTimer();

            // Location
            stopLocation();

            stopCamera();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        DebugLog.e("onRestart()");
        if(cameraPreview.getVisibility() == View.VISIBLE) {
            showLoading();
            start_QRCode();
            checkLocation();
            startCamera();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        releaseCamera();
        stopLocationUpdates();
    }

    /**
     * When permissions are granted, this starts the QR/socket branch and the location branch in
     * parallel. When they are not, nothing happens here, and onRequestPermissionsResult calls this
     * again after a grant.
     */
    private void checkButtonAction() {
        if(CommonUtility.checkPermission(this)) {
            showLoading();
            start_QRCode();
            checkLocation();
        }
    }

    private void exitButtonAction() {
        cameraLayoutClose();
    }

    /**
     * Clearing both flags first means a late callback's loadingComplete cannot reopen the camera
     * until both branches succeed again.
     */
    private void cameraLayoutClose() {
        isWebSocket = isLocation = false;

        cameraPreview.setVisibility(View.GONE);

        stopTimer();
        stopCamera();
        stopLocation();
        checkButton.setVisibility(View.VISIBLE);
        exitButton.setVisibility(View.GONE);
    }

    /**
     * Starts the camera before making the preview visible, which is the same order onRestart
     * relies on.
     */
    private void cameraLayoutOpen() {
        checkButton.setVisibility(View.GONE);
        startCamera();
        cameraPreview.setVisibility(View.VISIBLE);
        exitButton.setVisibility(View.VISIBLE);
    }

    /**
     * Both the location callback and a successful socket send call this, so whichever finishes
     * second opens the camera. On a timer refresh, when the preview is already visible, it only
     * hides the loading indicator.
     */
    private void loadingComplete() {
        // 카메라 on
        if(isLocation && isWebSocket) {
            if (cameraPreview.getVisibility() == View.GONE) {
                cameraLayoutOpen();
            }
            hideLoading();
        }
    }

    /**
     * Stops timer, socket, camera and location in every case. With isToast the screen goes back to
     * the check button so the user can retry. Without it, the center frame is replaced by the
     * error text and the check button is not restored.
     */
    private void loadingFail(boolean isToast, String errorMessage) {

        DebugLog.e("loadingFail ?");
        stopTimer();
        stopCamera();
        stopLocation();

        if(isToast) {
            cameraPreview.setVisibility(View.GONE);
            Toast.makeText(LockActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            checkButton.setVisibility(View.VISIBLE);
            exitButton.setVisibility(View.GONE);

        } else {
            centerFrame.setVisibility(View.GONE);
            cameraPreview.setVisibility(View.GONE);
            centerText.setText(errorMessage);
            centerText.setVisibility(View.VISIBLE);
        }
        hideLoading();
    }

    /**
     * An IOException from starting the preview is only printed, and the preview stays as it is.
     */
    private void startCamera() {
        DebugLog.e("startCamera()");
        if (cameraPreview != null) {
            try {
                cameraPreview.start(cameraSource);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void stopCamera() {
        DebugLog.e("stopCamera()");
        if (cameraPreview != null) {
            cameraPreview.stop();
        }
    }

    private void releaseCamera() {
        if (cameraPreview != null) {
            cameraPreview.release();
        }
    }

    private void startTimer(long delay, long refreshTime) {
        // Only one refresh task may be live. The previous one and its Timer are cancelled before a
        // new one is scheduled, each on its own Timer.
        if(qrCodeUpdateTask != null) {
            qrCodeUpdateTask.cancel();
            qrCodeTimer.cancel();
            qrCodeUpdateTask = null;
        }

        qrCodeUpdateTask = new TimerTask() {
            public void run() {
                refresh_QRCode();
            }
        };

        qrCodeTimer = new Timer();
        // The delay and the period are the same value: with 30000 ms the first refresh runs after
        // 30 s and then every 30 s. The task runs on the Timer's own thread.
        qrCodeTimer.schedule(qrCodeUpdateTask, delay, refreshTime);
    }

    /**
     * The socket is also terminated here, so every path that stops the QR refresh also drops the
     * socket and clears isWebSocket.
     */
    private void stopTimer() {
        if(qrCodeUpdateTask != null) {
            qrCodeUpdateTask.cancel();
            qrCodeTimer.cancel();
            qrCodeUpdateTask = null;
        }

        if(socket != null) {
            socket.terminate();
            socket = null;
            isWebSocket = false;
        }
    }

    private void stopLocation() {
        stopLocationUpdates();
        isLocation = false;
    }

    /**
     * Re-enables scanning after 3000 ms so the same code in front of the camera is not sent again
     * at once.
     */
    private void initReading() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                isReading = false;
                DebugLog.e("init");
            }
        }, 3000);
    }

    /**
     * The callback is handled through runOnUiThread, so the flag and layout changes happen on the
     * main thread. A null location ends the session through loadingFail with a toast.
     */
    private void checkLocation() {
        DebugLog.e("checkLocation()");
        startLocationUpdates(new LocationCheckListener() {
            @Override
            public void onLocationChanged(final Location location) {
                if(location == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingFail(true, getString(R.string.toast_location_search_fail));
                        }
                    });

                } else {
                    String provider = location.getProvider();
                    final double latitude = location.getLatitude();
                    final double longitude = location.getLongitude();

                    DebugLog.e("provider : " + provider + ", latitude : " + latitude + ", longitude : " + longitude);

                    // The resolved address is only logged; it plays no part in the flow.
                    String address = CommonUtility.getAddressString(LockActivity.this, latitude, longitude);

                    DebugLog.e("getAddressString : "+address);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isLocation = true;
                            loadingComplete();
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends a scanned gate code to the pass-reader API together with the device's current OTP and
     * its encrypted location.
     */
    private void request_PassReader(String qrCode) {

        DebugLog.e(" QRCode : "+qrCode);

        if(TextUtils.isEmpty(qrCode)) {
            Toast.makeText(LockActivity.this, "Error QRCode", Toast.LENGTH_LONG).show();
            return;
        }

        showLoading();

        // Each coordinate uses %f in Locale.US, which gives six decimals and a point in any language:
        // 37.5 becomes "37.500000", so the pair reads "37.500000,127.000000".
        String location = String.format(Locale.US, "%f", getLatitude()) + "," + String.format(Locale.US, "%f", getLongitude());

        DebugLog.e("location : " + location);

        try {
            // The current OTP is the encryption key, so the location can only be read with the OTP
            // issued for this session. If encoding or request setup throws, the outer catch prints
            // the error and nothing is sent.
            location = AES128Cipher.AES_Encode(location, apiQRCode);

            HashMap<String, String> parameterList = new HashMap<>();
            // authCode is the prefix, the scanned code, the encrypted location and CUST_ID joined
            // with "|".
            parameterList.put("authCode", ParameterConstants.AUTHCODE_PASS_READER + qrCode + "|" + location + "|" + ParameterConstants.CUST_ID);
            parameterList.put("qrCode", apiQRCode);

            new HttpRequest(ParameterConstants.API.PASS_READER, parameterList, new RequestListener() {
                @Override
                public void onResponse(ParameterConstants.API api, String response) {

                    try {
                        hideLoading();

                        JSONObject json = new JSONObject(response);

                        String resultCode = json.getJSONObject("header").getString("resultCode");
                        String resultMessage = json.getJSONObject("header").getString("resultMessage");

                        DebugLog.e("resultMessage : "+resultMessage);

                        // A success code gets no handling in this callback; only the failure
                        // branch shows a message and schedules initReading.
                        if (resultCode.equals(ParameterConstants.RESULTCODE_SUCCESS)) {
                        } else {
                            String result = json.getJSONArray("body").getJSONObject(0).getString("result");

                            // Keeps the text after the first colon only: "a:b:c" becomes "b:c".
                            if(result.contains(":")) {
                                result = result.substring(result.indexOf(":") + 1, result.length());
                            }

                            Toast.makeText(LockActivity.this, resultMessage + "\n" +result , Toast.LENGTH_LONG).show();
                            initReading();
                        }
                    } catch (JSONException e) {
                        // A response that does not parse still re-enables scanning after the
                        // delay.
                        initReading();
                        e.printStackTrace();
                    }
                }
            }).execute();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty authServer makes provisioning run first, and the QR request follows in its
     * completion callback. authServer is also the base of the socket URL.
     */
    private void start_QRCode() {

        // 인증서버 정보가 없으면 프로비조닝 호출.
        if(TextUtils.isEmpty(ParameterConstants.authServer)) {
            request_Provisioning(new CompleteListener() {
                @Override
                public void onComplete() {
                    request_QRCode();
                }
            });
        } else {
            request_QRCode();
        }
    }

    /**
     * Called on the Timer thread; posting moves the whole request chain onto the main looper.
     */
    private void refresh_QRCode() {
        DebugLog.e("refresh_QRCode()");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                start_QRCode();
            }
        });
    }

    /**
     * Requests a new QR/OTP in one of two ways, and both end in result_QRCode. With isHttps, the
     * UUID is encrypted locally with a key derived from a fresh random push token in a single
     * request. Otherwise the server first encrypts the UUID through DEVICE_ID_ENCRYPT, and its
     * result is then used as deviceId in the QRCODE request.
     */
    private void request_QRCode() {
        DebugLog.e("request_QRCode()");

        if(ParameterConstants.isHttps) {
            String deviceAlias = CommonUtility.getDeviceAlias();

            String pushToken = CommonUtility.createRandomString();

            String uuid = CommonUtility.getUUID(this);

            // deviceId starts as the plain UUID and keeps that value if encryption throws below.
            String deviceId = uuid;

            String deviceIdEncryptKey = CommonUtility.getDeviceIdEncryptKey(pushToken);

            try {
                deviceId = AES128Cipher.AES_Encode(uuid, deviceIdEncryptKey);
            } catch (Exception e) {
                e.printStackTrace();
            }

            HashMap<String, String> parameterList = new HashMap<>();
            parameterList.put("qrGateYn", "Y");
            parameterList.put("custId", ParameterConstants.CUST_ID);
            parameterList.put("deviceId", deviceId);
            parameterList.put("pushToken", pushToken);
            parameterList.put("deviceAlias", deviceAlias);

            new HttpRequest(ParameterConstants.API.QRCODE, parameterList, new RequestListener() {
                @Override
                public void onResponse(ParameterConstants.API api, String response) {
                    result_QRCode(response);
                }
            }).execute();
        } else {
            HashMap<String, String> parameterList = new HashMap<>();

            parameterList.put("authCode", ParameterConstants.AUTHCODE_ENCRYPT + CommonUtility.getUUID(this));

            new HttpRequest(ParameterConstants.API.DEVICE_ID_ENCRYPT, parameterList, new RequestListener() {
                @Override
                public void onResponse(ParameterConstants.API api, String response) {
                    try {
                        JSONObject json = new JSONObject(response);

                        String resultCode = json.getJSONObject("header").getString("resultCode");
                        String resultMessage = json.getJSONObject("header").getString("resultMessage");

                        // A failed encrypt response leads to the error-text screen, not a toast,
                        // so the check button does not come back.
                        if (!resultCode.equals(ParameterConstants.RESULTCODE_SUCCESS)) {
                            DebugLog.e("resultMessage : " + resultMessage);
                            loadingFail(false, resultMessage);
                        } else {
                            String deviceIdEnc = json.getJSONArray("body").getJSONObject(0).getString("result");

                            String deviceAlias = CommonUtility.getDeviceAlias();

                            HashMap<String, String> parameterList = new HashMap<>();
                            parameterList.put("qrGateYn", "Y");
                            parameterList.put("custId", ParameterConstants.CUST_ID);
                            parameterList.put("deviceId", deviceIdEnc);
                            parameterList.put("deviceAlias", deviceAlias);

                            new HttpRequest(ParameterConstants.API.QRCODE, parameterList, new RequestListener() {
                                @Override
                                public void onResponse(ParameterConstants.API api, String response) {
                                    result_QRCode(response);
                                }
                            }).execute();
                        }
                    } catch(Exception e) {
                        // A parse error only hides the loading indicator; the flags and layout are
                        // left as they are.
                        hideLoading();
                        e.printStackTrace();
                    }
                }
            }).execute();
        }
    }

    /**
     * Handles a QRCODE response. On failure it shows the error-text screen and, for
     * RESULTCODE_EXIT, also logs out. On success it restarts the refresh timer and sends the new
     * OTP over the socket.
     */
    private void result_QRCode(String response) {
        try {
            JSONObject json = new JSONObject(response);

            String resultCode = json.getJSONObject("header").getString("resultCode");
            String resultMessage = json.getJSONObject("header").getString("resultMessage");

            if (!resultCode.equals(ParameterConstants.RESULTCODE_SUCCESS)) {
                DebugLog.e("resultMessage : " + resultMessage);
                loadingFail(false, resultMessage);

                // The logout runs after loadingFail, so the error text is already on screen when
                // it happens.
                if (resultCode.equals(ParameterConstants.RESULTCODE_EXIT)) {
                    CommonUtility.logout(this);
                }
            } else {
                // resultGate is itself a JSON string, so it is parsed a second time to reach
                // timeoutSec and OTP.
                String resultGate = json.getJSONArray("body").getJSONObject(0).getString("resultGate");

                json = new JSONObject(resultGate);

                String timeoutSec = json.getString("timeoutSec");

                refreshTime = Long.parseLong(timeoutSec);

                refreshTime = refreshTime * 1000;

                // Rescheduling on every successful response replaces the previous task, so the
                // refresh interval follows the latest timeoutSec.
                startTimer(refreshTime, refreshTime);

                apiQRCode = json.getString("OTP");

                // WebSocket
                checkWebSocket(apiQRCode);
            }
        } catch (JSONException e) {
            hideLoading();
            e.printStackTrace();
        }
    }

    /**
     * The first call creates the socket and connects it; once the "open" event fires, the current
     * apiQRCode is sent. Later calls reuse the socket: if it is not OPEN, they reconnect and let
     * the open event do the send, and otherwise they send otp directly. In every case the send
     * result decides between loadingComplete and loadingFail.
     */
    private void checkWebSocket(final String otp) {
        if(socket == null) {
            DebugLog.e("socket == null");

            // The endpoint is authServer with "/websocket" appended, so provisioning must already
            // have filled authServer.
            final String urlString = ParameterConstants.authServer + "/websocket";
            socket = WebSocketManager.Builder.with(urlString).build();
            socket.connect();
            socket.onEvent("open", new WebSocketManager.OnEventListener() {
                @Override
                public void onMessage(String event) {
                    // Success of the scan flow depends on this send. A false result tears
                    // everything down through loadingFail. A reconnect sends the latest OTP.
                    isWebSocket = socket.send(apiQRCode);
                    DebugLog.e("Socket EVENT_OPEN onMessage( "+event +" , send : "+isWebSocket+" , qrCode : "+apiQRCode+" )");

                    if(!isWebSocket) {
                        loadingFail(true, "Connection failed");

                    } else {
                        loadingComplete();
                    }
                }
            });

            // Expects JSON carrying gateKindCode and TYPE. The read of TYPE throws when the key is
            // absent, so such a message ends in the catch and is ignored.
            socket.setMessageListener(new WebSocketManager.OnMessageListener() {
                @Override
                public void onMessage(String data) {
                    DebugLog.e("Socket OnMessageListener onMessage( "+data +" )");
                    try {

                        JSONObject json = new JSONObject(data);

                        String gateKindCode = json.getString("gateKindCode");
                        json.getString("TYPE");

                        // Only the values "in" and "out" complete a pass; any other gateKindCode
                        // is ignored and the session keeps running.
                        if(gateKindCode.equals("in") || gateKindCode.equals("out")) {
                            String yyyyMMddhhmi = json.getString("YYYYMMDDHHMI");

                            yyyyMMddhhmi = dateConvert(yyyyMMddhhmi);

                            // Closes the socket, then stopTimer cancels the refresh and terminates
                            // and clears the socket, so no further OTP is sent before finish.
                            socket.close();

                            stopTimer();

                            String message = "";
                            if(gateKindCode.equals("in")) {
                                message += ParameterConstants.checkIn;
                            } else if (gateKindCode.equals("out")) {
                                message += ParameterConstants.checkOut;
                            }
                            // The final text is the check-in or check-out label, a space, and the
                            // converted time.
                            message += " "+yyyyMMddhhmi;

                            Toast toast = Toast.makeText(LockActivity.this, message, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            WebSocketManager.State state = socket.getState();

            DebugLog.e("socket != null "+"state : "+state);

            // When not OPEN, reconnecting lets the "open" listener registered at creation send the
            // current apiQRCode and report the result.
            if(state != WebSocketManager.State.OPEN) {
                socket.connect();
            } else {
                isWebSocket = socket.send(otp);

                DebugLog.e("Socket send : " + isWebSocket + " , qrCode : " + otp);

                if (!isWebSocket) {
                    loadingFail(true, "Connection failed");

                } else {
                    loadingComplete();
                }
            }
        }
    }

    /**
     * Full-screen overlay that draws a red circle from the touch-down point out to the finger
     * while dragging, and closes the activity when the drag is long enough.
     */
    private class DrawTouchView extends View {
        private float radius;
        private Paint paint;
        private float initX, initY;
        private boolean drawing;
        private Point windowSize = new Point();
        private Boolean isFinish = false;

        public DrawTouchView(Context context) {
            super(context);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            drawing = false;

            init();
        }

        public DrawTouchView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            drawing = false;

            init();
        }

        public DrawTouchView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            drawing = false;

            init();
        }

        private void init() {

            // The window size is read once, at construction, and sets the close limit used in
            // onTouchEvent.
            getWindowManager().getDefaultDisplay().getSize(windowSize);

            DebugLog.e("windowSize : " + windowSize);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setColor(Color.RED);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes whatever size the parent offers in each dimension, so the overlay can fill the
            // frame.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        protected void onDraw(final Canvas canvas) {

            if (drawing) {
                canvas.drawCircle(initX, initY, radius, paint);
            }
        }

        @Override
        public boolean onTouchEvent(final MotionEvent event) {
            final int action = event.getAction();

            if (action == MotionEvent.ACTION_MOVE) {

                float x = event.getX();
                float y = event.getY();

                // The radius is the straight-line distance: a touch-down at (100,200) and a move
                // to (400,600) give sqrt(300² + 400²) = 500.
                radius = (float) Math.sqrt(Math.pow((x - initX), 2.0) + Math.pow((y - initY), 2.0));

                float offsetX = event.getX() - initX;
                float offsetY = event.getY() - initY;

                // The close test uses the sum of the x and y distances instead. For the move above
                // that is 300 + 400 = 700, which stays under the limit on a 1080-pixel-wide screen
                // (0.8 * 1080 = 864); a move to (600,700) gives 500 + 500 = 1000 and closes.
                float margin = (Math.abs(offsetX )+ Math.abs(offsetY));

                float closeLimit = windowSize.x * 0.8f;

                // 드래그 거리가 화면 너비의 80%를 넘으면 종료
                if(margin > closeLimit) {
                    finish();
                }

            } else if (action == MotionEvent.ACTION_DOWN) {
                initX = event.getX();
                initY = event.getY();

                // A radius of 1 shows a dot at the touch point until the first move.
                radius = 1;
                drawing = true;
            } else if (action == MotionEvent.ACTION_UP) {
                drawing = false;
                // Reporting the release as a click lets click handling and accessibility services
                // treat the gesture as a click.
                performClick();
            }

            // Redrawing on every event grows the circle during a move and clears it after the
            // touch ends, once drawing is false.
            invalidate();

            // Returning true for ACTION_DOWN is what makes the view receive the MOVE and UP events
            // of the same gesture.
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
