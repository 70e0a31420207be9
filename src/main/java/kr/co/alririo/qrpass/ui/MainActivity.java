/*
 * Runs the main check-in/check-out screen. Check-in/out runs two tracks: a location fix and a
 * server-issued QR code (OTP) sent over a web socket. onCreate restores saved user data, wires the
 * map, the QR barcode camera and the two drawer menus, and starts request_Start, which provisions
 * the app and then loads the policy list, the check list and a first OTP. A check-in or check-out
 * press runs request_QRCode(true) and checkLocation side by side. The camera layout opens in
 * checkLoading only after both isLocation and isWebSocket are true. result_QRCode stores the OTP,
 * arms a one-shot refresh timer and opens the socket, and a socket message naming "in" or "out"
 * closes the camera and flips the buttons. A QR code read by the camera is sent with encrypted
 * coordinates through request_PassReader, while policyList is shared by the map markers, the guide
 * text and the alarm switch.
 */
package kr.co.alririo.qrpass.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.alririo.qrpass.R;
import kr.co.alririo.qrpass.listener.CompleteListener;
import kr.co.alririo.qrpass.listener.ItemClickListener;
import kr.co.alririo.qrpass.listener.LocationCheckListener;
import kr.co.alririo.qrpass.listener.RequestListener;
import kr.co.alririo.qrpass.manager.LockService;
import kr.co.alririo.qrpass.manager.PrefsharedManager;
import kr.co.alririo.qrpass.manager.WebSocketManager;
import kr.co.alririo.qrpass.server.ParameterConstants;
import kr.co.alririo.qrpass.ui.dialog.ModifyRequestDialog;
import kr.co.alririo.qrpass.ui.dialog.WebViewDialog;
import kr.co.alririo.qrpass.util.AES128Cipher;
import kr.co.alririo.qrpass.util.AlarmUtils;
import kr.co.alririo.qrpass.util.CommonUtility;
import kr.co.alririo.qrpass.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The loading overlay, location updates, current coordinates, provisioning, date formatting and
 * the locationCheckManager field are reached here as inherited members, so this class adds no
 * thread handling of its own beyond the Handler and runOnUiThread hops shown below.
 */
public class MainActivity extends BaseActivity {
    /**
     * Set in onCreate and again in onRestart when the pass status is "1", and cleared in onStop
     * and onDestroy, so other classes see a non-null value only while this screen is started.
     */
    public static MainActivity instance = null;
    private Toast backKeyToast;
    /**
     * Kept apart from CommonUtility.PERMISSION_REQUEST so onRequestPermissionsResult can tell the
     * map's location request from the camera-and-location request made by the check-in/out
     * buttons.
     */
    private final int PERMISSION_LOCATION = 1012;

    private BarcodeDetector barcodeDetector;
    private CameraSourcePreview cameraPreview;
    private CameraSource cameraSource;
    /**
     * Latch that stops the barcode processor from sending more than one pass request for a stream
     * of frames showing the same code; set on the detector thread, cleared by cameraLayoutClose or
     * three seconds after a failed pass read by initValue.
     */
    private boolean isReading = false;
    /**
     * Becomes true once a location fix has answered the pending check; checkLoading needs it
     * together with isWebSocket before it opens the camera, and stopLocation and checkLocation
     * reset it.
     */
    private boolean isLocation = false;
    /**
     * Holds the result of the last socket send; stopTimer resets it to false when it tears the
     * socket down, so a fresh successful send is needed before the camera can open again.
     */
    private boolean isWebSocket = false;
    /**
     * Marks that a check-in/out is waiting on a location fix; the location listener clears it when
     * it completes or aborts that wait.
     */
    private boolean isCheckLocation = false;

    private String detectQrCode = "";
    private String modifyString = "";

    /**
     * Refresh interval in seconds, overwritten from the server's timeoutSec on every successful QR
     * request with the socket flag; for example "60" gives 60000 ms for startTimer.
     */
    private long qrCodeUpdateTime = 60;

    private boolean isDrawerOpen = false;
    private DrawerLayout drawer = null;
    private ImageView drawerButton = null;
    private DrawerMenuRecyclerViewAdapter drawerMenuAdapter = null;
    private DrawerMenuRecyclerViewAdapter drawerSettingsAdapter = null;
    private long backKeyPressedTime = 0;
    private LinearLayout checkInOutLayout = null;
    private FrameLayout cameraLayout = null;
    private LinearLayout guideLayout = null;
    private TextView informationTextView = null;
    private ImageButton checkInButton = null;
    private ImageButton checkOutButton = null;
    /**
     * Remembers a button press that could not proceed for lack of permission, so a later full
     * grant in onRequestPermissionsResult can replay it.
     */
    private boolean isCheckInOutButtonAction = false;
    /**
     * Last gate direction reported by the server or the socket; "in" means the user is checked in,
     * so only the check-out button is enabled, and any other value, including the empty start
     * value, enables check-in.
     */
    private String lastGateKindCode = "";
    private String userName = "";
    private WebSocketManager socket = null;
    /**
     * Policy entries from the information response; code here reads ACCESS_PLACE and a "lat,lng"
     * gpsLocation from each entry, and googleMapUpdate writes isMarker and markerObject back into
     * the same entries.
     */
    private JSONArray policyList = null;
    /**
     * Decrypted check list text from the CHECK_LIST call; stays empty until that call succeeds,
     * and the drawer shows whatever value it holds when the header is expanded.
     */
    private String checkList = "";

    private ImageView exitBtn;
    private ImageView settingBtn;
    private ImageView menuExitBtn;
    private RelativeLayout drawerMenu;
    private RelativeLayout drawerSettingMenu;

    /**
     * Lets only the first fix after checkLocation move the camera and complete the pending check;
     * checkLocation resets it.
     */
    private boolean isFirstMove = false;
    /**
     * While true, the pivot image is shown, the first fix does not move the camera, and
     * request_PassReader appends the map camera target as a second coordinate pair.
     */
    private boolean isPivot = false;
    private RelativeLayout mapLayout = null;
    private ImageButton pivotButton = null;
    private ImageButton myLocationButton = null;
    private ImageView pivotImage = null;
    private MapFragment mapFragment = null;
    private GoogleMap googleMap = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        // Records that the main screen is the root activity in the shared constants.
        ParameterConstants.ROOT_ACTIVITY = ParameterConstants.ACTIVITY.MAIN;
        informationTextView = findViewById(R.id.main_name_text);
        userName = PrefsharedManager.getString(this, "name");
        // The greeting and the guide name line are filled only when a name was saved; with an
        // empty name the layout's own text stays.
        if (!TextUtils.isEmpty(userName)) {
            String text = "<font color='#666666'>" + userName + "님, 안녕하세요.</font>";
            informationTextView.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);

            TextView locationTextView = findViewById(R.id.main_guide_name_text_view);
            locationTextView.setText(userName + "님의 체크인 장소는");
        }
        //업체측 키값 설정
        String custId = PrefsharedManager.getString(this, "custId");
        // An empty saved value leaves the existing ParameterConstants.CUST_ID untouched rather
        // than blanking it.
        if (!TextUtils.isEmpty(custId)) {
            ParameterConstants.CUST_ID = custId;
        }

        String alias = PrefsharedManager.getString(this, "alias");
        // The alias is a first label for the guide location line; setGuideLocationTextView
        // replaces it with the policy places once the information response arrives.
        if (!TextUtils.isEmpty(alias)) {
            String text = "<font color='#ff8a00'>" + alias + "</font> 입니다.";
            TextView locationTextView = findViewById(R.id.main_guide_location_text_view);
            locationTextView.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
        }

        checkInOutLayout = findViewById(R.id.main_check_in_out_layout);
        cameraLayout = findViewById(R.id.main_camera_layout);
        guideLayout = findViewById(R.id.main_guide_layout);
        mapLayout = findViewById(R.id.main_map_layout);
        pivotButton = findViewById(R.id.pivot_button);
        myLocationButton = findViewById(R.id.my_location_button);
        pivotImage = findViewById(R.id.pivot_image);

        // These controls stay hidden until locationCheckListener receives a non-null fix while the
        // map is ready, and are hidden again if a fix comes without a map.
        pivotButton.setVisibility(View.GONE);
        myLocationButton.setVisibility(View.GONE);
        pivotImage.setVisibility(View.GONE);

        pivotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling pivot swaps the button icon and fades the crosshair image in or out;
                // the map camera itself is not moved here.
                isPivot = !isPivot;
                if (isPivot) {
                    pivotButton.setImageResource(R.drawable.icon_spot);
                    // The image starts GONE, so it is made visible once before the first fade-in;
                    // later toggles rely on the fade animations alone.
                    if (pivotImage.getVisibility() == View.GONE) {
                        pivotImage.setVisibility(View.VISIBLE);
                    }
                    YoYo.with(Techniques.FadeInDown).duration(300).playOn(pivotImage);
                } else {
                    pivotButton.setImageResource(R.drawable.icon_location);
                    YoYo.with(Techniques.FadeOut).duration(300).playOn(pivotImage);
                }
            }
        });

        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before onMapReady the map is null and the tap does nothing; afterwards it zooms
                // to level 15 on the inherited current coordinates.
                if (googleMap != null) {
                    LatLng currentLatLng = new LatLng(getLatitude(), getLongitude());
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15));
                }
            }
        });
        mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.main_map);

        // When the map is ready it starts on a fixed point at zoom 10 with toolbar, built-in
        // location button and rotation turned off. Markers are drawn now if policyList already
        // arrived, and location tracking starts at once or after the PERMISSION_LOCATION grant
        // calls checkCurrentLocation.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @SuppressLint("MissingPermission")
            @Override
            public void onMapReady(GoogleMap map) {
                DebugLog.e("googleMap onMap Ready !");
                googleMap = map;
                LatLng SEOUL = new LatLng(37.56, 126.97);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setRotateGesturesEnabled(false);

                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(SEOUL, 10));
                // checkMarker returns early while policyList is null, so whichever of this
                // callback and result_Information finishes last draws the markers.
                checkMarker();
                if (CommonUtility.checkLocationPermission(MainActivity.this)) {
                    checkCurrentLocation();
                } else {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSION_LOCATION);
                }
            }
        });

        // Runs before the camera objects are built; its responses arrive later, so nothing below
        // depends on them.
        request_Start();

        // The display size is passed as the requested preview size, and the camera source chooses
        // its nearest supported size from it.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        DebugLog.e("getWindowManager size.x : " + size.x + " , size.y : " + size.y);

        cameraPreview = findViewById(R.id.camera_preview);
        // The detector is limited to QR codes, so other barcode types never reach the processor
        // below.
        barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setAutoFocusEnabled(true)
                .setRequestedPreviewSize(size.x, size.y)
                .setRequestedFps(15.0f)
                .build();

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Called on the detector's worker thread for every processed frame, so the
                // isReading flag is the only thing keeping repeated frames of one code from
                // starting parallel requests.
                final SparseArray<Barcode> qrcodes = detections.getDetectedItems();
                // A frame is used only when it holds at least one code, no read is in progress and
                // the loading overlay is not showing; the loading check stops scans while an OTP
                // or pass request is still running.
                if (qrcodes.size() != 0 && !isReading && !isLoading()) {
                    isReading = true;
                    CommonUtility.playShutterSound(MainActivity.this);
                    DebugLog.e("qrcodes.valueAt(0).displayValue : " + qrcodes.valueAt(0).displayValue);
                    // Posting to the main looper with zero delay moves the request onto the UI
                    // thread, since request_PassReader shows toasts and the overlay; the first
                    // detected item is the one sent.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            detectQrCode = qrcodes.valueAt(0).displayValue;
                            request_PassReader(detectQrCode);
                        }
                    }, 0);
                }
            }
        });

        ImageButton cameraLayoutCloseButton = findViewById(R.id.main_camera_layout_close_button);
        cameraLayoutCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.e("camera layout close button()");
                // Closing with the last known direction restores the buttons to match it and also
                // stops the refresh timer and the socket.
                cameraLayoutClose();
            }
        });

        checkInButton = findViewById(R.id.main_check_in_button);
        // Both buttons start disabled until result_QRCode or cameraLayoutClose sets them from
        // lastGateKindCode; both run the same action, and the server decides which direction a
        // scan records.
        checkInButton.setEnabled(false);
        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.e("check in button()");
                checkInOutButtonAction();
            }
        });

        checkOutButton = findViewById(R.id.main_check_out_button);
        checkOutButton.setEnabled(false);
        checkOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.e("check out button()");
                checkInOutButtonAction();
            }
        });

        drawer = findViewById(R.id.drawer_main);
        drawerButton = findViewById(R.id.drawer_btn);
        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.e("drawerButton ");
                openDrawer();
            }
        });

        //drawer menu
        drawerMenu = findViewById(R.id.drawer_menu);
        exitBtn = findViewById(R.id.exit_btn);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
            }
        });
        settingBtn = findViewById(R.id.setting_btn);
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings icon swaps the main drawer panel for the settings panel inside the
                // same drawer.
                drawerMenu.setVisibility(View.GONE);
                drawerSettingMenu.setVisibility(View.VISIBLE);
            }
        });

        drawerSettingMenu = findViewById(R.id.drawer_setting_menu);
        menuExitBtn = findViewById(R.id.menu_exit_btn);
        menuExitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerMenu.setVisibility(View.VISIBLE);
                drawerSettingMenu.setVisibility(View.GONE);
                // Returning to the main panel also resets the settings list through
                // initSettingsMenu, collapsing any expanded settings row.
                drawerSettingsAdapter.initSettingsMenu();
            }
        });

        drawerMenuAdapter = new DrawerMenuRecyclerViewAdapter(getDrawerMenuList());
        drawerMenuAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The adapter supplies the row's header type and selected state. Expandable
                // headers insert a content row at position + 1 when selected and remove position +
                // 1 when not, so the content row must stay directly under its header.
                DrawerMenuObject object = drawerMenuAdapter.getItem(position);
                int headerType = object.getHeaderType();
                boolean isSelected = object.getSelected();
                switch (headerType) {
                    case DrawerMenuRecyclerViewAdapter.TYPE_HEADER_NOTICE:
                        if (isSelected) {
                            drawerMenuAdapter.addItem(position + 1, new DrawerMenuObject(DrawerMenuRecyclerViewAdapter.LAYOUT_NOTICE_CONTENTS));
                        } else {
                            drawerMenuAdapter.removeItem(position + 1);
                        }
                        break;
                    case DrawerMenuRecyclerViewAdapter.TYPE_HEADER_INFO:
                        if (isSelected) {
                            // The information header expands and collapses through the adapter
                            // itself rather than by inserting a row here.
                            drawerMenuAdapter.openMenuInfo(position);
                        } else {
                            drawerMenuAdapter.closeMenuInfo();
                        }
                        break;
                    case DrawerMenuRecyclerViewAdapter.TYPE_HEADER_CHECK_LIST:
                        if (isSelected) {
                            // The content row takes the current checkList text; if the CHECK_LIST
                            // call has not succeeded yet, it shows the empty initial value.
                            drawerMenuAdapter.addItem(position + 1, new DrawerMenuObject(DrawerMenuRecyclerViewAdapter.LAYOUT_CHECK_LIST_CONTENTS, checkList));
                        } else {
                            drawerMenuAdapter.removeItem(position + 1);
                        }
                        break;
                    case DrawerMenuRecyclerViewAdapter.TYPE_HEADER_NOTICE_DIALOG:
                        request_WebNoticeList();
                        break;
                    case DrawerMenuRecyclerViewAdapter.TYPE_HEADER_MODIFY:
                        // The dialog's text is copied into modifyString before request_Modify
                        // runs, because the request reads that field rather than taking a
                        // parameter.
                        final ModifyRequestDialog dialog = new ModifyRequestDialog(MainActivity.this);
                        dialog.setSendOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DebugLog.e("dialog.getDescription() : " + dialog.getDescription());
                                modifyString = dialog.getDescription();
                                request_Modify();
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        break;
                    case DrawerMenuRecyclerViewAdapter.TYPE_HEADER_EXIT:
                        // Exit leaves the task, finishes the activity and then ends the whole
                        // process.
                        moveTaskToBack(true);
                        finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        break;
                    default:
                        break;
                }
            }
        });
        RecyclerView recyclerView = findViewById(R.id.drawer_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(drawerMenuAdapter);

        drawerSettingsAdapter = new DrawerMenuRecyclerViewAdapter(getDrawerSettingsMenuList());
        drawerSettingsAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                DrawerMenuObject object = drawerSettingsAdapter.getItem(position);
                int headerType = object.getHeaderType();
                boolean isSelected = object.getSelected();
                switch (headerType) {
                    case DrawerMenuRecyclerViewAdapter.TYPE_HEADER_VERSION:
                        if (isSelected) {
                            // The version row carries the installed and store versions; tapping it
                            // opens a browser view on a download page address built from the
                            // current CUST_ID.
                            DrawerMenuObject versionContents = new DrawerMenuObject(DrawerMenuRecyclerViewAdapter.LAYOUT_VERSION_CONTENTS, ParameterConstants.currentVersion, ParameterConstants.storeVersion);
                            versionContents.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String urlString = "https://www.download.example/aos/qrpass." + ParameterConstants.CUST_ID;
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                                    startActivity(intent);
                                }
                            });
                            drawerSettingsAdapter.addItem(position + 1, versionContents);
                        } else {
                            drawerSettingsAdapter.removeItem(position + 1);
                        }
                        break;
                    case DrawerMenuRecyclerViewAdapter.TYPE_HEADER_NOTIFICATION:
                        if (isSelected) {
                            DrawerMenuObject notificationContents = new DrawerMenuObject(DrawerMenuRecyclerViewAdapter.LAYOUT_NOTIFICATION_CONTENTS);
                            notificationContents.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The row itself updates the ParameterConstants values before
                                    // calling back; this handler only persists the value it finds
                                    // there and acts on it, choosing by the clicked view id.
                                    switch (view.getId()) {
                                        case R.id.in_out_switch :
                                            DebugLog.e("In Out Switch arameterConstants.inOutSwitchValue : " + ParameterConstants.inOutSwitchValue);
                                            PrefsharedManager.setBoolean(MainActivity.this, "inOutSwitchValue", ParameterConstants.inOutSwitchValue);
                                            // Turning the in/out switch on re-registers alarms
                                            // through alarmCheck, which can turn the switch back
                                            // off when there is no policy; turning it off cancels
                                            // every alarm for the alarm intent.
                                            if(ParameterConstants.inOutSwitchValue){
                                                alarmCheck();
                                            }else {
                                                AlarmUtils.cancelAllAlarms(MainActivity.this,
                                                        new Intent(ParameterConstants.intentAlarm));
                                            }
                                            break;
                                        case R.id.notification_switch :
                                            DebugLog.e("Notification Switch ParameterConstants.notificationSwitchValue : " + ParameterConstants.notificationSwitchValue);
                                            PrefsharedManager.setBoolean(MainActivity.this, "notificationSwitchValue", ParameterConstants.notificationSwitchValue);
                                            // Any change to the notification switch re-registers
                                            // or releases push delivery with the server.
                                            request_pushRegistrationRelease();
                                            break;
                                        default :
                                            // Any other control in the row is treated as the
                                            // reminder lead time; it is saved and the alarms are
                                            // rebuilt so the new lead time takes effect.
                                            DebugLog.e("Notification Time ParameterConstants.notificationBefore : " + ParameterConstants.notificationBefore);
                                            PrefsharedManager.setInt(MainActivity.this, "notificationBefore", ParameterConstants.notificationBefore);
                                            alarmCheck();
                                            break;
                                    }
                                }
                            });
                            drawerSettingsAdapter.addItem(position + 1, notificationContents);
                        } else {
                            drawerSettingsAdapter.removeItem(position + 1);
                        }
                        break;
                    case DrawerMenuRecyclerViewAdapter.TYPE_HEADER_SHORTCUT:
                        // Adding a home-screen shortcut needs no server call and no state change.
                        addShortcut(MainActivity.this);
                        break;
                    case DrawerMenuRecyclerViewAdapter.TYPE_HEADER_LOGOUT:
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                        alertDialogBuilder.setMessage(getString(R.string.alert_user_logout))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.confirm_text), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Confirmed logout clears the user data, then schedules
                                        // SplashActivity 100 ms ahead with AlarmManager and ends
                                        // the process, so the app comes back at the splash screen.
                                        // Request code 123456 with FLAG_CANCEL_CURRENT replaces
                                        // any earlier pending intent with that code.
                                        moveTaskToBack(true);
                                        finish();
                                        CommonUtility.logout(MainActivity.this);
                                        Intent mStartActivity = new Intent(getBaseContext(), SplashActivity.class);
                                        int mPendingIntentId = 123456;
                                        PendingIntent mPendingIntent = PendingIntent.getActivity(getBaseContext(), mPendingIntentId,
                                                mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                                        AlarmManager mgr = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
                                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                                        System.exit(0);
                                    }
                                }).setNegativeButton(getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                        break;
                    case DrawerMenuRecyclerViewAdapter.TYPE_HEADER_LOCKSCREEN:
                        // The row's selected state is both persisted under "lock_screen" and
                        // mirrored in ParameterConstants, and it starts or stops LockService to
                        // match.
                        PrefsharedManager.setBoolean(MainActivity.this, "lock_screen", isSelected);
                        ParameterConstants.lockScreenValue = isSelected;
                        if(isSelected){
                            startService(new Intent(MainActivity.this, LockService.class));
                        }else {
                            stopService(new Intent(MainActivity.this, LockService.class));
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        RecyclerView settingsRecyclerView = findViewById(R.id.drawer_settings_recycler_view);
        LinearLayoutManager settingsLayoutManager = new LinearLayoutManager(this);
        settingsRecyclerView.setLayoutManager(settingsLayoutManager);
        settingsRecyclerView.setAdapter(drawerSettingsAdapter);
    }

    /**
     * Row order here is the menu order on screen: six plain headers and then a notice header row
     * built with null data.
     */
    private List<DrawerMenuObject> getDrawerMenuList() {
        List<DrawerMenuObject> data = new ArrayList<>();
        data.add(new DrawerMenuObject(DrawerMenuRecyclerViewAdapter.LAYOUT_HEADER_NORMAL, DrawerMenuRecyclerViewAdapter.TYPE_HEADER_NOTICE));
        data.add(new DrawerMenuObject(DrawerMenuRecyclerViewAdapter.LAYOUT_HEADER_NORMAL, DrawerMenuRecyclerViewAdapter.TYPE_HEADER_INFO));
        data.add(new DrawerMenuObject(DrawerMenuRecyclerViewAdapter.LAYOUT_HEADER_NORMAL, DrawerMenuRecyclerViewAdapter.TYPE_HEADER_CHECK_LIST));
        data.add(new DrawerMenuObject(DrawerMenuRecyclerViewAdapter.LAYOUT_HEADER_NORMAL, DrawerMenuRecyclerViewAdapter.TYPE_HEADER_NOTICE_DIALOG));
        data.add(new DrawerMenuObject(DrawerMenuRecyclerViewAdapter.LAYOUT_HEADER_NORMAL, DrawerMenuRecyclerViewAdapter.TYPE_HEADER_MODIFY));
        data.add(new DrawerMenuObject(DrawerMenuRecyclerViewAdapter.LAYOUT_HEADER_NORMAL, DrawerMenuRecyclerViewAdapter.TYPE_HEADER_EXIT));
        data.add(new DrawerMenuObject(DrawerMenuRecyclerViewAdapter.LAYOUT_HEADER_NOTICE, null, null, null));
        return data;
    }

    private List<DrawerMenuObject> getDrawerSettingsMenuList() {
        List<DrawerMenuObject> data = new ArrayList<>();
        data.add(new DrawerMenuObject(DrawerMenuRecyclerViewAdapter.LAYOUT_HEADER_NORMAL, DrawerMenuRecyclerViewAdapter.TYPE_HEADER_VERSION, ParameterConstants.currentVersion));
        data.add(new DrawerMenuObject(DrawerMenuRecyclerViewAdapter.LAYOUT_HEADER_NORMAL, DrawerMenuRecyclerViewAdapter.TYPE_HEADER_NOTIFICATION));
        data.add(new DrawerMenuObject(DrawerMenuRecyclerViewAdapter.LAYOUT_HEADER_NORMAL, DrawerMenuRecyclerViewAdapter.TYPE_HEADER_SHORTCUT));
        data.add(new DrawerMenuObject(DrawerMenuRecyclerViewAdapter.LAYOUT_HEADER_NORMAL, DrawerMenuRecyclerViewAdapter.TYPE_HEADER_LOGOUT));
        DrawerMenuObject lockScreen = new DrawerMenuObject(DrawerMenuRecyclerViewAdapter.LAYOUT_HEADER_NORMAL, DrawerMenuRecyclerViewAdapter.TYPE_HEADER_LOCKSCREEN);
        // The lock screen row starts selected or not from the saved ParameterConstants value, so
        // the settings panel reflects the current service state.
        lockScreen.setSelected(ParameterConstants.lockScreenValue);
        data.add(lockScreen);
        return data;
    }

    /**
     * All alarms are cancelled first so re-registering cannot stack duplicates. With a null or
     * empty policyList the in/out switch is forced off and saved; for example a list of two
     * entries calls alarmRegister_all, while a list of zero entries flips the switch to false.
     */
    private void alarmCheck(){
        AlarmUtils.cancelAllAlarms(MainActivity.this,
                new Intent(ParameterConstants.intentAlarm));
        if(policyList == null){
            ParameterConstants.inOutSwitchValue = false;
            PrefsharedManager.setBoolean(this, "inOutSwitchValue", ParameterConstants.inOutSwitchValue);
        }else {
            int length = policyList.length();
            if(length > 0){
                CommonUtility.alarmRegister_all(MainActivity.this);
            }else {
                ParameterConstants.inOutSwitchValue = false;
                PrefsharedManager.setBoolean(this, "inOutSwitchValue", ParameterConstants.inOutSwitchValue);
            }
        }
    }

    /**
     * Shrinks the guide and map weights to 0.2 and 0.3 to make room for the camera, against 0.5
     * and 0.55 when it closes. The camera starts right after its layout becomes visible.
     */
    private void cameraLayoutOpen() {
        DebugLog.e("cameraLayoutOpen()");
        checkInOutLayout.setVisibility(View.GONE);
        cameraLayout.setVisibility(View.VISIBLE);
        startCamera();
        LinearLayout.LayoutParams guideParams = (LinearLayout.LayoutParams) guideLayout.getLayoutParams();
        guideParams.weight = 0.2f;
        guideLayout.setLayoutParams(guideParams);

        LinearLayout.LayoutParams mapParams = (LinearLayout.LayoutParams) mapLayout.getLayoutParams();
        mapParams.weight = 0.3f;
        mapLayout.setLayoutParams(mapParams);

        // Called after the camera layout is made visible because setInformationTextView picks the
        // "scan the QR code" wording from that visibility.
        setInformationTextView(lastGateKindCode);
    }

    private void cameraLayoutClose() {
        cameraLayoutClose(lastGateKindCode);
    }

    /**
     * Resets the whole scan session: hides the camera, stops the refresh timer and with it the
     * socket, stops the preview and clears the read latch. It then restores the larger guide and
     * map weights and sets the buttons from kindCode.
     */
    private void cameraLayoutClose(String kindCode) {
        DebugLog.e("cameraLayoutClose( " + kindCode + " )");
        cameraLayout.setVisibility(View.GONE);
        stopTimer();
        stopCamera();
        detectQrCode = "";
        isReading = false;
        checkInOutLayout.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams guideParams = (LinearLayout.LayoutParams) guideLayout.getLayoutParams();
        guideParams.weight = 0.5f;
        guideLayout.setLayoutParams(guideParams);

        LinearLayout.LayoutParams mapParams = (LinearLayout.LayoutParams) mapLayout.getLayoutParams();
        mapParams.weight = 0.55f;
        mapLayout.setLayoutParams(mapParams);
        // Runs after the camera layout is hidden, so the text uses the "you can check in/out"
        // wording instead of the scan prompt.
        setInformationTextView(kindCode);
        // Only "in" enables check-out; any other code, including "out" or an empty string, enables
        // check-in.
        if (kindCode.equals("in")) {
            checkInButton.setEnabled(false);
            checkOutButton.setEnabled(true);
        } else {
            checkInButton.setEnabled(true);
            checkOutButton.setEnabled(false);
        }
    }

    /**
     * The label names the next action: code "in" shows the check-out label and any other code
     * shows check-in. The second sentence asks the user to scan the QR code while the camera
     * layout is visible, and otherwise says the action is available.
     */
    private void setInformationTextView(String kindCode) {
        String name = PrefsharedManager.getString(this, "name");
        String kind = "";
        if (kindCode.equals("in")) {
            kind = "체크아웃";
        } else {
            kind = "체크인";
        }
        String text = "";
        if (cameraLayout.getVisibility() == View.VISIBLE) {
            text = "<font color='#666666'>" + name + "님, 안녕하세요.</font>"
                    + "<br><font color='#ff8a00'>" + kind + " QR코드</font> "
                    + "<font color='#666666'>를 스캔해주세요.</font>";
        } else {
            text = "<font color='#666666'>" + name + "님, 안녕하세요.</font>"
                    + "<br><font color='#ff8a00'>" + kind + "</font> "
                    + "<font color='#666666'>하실 수 있습니다.</font>";
        }
        informationTextView.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
    }

    /**
     * Lists the distinct ACCESS_PLACE values in first-seen order joined by ", "; for example
     * places A, B, A give "A, B". A null or empty list leaves the current text, and an entry
     * without ACCESS_PLACE throws and keeps the old text too.
     */
    private void setGuideLocationTextView() {
        if (policyList == null) {
            return;
        }

        if (policyList.length() == 0) {
            return;
        }
        try {
            StringBuilder place = new StringBuilder();
            int length = policyList.length();
            if (length > 0) {
                List<String> placeList = new ArrayList<>();
                for (int i = 0; i < length; i++) {
                    boolean contains = false;
                    String accessPlace = policyList.getJSONObject(i).getString("ACCESS_PLACE");
                    for (int j = 0; j < placeList.size(); j++) {
                        if (placeList.get(j).equals(accessPlace)) {
                            contains = true;
                        }
                    }
                    if (!contains) {
                        placeList.add(accessPlace);
                    }
                }

                for (int i = 0; i < placeList.size(); i++) {
                    place.append(placeList.get(i));
                    if (i < placeList.size() - 1) {
                        place.append(", ");
                    }
                }
            }
            // When every place name is empty the joined text is empty, and the saved alias is
            // shown instead.
            if (TextUtils.isEmpty(place.toString())) {
                place = new StringBuilder(PrefsharedManager.getString(this, "alias"));
            }
            String text = "<font color='#ff8a00'>" + place + "</font> 입니다.";
            TextView locationTextView = findViewById(R.id.main_guide_location_text_view);
            locationTextView.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The task is non-null exactly while a refresh is scheduled or running; stopTimer and
     * startTimer both test it before cancelling the pair.
     */
    private TimerTask qrCodeUpdateTask;
    private Timer qrCodeTimer;
    /**
     * Besides cancelling the pending refresh, this terminates the socket and clears isWebSocket,
     * so any caller that stops the timer also ends the live connection.
     */
    private void stopTimer() {
        DebugLog.e("stopTimer()");
        if (qrCodeUpdateTask != null) {
            qrCodeUpdateTask.cancel();
            qrCodeTimer.cancel();
            qrCodeUpdateTask = null;
        }
        if (socket != null) {
            socket.terminate();
            socket = null;
            isWebSocket = false;
        }
    }

    /**
     * Schedules a single run after delay milliseconds, not a repeating one. Renewal comes from the
     * chain refresh_QRCode, request_QRCode(true), result_QRCode and startTimer again, so the OTP
     * is renewed every timeoutSec while the chain keeps succeeding.
     */
    private void startTimer(long delay) {
        if (qrCodeUpdateTask != null) {
            qrCodeUpdateTask.cancel();
            qrCodeTimer.cancel();
            qrCodeUpdateTask = null;
        }

        qrCodeUpdateTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread; refresh_QRCode moves the work to the main
                // thread.
                refresh_QRCode();
            }
        };
        // Every call schedules on a new Timer. Cancelling the TimerTask in stopTimer is what
        // prevents the refresh from running, and cancelling its Timer ends the Timer's thread.
        qrCodeTimer = new Timer();
        qrCodeTimer.schedule(qrCodeUpdateTask, delay);
    }

    /**
     * Clearing isLocation means the next check must wait for a new fix before checkLoading can
     * open the camera.
     */
    private void stopLocation() {
        stopLocationUpdates();
        isLocation = false;
    }

    @SuppressLint("MissingPermission")
    private void checkCurrentLocation() {
        DebugLog.e(" checkCurrentLocation()");
        startLocationUpdates(locationCheckListener);
    }

    /**
     * Resetting isFirstMove and isLocation lets the next fix run the one-time camera move and
     * isLocation update again. isCheckLocation marks that a check-in is waiting on that fix.
     */
    private void checkLocation() {
        isFirstMove = false;
        isLocation = false;
        isCheckLocation = true;
        // An existing location manager is asked to call the listener through callListener;
        // otherwise a new update stream is started with the same listener.
        if (locationCheckManager != null) {
            locationCheckManager.callListener();
        } else {
            startLocationUpdates(locationCheckListener);
        }
    }

    /**
     * Requires a ready map; every caller checks googleMap for null first.
     */
    private Marker addMarker(String title, LatLng position) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(position);
        markerOptions.title(title);
        return googleMap.addMarker(markerOptions);
    }

    /**
     * Clears the map and adds one marker per distinct ACCESS_PLACE that has a non-empty
     * gpsLocation. A place is recorded only after its marker is added, so a later entry of the
     * same place with coordinates still gets one.
     */
    private void checkMarker() {
        DebugLog.e("checkMarker !");
        if (policyList == null) {
            return;
        }
        if (policyList.length() == 0) {
            return;
        }

        if(googleMap == null){
            return;
        }

        googleMap.clear();
        try {
            int length = policyList.length();
            List<String> placeList = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                String place = policyList.getJSONObject(i).getString("ACCESS_PLACE");
                if (!placeList.contains(place)) {
                    if (!policyList.getJSONObject(i).isNull("gpsLocation")) {
                        String gpsLocation = policyList.getJSONObject(i).getString("gpsLocation");
                        if (!TextUtils.isEmpty(gpsLocation)) {
                            // gpsLocation is read as "latitude,longitude"; for example
                            // "37.5,127.0" splits into 37.5 and 127.0.
                            String location[] = gpsLocation.split(",");
                            double latitude = Double.parseDouble(location[0]);
                            double longitude = Double.parseDouble(location[1]);
                            LatLng position = new LatLng(latitude, longitude);
                            addMarker(place, position);
                            placeList.add(place);
                        }
                    }
                }
            }
            placeList.clear();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds or removes markers per policy entry by whether its point lies inside the visible map
     * region, keeping the flag and the Marker object inside the entry's JSON.
     */
    private void googleMapUpdate() {
        DebugLog.e("googleMapUpdate !");
        if (policyList == null) {
            return;
        }
        if (policyList.length() == 0 || googleMap == null) {
            return;
        }
        try {
            int length = policyList.length();
            for (int i = 0; i < length; i++) {
                if (!policyList.getJSONObject(i).isNull("gpsLocation")) {
                    String gpsLocation = policyList.getJSONObject(i).getString("gpsLocation");
                    if (!TextUtils.isEmpty(gpsLocation)) {
                        String location[] = gpsLocation.split(",");
                        double latitude = Double.parseDouble(location[0]);
                        double longitude = Double.parseDouble(location[1]);
                        LatLng position = new LatLng(latitude, longitude);
                        // Visibility uses the current projection's visible bounds, so the result
                        // depends on where the camera is when this runs.
                        boolean contains = googleMap.getProjection().getVisibleRegion().latLngBounds.contains(position);
                        if (policyList.getJSONObject(i).isNull("isMarker")) {
                            policyList.getJSONObject(i).put("isMarker", false);
                        }
                        boolean isMarker = policyList.getJSONObject(i).getBoolean("isMarker");
                        String place = policyList.getJSONObject(i).getString("ACCESS_PLACE");
                        // Only a change of state acts: a newly visible unmarked entry gets a
                        // marker, a hidden marked entry loses it, and the other two cases leave
                        // things as they are.
                        if (contains && !isMarker) {
                            policyList.getJSONObject(i).put("isMarker", true);
                            policyList.getJSONObject(i).put("markerObject", addMarker(place, position));
                            DebugLog.e("add marker ! ");
                        } else if (!contains && isMarker) {
                            policyList.getJSONObject(i).put("isMarker", false);
                            Marker marker = (Marker) policyList.getJSONObject(i).get("markerObject");
                            marker.remove();
                            DebugLog.e("remove marker ! ");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts location updates with a listener of its own. A null fix reports failure and closes
     * the camera layout, while the first non-null fix sets isLocation and re-checks loading;
     * unlike locationCheckListener, it never touches the map.
     */
    private void checkMap() {
        DebugLog.e("checkLocation()");
        startLocationUpdates(new LocationCheckListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location == null) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, getString(R.string.toast_location_search_fail), Toast.LENGTH_SHORT).show();
                            cameraLayoutClose();
                        }
                    });
                    hideLoading();
                } else {

                    String provider = location.getProvider();
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    DebugLog.e("provider : " + provider + ", latitude : " + latitude + ", longitude : " + longitude);
                    DebugLog.e("getAddressString : " + CommonUtility.getAddressString(MainActivity.this, latitude, longitude));

                    if (!isLocation) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isLocation = true;
                                checkLoading();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Shared listener for both map tracking and pending check-ins. A null fix shows a failure
     * toast and, if a check is pending, aborts it by closing the camera and the overlay. A
     * non-null fix updates the map controls and completes a pending check.
     */
    LocationCheckListener locationCheckListener = new LocationCheckListener() {
        @SuppressLint("MissingPermission")
        @Override
        public void onLocationChanged(Location location) {
            if (location == null) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, getString(R.string.toast_location_search_fail), Toast.LENGTH_SHORT).show();
                        if (isCheckLocation) {
                            isCheckLocation = false;
                            cameraLayoutClose();
                            hideLoading();
                        }
                    }
                });
            } else {

                String provider = location.getProvider();
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                DebugLog.e("provider : " + provider + ", latitude : " + latitude + ", longitude : " + longitude);
                DebugLog.e("getAddressString : " + CommonUtility.getAddressString(MainActivity.this, latitude, longitude));

                if (googleMap != null) {
                    if (pivotButton.getVisibility() == View.GONE) {
                        pivotButton.setVisibility(View.VISIBLE);
                    }
                    if (myLocationButton.getVisibility() == View.GONE) {
                        myLocationButton.setVisibility(View.VISIBLE);
                    }
                    // Only the first fix after checkLocation enters this block, so a pending check
                    // completes on that fix; later fixes only keep the control buttons shown until
                    // checkLocation resets the flag.
                    if (!isFirstMove) {
                        isFirstMove = true;
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            // The map's own my-location layer is turned on at the first fix; the
                            // permission annotation assumes location permission is already granted
                            // on this path.
                            if (!googleMap.isMyLocationEnabled()) {
                               googleMap.setMyLocationEnabled(true);
                            }
                            if(!isPivot) {
                                LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15));
                            }
                                // isLocation is set and the pending flag cleared together, so one
                                // fix completes one check and checkLoading then decides whether
                                // the camera can open.
                                if (isCheckLocation) {
                                    if (!isLocation) {
                                        isLocation = true;
                                        isCheckLocation = false;
                                        checkLoading();
                                    }
                                }
                            }
                        });
                    }
                } else {
                    // Without a map the location buttons are hidden, but a pending check still
                    // completes on any non-null fix.
                    if (pivotButton.getVisibility() == View.VISIBLE) {
                        pivotButton.setVisibility(View.GONE);
                    }
                    if (myLocationButton.getVisibility() == View.VISIBLE) {
                        myLocationButton.setVisibility(View.GONE);
                    }
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isCheckLocation) {
                                if (!isLocation) {
                                    isLocation = true;
                                    isCheckLocation = false;
                                    checkLoading();
                                }
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * The first call creates the socket and registers handlers. The open handler sends the latest
     * OTP saved by result_QRCode. Later calls send the new OTP at once if the socket is OPEN;
     * otherwise they only reconnect, which triggers that open handler again.
     */
    private void checkWebSocket(String otp) {
        if (socket == null) {
            // The socket address is the auth server base with "/websocket" appended.
            String urlString = ParameterConstants.authServer + "/websocket";
            DebugLog.e("urlString : " + urlString);
            socket = WebSocketManager.Builder.with(urlString).build();
            socket.connect();
            socket.onEvent("open", new WebSocketManager.OnEventListener() {
                @Override
                public void onMessage(String event) {
                    isWebSocket = socket.send(PrefsharedManager.getString(MainActivity.this, "OTP"));
                    DebugLog.e("Socket EVENT_OPEN onMessage( " + event
                            + " , send : " + isWebSocket + " )");
                    // A failed send closes the camera layout and the overlay; a successful one
                    // lets checkLoading open the camera once the location fix is also in.
                    if (!isWebSocket) {
                        cameraLayoutClose();
                        hideLoading();
                        Toast.makeText(MainActivity.this, "Connection failed", Toast.LENGTH_SHORT).show();
                    } else {
                        checkLoading();
                    }
                }
            });
            socket.setMessageListener(new WebSocketManager.OnMessageListener() {
                @Override
                public void onMessage(String data) {
                    DebugLog.e("Socket OnMessageListener onMessage( " + data + " )");
                    try {
                        JSONObject object = new JSONObject(data);
                        // Only "in" and "out" gate codes act on the screen; any other code is
                        // ignored and malformed JSON is only logged.
                        String kindCode = object.getString("gateKindCode");
                        if (kindCode.equals("in") || kindCode.equals("out")) {
                            lastGateKindCode = kindCode;
                            // The server time field is turned into display text by dateConvert and
                            // shown after the check-in or check-out label in a centered toast.
                            String date = object.getString("YYYYMMDDHHMI");
                            date = dateConvert(date);
                            String message = "";
                            if (lastGateKindCode.equals("in")) {
                                message += ParameterConstants.checkIn;
                            } else if (lastGateKindCode.equals("out")) {
                                message += ParameterConstants.checkOut;
                            }
                            message += " " + date;
                            Toast toast = Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            PrefsharedManager.setString(MainActivity.this, "lastGateKindCode", lastGateKindCode);
                            // Closing with the reported code sets the buttons to the new direction
                            // and ends the refresh timer and this socket.
                            cameraLayoutClose(lastGateKindCode);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            WebSocketManager.State state = socket.getState();
            DebugLog.e("socket != null state : " + state);
            // A socket that is not OPEN is only reconnected; the send then happens in the open
            // handler.
            if (state != WebSocketManager.State.OPEN) {
                socket.connect();
            } else {
                isWebSocket = socket.send(otp);
                DebugLog.e("Socket send : " + isWebSocket);
                if (!isWebSocket) {
                    cameraLayoutClose();
                    hideLoading();
                    Toast.makeText(this, "Connection failed", Toast.LENGTH_SHORT).show();
                } else {
                    checkLoading();
                }
            }
        }
    }

    /**
     * Re-arms scanning three seconds after a failed pass read, so the same code in view is not
     * resent at once.
     */
    private void initValue() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                detectQrCode = "";
                isReading = false;
                DebugLog.e("init");
            }
        }, 3000);
    }

    private void startCamera() {
        DebugLog.e("startCamera()");
        if (cameraPreview != null) {
            try {
                // An IOException is only logged and the preview stays off; the camera permission
                // has already been checked on the button path that opens this layout.
                cameraPreview.start(cameraSource);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stopping keeps the camera source for a later startCamera, as in onRestart; releasing, used
     * only in onDestroy, ends it.
     */
    private void stopCamera() {
        if (cameraPreview != null) {
            cameraPreview.stop();
        }
    }

    private void releaseCamera() {
        if (cameraPreview != null) {
            cameraPreview.release();
        }
    }

    private void openDrawer() {
        // The drawer state is tracked by hand so onBackPressed can close the drawer instead of
        // counting the press toward exit.
        isDrawerOpen = true;
        drawer.openDrawer(Gravity.RIGHT);
    }

    private void closeDrawer() {
        isDrawerOpen = false;
        drawer.closeDrawers();
        // Closing also collapses the main menu's expanded rows through initMenu.
        drawerMenuAdapter.initMenu();
    }

    private void addShortcut(Context context) {
        // The shortcut intent launches this activity as a launcher entry in a new task; the outer
        // intent carries it with the app name and icon.
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutIntent.setClassName(context, getClass().getName());
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // Then, set up the container intent
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this, R.mipmap.ic_launcher));
        // The "duplicate" extra set to false asks the launcher not to add a second copy.
        intent.putExtra("duplicate", false);
        // Now, send it to the launcher
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        sendBroadcast(intent);
    }

    /**
     * Shown after the server returns the exit result code; the dialog cannot be cancelled, and its
     * confirm button restarts the app at SplashActivity 100 ms later before ending the process.
     */
    private void showExitAlert(String resultMessage) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
        alertDialogBuilder.setMessage(resultMessage)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.confirm_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        moveTaskToBack(true);
                        finish();
                        Intent mStartActivity = new Intent(getBaseContext(), SplashActivity.class);
                        int mPendingIntentId = 123456;
                        PendingIntent mPendingIntent = PendingIntent.getActivity(getBaseContext(), mPendingIntentId,
                                mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        System.exit(0);
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Joins the location and socket tracks. With isLocation true and isWebSocket false it does
     * nothing and the overlay stays. With both true it opens the camera if hidden, as on a first
     * check-in, or just hides the overlay if the camera is already open, as on a timer refresh.
     */
    private void checkLoading() {
        DebugLog.e("checkLoading() isLocation : " + isLocation);
        if (isLocation) {
            if (isWebSocket) {
                if (cameraLayout.getVisibility() == View.GONE) {
                    cameraLayoutOpen();
                }
                hideLoading();
            }
        }
    }

    /**
     * The flag is raised before the permission check. If the check fails, it stays true, and a
     * fully granted result under PERMISSION_REQUEST in onRequestPermissionsResult runs this method
     * again.
     */
    private void checkInOutButtonAction() {
        isCheckInOutButtonAction = true;
        if (CommonUtility.checkPermission(this)) {
            isCheckInOutButtonAction = false;
            // The overlay is shown before both tracks start; the OTP/socket request and the
            // location check then run side by side, and whichever finishes second lets
            // checkLoading open the camera.
            showLoading();
            request_QRCode(true);
            checkLocation();
        }
    }

    /**
     * Provisioning must finish before the other requests, since they send values it sets. A store
     * version different from the installed one shows a toast. The QR request runs without the
     * socket flag, so it only refreshes the OTP and buttons with no timer or socket.
     */
    private void request_Start() {
        request_Provisioning(new CompleteListener() {
            @Override
            public void onComplete() {
                if (!ParameterConstants.currentVersion.equals(ParameterConstants.storeVersion)) {
                    Toast.makeText(MainActivity.this, getString(R.string.toast_new_version_text), Toast.LENGTH_SHORT).show();
                }
                request_Information();
                request_CheckList();
                request_QRCode(false);
            }
        });
    }

    private void request_PassReader(String qrCode) {
        DebugLog.e(" QRCode : " + qrCode);
        // An empty code only shows an error toast; no request is sent.
        if (TextUtils.isEmpty(qrCode)) {
            Toast.makeText(this, "Error QRCode", Toast.LENGTH_LONG).show();
            return;
        }
        showLoading();
        // The saved OTP serves both as the key that encrypts the coordinates and as the qrCode
        // parameter.
        String apiQRCode = PrefsharedManager.getString(this, "OTP");
        // Each coordinate is printed with %f in Locale.US, which gives six decimals and a point in any
        // language. For example, latitude 37.56 and longitude 126.97 become "37.560000,126.970000".
        String location = String.format(Locale.US, "%f", getLatitude())
                + "," + String.format(Locale.US, "%f", getLongitude());
        // In pivot mode the map centre is appended, for example
        // "37.560000,126.970000,37.570000,126.980000".
        if(isPivot && googleMap != null){
            LatLng target = googleMap.getCameraPosition().target;
            location += ","+ String.format(Locale.US, "%f", target.latitude)
                    + "," + String.format(Locale.US, "%f", target.longitude);
        }
        DebugLog.e("location : " + location);
        try {
            location = AES128Cipher.AES_Encode(location, apiQRCode);
            HashMap<String, String> parameterList = new HashMap<>();
            // authCode joins the fixed prefix and the scanned code, then the encrypted location
            // and the customer id, with "|" between the last three parts.
            parameterList.put("authCode", ParameterConstants.AUTHCODE_PASS_READER + qrCode + "|" + location + "|" + ParameterConstants.CUST_ID);
            parameterList.put("qrCode", apiQRCode);
            new HttpRequest(ParameterConstants.API.PASS_READER, parameterList, new RequestListener() {
                @Override
                public void onResponse(ParameterConstants.API api, String response) {
                    try {
                        hideLoading();
                        JSONObject jsonObject = new JSONObject(response);
                        String resultCode = jsonObject.getJSONObject("header").getString("resultCode");
                        String resultMessage = jsonObject.getJSONObject("header").getString("resultMessage");
                        // A failure shows the header message with the body result after its first
                        // colon, for example "E01:expired" shows "expired", and re-arms scanning
                        // via initValue. Success refreshes the check list and leaves the read
                        // latch to be cleared when the socket message closes the camera.
                        if(!resultCode.equals(ParameterConstants.RESULTCODE_SUCCESS)){
                            String bodyResult = jsonObject.getJSONArray("body").getJSONObject(0).getString("result");
                            if(bodyResult.contains(":"))
                                bodyResult = bodyResult.substring(bodyResult.indexOf(":") + 1 , bodyResult.length());
                            Toast.makeText(MainActivity.this,  resultMessage + "\n"+ bodyResult, Toast.LENGTH_LONG).show();
                            initValue();
                        }else {
                            request_CheckList();
                        }
                    } catch (JSONException e) {
                        initValue();
                        e.printStackTrace();
                    }
                }
            }).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the Timer thread; posting to the main looper lets request_QRCode show the
     * overlay and later touch views.
     */
    private void refresh_QRCode() {
        DebugLog.e("refresh_QRCode()");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                request_QRCode(true);
            }
        });
    }

    /**
     * Two routes build the device id. Over HTTPS the device UUID is encrypted locally with a key
     * derived from a fresh random pushToken, and the token is sent too. Otherwise the server's
     * DEVICE_ID_ENCRYPT call encrypts the id first and QRCODE follows. Both routes end in
     * result_QRCode with the same socket flag.
     */
    private void request_QRCode(final boolean _isWebSocket) {
        showLoading();
        if (ParameterConstants.isHttps) {
            String deviceAlias = CommonUtility.getDeviceAlias();
            String pushToken = CommonUtility.createRandomString();
            String deviceId = CommonUtility.getUUID(this);
            String key = CommonUtility.getDeviceIdEncryptKey(pushToken);
            try {
                deviceId = AES128Cipher.AES_Encode(deviceId, key);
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
                    result_QRCode(_isWebSocket, response);
                }
            }).execute();
        } else {
            HashMap<String, String> parameterList = new HashMap<>();
            String deviceId = CommonUtility.getUUID(this);
            parameterList.put("authCode", ParameterConstants.AUTHCODE_ENCRYPT + deviceId);
            HttpRequest httpRequest = new HttpRequest(ParameterConstants.API.DEVICE_ID_ENCRYPT, parameterList, new RequestListener() {
                @Override
                public void onResponse(ParameterConstants.API api, String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String resultCode = jsonObject.getJSONObject("header").getString("resultCode");
                        String resultMessage = jsonObject.getJSONObject("header").getString("resultMessage");
                        // A failed encryption step ends the chain with a toast; with the socket
                        // flag, checkLoading still runs so an already-open camera can drop the
                        // overlay.
                        if (!resultCode.equals(ParameterConstants.RESULTCODE_SUCCESS)) {
                            DebugLog.e("resultMessage : " + resultMessage);
                            hideLoading();
                            if (_isWebSocket) {
                                checkLoading();
                            }
                            Toast.makeText(MainActivity.this, resultMessage, Toast.LENGTH_LONG).show();
                        } else {
                            String encryptDeviceId = jsonObject.getJSONArray("body").getJSONObject(0).getString("result");
                            String deviceAlias = CommonUtility.getDeviceAlias();
                            HashMap<String, String> parameterList = new HashMap<>();
                            parameterList.put("qrGateYn", "Y");
                            parameterList.put("custId", ParameterConstants.CUST_ID);
                            parameterList.put("deviceId", encryptDeviceId);
                            parameterList.put("deviceAlias", deviceAlias);
                            new HttpRequest(ParameterConstants.API.QRCODE, parameterList, new RequestListener() {
                                @Override
                                public void onResponse(ParameterConstants.API api, String response) {
                                    result_QRCode(_isWebSocket, response);
                                }
                            }).execute();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            httpRequest.execute();
        }
    }

    /**
     * The gate data sits as a JSON string inside body[0].resultGate and is parsed a second time.
     * The result code decides the path: FAIL shows a toast, EXIT stops the timer and socket, logs
     * out and shows the exit alert, and any other failure code only clears the overlay.
     */
    private void result_QRCode(final boolean _isWebSocket, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String resultCode = jsonObject.getJSONObject("header").getString("resultCode");
            String resultMessage = jsonObject.getJSONObject("header").getString("resultMessage");
            if (!resultCode.equals(ParameterConstants.RESULTCODE_SUCCESS)) {
                DebugLog.e("resultMessage : " + resultMessage);
                hideLoading();
                if (_isWebSocket) {
                    checkLoading();
                }
                if (resultCode.equals(ParameterConstants.RESULTCODE_FAIL)) {
                    Toast.makeText(MainActivity.this, resultMessage, Toast.LENGTH_LONG).show();
                } else if (resultCode.equals(ParameterConstants.RESULTCODE_EXIT)) {
                    stopTimer();
                    CommonUtility.logout(MainActivity.this);
                    showExitAlert(resultMessage);
                }
            } else {
                String resultGateString = jsonObject.getJSONArray("body").getJSONObject(0).getString("resultGate");
                JSONObject resultGateObject = new JSONObject(resultGateString);
                String otp = resultGateObject.getString("OTP");
                // The OTP is saved before checkWebSocket runs because the socket's open handler
                // reads it from preferences, not from the parameter.
                PrefsharedManager.setString(MainActivity.this, "OTP", otp);
                String timeOutSec = resultGateObject.getString("timeoutSec");
                PrefsharedManager.setString(MainActivity.this, "timeoutSec", timeOutSec);
                lastGateKindCode = resultGateObject.getString("lastGateKindCode");
                PrefsharedManager.setString(MainActivity.this, "lastGateKindCode", lastGateKindCode);
                if (_isWebSocket) {
                    // timeoutSec is in seconds; "60" becomes a 60000 ms delay before the next
                    // refresh, armed before the socket is touched.
                    qrCodeUpdateTime = Long.parseLong(timeOutSec);
                    long refreshTime = qrCodeUpdateTime * 1000;
                    startTimer(refreshTime);
                    checkWebSocket(otp);
                } else {
                    hideLoading();
                }
                setInformationTextView(lastGateKindCode);
                // Buttons change only while the camera layout is hidden; during a scan they are
                // not shown, and cameraLayoutClose sets them when it ends.
                if (cameraLayout.getVisibility() != View.VISIBLE) {
                    if (lastGateKindCode.equals("in")) {
                        checkInButton.setEnabled(false);
                        checkOutButton.setEnabled(true);
                    } else {
                        checkInButton.setEnabled(true);
                        checkOutButton.setEnabled(false);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same two device-id routes as request_QRCode, and both end in result_Information; a
     * failed encryption step only hides the overlay and logs.
     */
    public void request_Information() {
        showLoading();
        if (ParameterConstants.isHttps) {
            String pushToken = CommonUtility.createRandomString();
            String deviceId = CommonUtility.getUUID(this);
            String key = CommonUtility.getDeviceIdEncryptKey(pushToken);
            try {
                deviceId = AES128Cipher.AES_Encode(deviceId, key);
            } catch (Exception e) {
                e.printStackTrace();
            }
            HashMap<String, String> parameterList = new HashMap<>();
            parameterList.put("custId", ParameterConstants.CUST_ID);
            parameterList.put("deviceId", deviceId);
            parameterList.put("pushToken", pushToken);
            new HttpRequest(ParameterConstants.API.INFORMATION, parameterList, new RequestListener() {
                @Override
                public void onResponse(ParameterConstants.API api, String response) {
                    result_Information(response);
                }
            }).execute();
        } else {
            HashMap<String, String> parameterList = new HashMap<>();
            String deviceId = CommonUtility.getUUID(this);
            parameterList.put("authCode", ParameterConstants.AUTHCODE_ENCRYPT + deviceId);
            HttpRequest httpRequest = new HttpRequest(ParameterConstants.API.DEVICE_ID_ENCRYPT, parameterList, new RequestListener() {
                @Override
                public void onResponse(ParameterConstants.API api, String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String resultCode = jsonObject.getJSONObject("header").getString("resultCode");
                        String resultMessage = jsonObject.getJSONObject("header").getString("resultMessage");
                        if (!resultCode.equals(ParameterConstants.RESULTCODE_SUCCESS)) {
                            hideLoading();
                            DebugLog.e("resultMessage : " + resultMessage);
                        } else {
                            String encryptDeviceId = jsonObject.getJSONArray("body").getJSONObject(0).getString("result");
                            HashMap<String, String> parameterList = new HashMap<>();
                            parameterList.put("custId", ParameterConstants.CUST_ID);
                            parameterList.put("deviceId", encryptDeviceId);
                            new HttpRequest(ParameterConstants.API.INFORMATION, parameterList, new RequestListener() {
                                @Override
                                public void onResponse(ParameterConstants.API api, String response) {
                                    result_Information(response);
                                }
                            }).execute();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            httpRequest.execute();
        }
    }

    /**
     * body[0].result holds a JSON string with noticeList and policyList. policyList is assigned
     * before checkMarker, setGuideLocationTextView and alarmCheck run, because all three read the
     * field. It is then saved as a string and handed with the notices to the drawer adapter.
     */
    public void result_Information(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String resultCode = jsonObject.getJSONObject("header").getString("resultCode");
            String resultMessage = jsonObject.getJSONObject("header").getString("resultMessage");
            if (!resultCode.equals(ParameterConstants.RESULTCODE_SUCCESS)) {
                hideLoading();
                DebugLog.e("resultMessage : " + resultMessage);
            } else {
                String resultString = jsonObject.getJSONArray("body").getJSONObject(0).getString("result");
                JSONObject resultObject = new JSONObject(resultString);
                JSONArray noticeList = resultObject.getJSONArray("noticeList");
                DebugLog.e(" noticeList : " + noticeList);
                policyList = resultObject.getJSONArray("policyList");
                checkMarker();
                setGuideLocationTextView();
                // Alarms are rebuilt only when the in/out switch is on, so a new policy list
                // updates existing reminders without turning the feature on.
                if(ParameterConstants.inOutSwitchValue){
                    alarmCheck();
                }
                PrefsharedManager.setString(MainActivity.this, "policyList", policyList.toString());
                if (drawerMenuAdapter != null) {
                    drawerMenuAdapter.setInfoJsonData(policyList);
                    drawerMenuAdapter.setNoticeJsonData(noticeList);
                    drawerMenuAdapter.notifyDataSetChanged();
                }
                hideLoading();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * authCode joins the prefix, device UUID and customer id with a tab. The encrypted token
     * returned by ETC_ENCRYPT is appended to the notice list endpoint, and that page opens in a
     * web view dialog titled "공지사항".
     */
    private void request_WebNoticeList() {
        showLoading();
        HashMap<String, String> parameterList = new HashMap<>();
        String deviceId = CommonUtility.getUUID(this);
        parameterList.put("authCode", ParameterConstants.AUTHCODE_ENCRYPT + deviceId + "\t" + ParameterConstants.CUST_ID);
        new HttpRequest(ParameterConstants.API.ETC_ENCRYPT, parameterList, new RequestListener() {
            @Override
            public void onResponse(ParameterConstants.API api, String response) {
                try {
                    hideLoading();
                    JSONObject jsonObject = new JSONObject(response);
                    String resultCode = jsonObject.getJSONObject("header").getString("resultCode");
                    String resultMessage = jsonObject.getJSONObject("header").getString("resultMessage");
                    if (!resultCode.equals(ParameterConstants.RESULTCODE_SUCCESS)) {
                        Toast.makeText(MainActivity.this, resultMessage, Toast.LENGTH_LONG).show();
                    } else {
                        String result = jsonObject.getJSONArray("body").getJSONObject(0).getString("result");
                        String urlString = ParameterConstants.authServer + ParameterConstants.API_ENDPOINT_NOTICE_LIST + result;
                        DebugLog.e("url : " + urlString);
                        WebViewDialog dialog = new WebViewDialog(MainActivity.this, "공지사항", urlString);
                        dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).execute();
    }
    /**
     * Same token step as the notice list, but the token is appended to the check-in/out list
     * endpoint and shown in a dialog titled "Check In/Out".
     */
    private void request_WebCheckInOutList() {
        showLoading();
        HashMap<String, String> parameterList = new HashMap<>();
        String deviceId = CommonUtility.getUUID(this);
        parameterList.put("authCode", ParameterConstants.AUTHCODE_ENCRYPT + deviceId + "\t" + ParameterConstants.CUST_ID);
        new HttpRequest(ParameterConstants.API.ETC_ENCRYPT, parameterList, new RequestListener() {
            @Override
            public void onResponse(ParameterConstants.API api, String response) {
                try {
                    hideLoading();
                    JSONObject jsonObject = new JSONObject(response);
                    String resultCode = jsonObject.getJSONObject("header").getString("resultCode");
                    String resultMessage = jsonObject.getJSONObject("header").getString("resultMessage");
                    if (!resultCode.equals(ParameterConstants.RESULTCODE_SUCCESS)) {
                        Toast.makeText(MainActivity.this, resultMessage, Toast.LENGTH_LONG).show();
                    } else {
                        String result = jsonObject.getJSONArray("body").getJSONObject(0).getString("result");
                        String urlString = ParameterConstants.authServer + ParameterConstants.API_ENDPOINT_CHECK_IN_OUT_LIST + result;
                        DebugLog.e("url : " + urlString);
                        WebViewDialog dialog = new WebViewDialog(MainActivity.this, "Check In/Out", urlString);
                        dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).execute();

    }

    /**
     * The request body {"apiNm":"API002"} is encrypted with the plain device UUID as key, and the
     * resJson in the answer is decrypted with that same UUID. The text lands in checkList and the
     * drawer. The device id itself follows the same two routes as the other requests.
     */
    private void request_CheckList() {
        showLoading();
        if (ParameterConstants.isHttps) {
            try {
                String pushToken = CommonUtility.createRandomString();
                String deviceId = CommonUtility.getUUID(this);
                String key = CommonUtility.getDeviceIdEncryptKey(pushToken);
                String encryptDeviceId = AES128Cipher.AES_Encode(deviceId, key);
                HashMap<String, String> parameterList = new HashMap<>();
                parameterList.put("custId", ParameterConstants.CUST_ID);
                parameterList.put("deviceId", encryptDeviceId);
                parameterList.put("pushToken", pushToken);
                JSONObject object = new JSONObject();
                object.put("apiNm", "API002");
                DebugLog.e("object.toString() : " + object.toString());
                String encryptObject = AES128Cipher.AES_Encode(object.toString(), deviceId);
                parameterList.put("reqJson", encryptObject);
                new HttpRequest(ParameterConstants.API.CHECK_LIST, parameterList, new RequestListener() {
                    @Override
                    public void onResponse(ParameterConstants.API api, String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String resultCode = jsonObject.getJSONObject("header").getString("resultCode");
                            String resultMessage = jsonObject.getJSONObject("header").getString("resultMessage");
                            if (!resultCode.equals(ParameterConstants.RESULTCODE_SUCCESS)) {
                                hideLoading();
                                DebugLog.e("resultMessage : " + resultMessage);
                            } else {
                                String resJsonString = jsonObject.getJSONArray("body").getJSONObject(0).getString("resJson");
                                checkList = AES128Cipher.AES_Decode(resJsonString, deviceId);

                                if (drawerMenuAdapter != null) {
                                    drawerMenuAdapter.updateCheckList(checkList);
                                }
                                hideLoading();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String deviceId = CommonUtility.getUUID(this);
            HashMap<String, String> parameterList = new HashMap<>();
            parameterList.put("authCode", ParameterConstants.AUTHCODE_ENCRYPT + deviceId);
            HttpRequest httpRequest = new HttpRequest(ParameterConstants.API.DEVICE_ID_ENCRYPT, parameterList, new RequestListener() {
                @Override
                public void onResponse(ParameterConstants.API api, String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String resultCode = jsonObject.getJSONObject("header").getString("resultCode");
                        String resultMessage = jsonObject.getJSONObject("header").getString("resultMessage");
                        if (!resultCode.equals(ParameterConstants.RESULTCODE_SUCCESS)) {
                            hideLoading();
                            DebugLog.e("resultMessage : " + resultMessage);
                        } else {
                            String encryptDeviceId = jsonObject.getJSONArray("body").getJSONObject(0).getString("result");
                            HashMap<String, String> parameterList = new HashMap<>();
                            parameterList.put("custId", ParameterConstants.CUST_ID);
                            parameterList.put("deviceId", encryptDeviceId);
                            JSONObject object = new JSONObject();
                            object.put("apiNm", "API002");
                            DebugLog.e("object.toString() : " + object.toString());
                            String encryptObject = AES128Cipher.AES_Encode(object.toString(), deviceId);
                            parameterList.put("reqJson", encryptObject);
                            new HttpRequest(ParameterConstants.API.CHECK_LIST, parameterList, new RequestListener() {
                                @Override
                                public void onResponse(ParameterConstants.API api, String response) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        String resultCode = jsonObject.getJSONObject("header").getString("resultCode");
                                        String resultMessage = jsonObject.getJSONObject("header").getString("resultMessage");
                                        if (!resultCode.equals(ParameterConstants.RESULTCODE_SUCCESS)) {
                                            hideLoading();
                                            DebugLog.e("resultMessage : " + resultMessage);
                                        } else {
                                            String resJsonString = jsonObject.getJSONArray("body").getJSONObject(0).getString("resJson");
                                            checkList = AES128Cipher.AES_Decode(resJsonString, deviceId);

                                            if (drawerMenuAdapter != null) {
                                                drawerMenuAdapter.updateCheckList(checkList);
                                            }
                                            hideLoading();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }).execute();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            httpRequest.execute();
        }
    }

    /**
     * Sends the user's modification text as careMemo under apiNm API001, encrypted with the device
     * UUID like the check list request. Only a success message is shown to the user on the final
     * step, while failures there are logged.
     */
    private void request_Modify() {
        showLoading();
        if (ParameterConstants.isHttps) {
            try {
                String pushToken = CommonUtility.createRandomString();
                String deviceId = CommonUtility.getUUID(this);
                String key = CommonUtility.getDeviceIdEncryptKey(pushToken);
                String encryptDeviceId = AES128Cipher.AES_Encode(deviceId, key);
                HashMap<String, String> parameterList = new HashMap<>();
                parameterList.put("custId", ParameterConstants.CUST_ID);
                parameterList.put("deviceId", encryptDeviceId);
                parameterList.put("pushToken", pushToken);
                JSONObject object = new JSONObject();
                object.put("apiNm", "API001");
                object.put("careMemo", modifyString);
                DebugLog.e("object.toString() : " + object.toString());
                String encryptObject = AES128Cipher.AES_Encode(object.toString(), deviceId);
                parameterList.put("reqJson", encryptObject);
                new HttpRequest(ParameterConstants.API.MODIFY, parameterList, new RequestListener() {
                    @Override
                    public void onResponse(ParameterConstants.API api, String response) {
                        try {
                            hideLoading();
                            JSONObject jsonObject = new JSONObject(response);
                            String resultCode = jsonObject.getJSONObject("header").getString("resultCode");
                            String resultMessage = jsonObject.getJSONObject("header").getString("resultMessage");
                            if (!resultCode.equals(ParameterConstants.RESULTCODE_SUCCESS)) {
                                DebugLog.e("resultMessage : " + resultMessage);
                            } else {
                                Toast.makeText(MainActivity.this, resultMessage, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String deviceId = CommonUtility.getUUID(this);
            HashMap<String, String> parameterList = new HashMap<>();
            parameterList.put("authCode", ParameterConstants.AUTHCODE_ENCRYPT + deviceId);
            HttpRequest httpRequest = new HttpRequest(ParameterConstants.API.DEVICE_ID_ENCRYPT, parameterList, new RequestListener() {
                @Override
                public void onResponse(ParameterConstants.API api, String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String resultCode = jsonObject.getJSONObject("header").getString("resultCode");
                        String resultMessage = jsonObject.getJSONObject("header").getString("resultMessage");
                        if (!resultCode.equals(ParameterConstants.RESULTCODE_SUCCESS)) {
                            // On this route a failed device-id step is shown to the user as a
                            // toast, unlike the final step's failure.
                            hideLoading();
                            Toast.makeText(MainActivity.this, resultMessage, Toast.LENGTH_LONG).show();
                        } else {
                            String encryptDeviceId = jsonObject.getJSONArray("body").getJSONObject(0).getString("result");
                            HashMap<String, String> parameterList = new HashMap<>();
                            parameterList.put("custId", ParameterConstants.CUST_ID);
                            parameterList.put("deviceId", encryptDeviceId);
                            JSONObject object = new JSONObject();
                            object.put("apiNm", "API001");
                            object.put("careMemo", modifyString);
                            DebugLog.e("object.toString() : " + object.toString());
                            String encryptObject = AES128Cipher.AES_Encode(object.toString(), deviceId);
                            parameterList.put("reqJson", encryptObject);
                            new HttpRequest(ParameterConstants.API.MODIFY, parameterList, new RequestListener() {
                                @Override
                                public void onResponse(ParameterConstants.API api, String response) {
                                    try {
                                        hideLoading();
                                        JSONObject jsonObject = new JSONObject(response);
                                        String resultCode = jsonObject.getJSONObject("header").getString("resultCode");
                                        String resultMessage = jsonObject.getJSONObject("header").getString("resultMessage");
                                        if (!resultCode.equals(ParameterConstants.RESULTCODE_SUCCESS)) {
                                            DebugLog.e("resultMessage : " + resultMessage);
                                        } else {
                                            Toast.makeText(MainActivity.this, resultMessage, Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).execute();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            httpRequest.execute();
        }
    }

    private void request_pushRegistrationRelease(){
        // pushYn is "Y" only when the notification switch is on and the messaging token is
        // non-empty. In every other case a random token stands in and pushYn is "N", so the server
        // treats the device as released.
        String pushToken;
        final String pushYn;
        if(ParameterConstants.notificationSwitchValue){
            pushToken = FirebaseInstanceId.getInstance().getToken();
            if(TextUtils.isEmpty(pushToken)){
                pushToken = CommonUtility.createRandomString();
                pushYn = "N";
            }else{
                pushYn = "Y";
            }
        }else {
            pushToken = CommonUtility.createRandomString();
            pushYn = "N";
        }

        if (ParameterConstants.isHttps) {
            try {
                String deviceId = CommonUtility.getUUID(this);
                // Over HTTPS the device-id key is derived from whichever pushToken was chosen
                // above, so the token and the encrypted id must travel together.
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
            HashMap<String, String> parameterList = new HashMap<>();
            // On the other route the server encrypts the UUID and token joined by a tab, and the
            // result is sent as deviceIdAndEtc; responses on both routes are only logged.
            parameterList.put("authCode", ParameterConstants.AUTHCODE_ENCRYPT + CommonUtility.getUUID(this) + "\t" + pushToken);
            HttpRequest httpRequest = new HttpRequest(ParameterConstants.API.ETC_ENCRYPT, parameterList, new RequestListener() {
                @Override
                public void onResponse(ParameterConstants.API api, String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String resultCode = jsonObject.getJSONObject("header").getString("resultCode");
                        String resultMessage = jsonObject.getJSONObject("header").getString("resultMessage");
                        if (!resultCode.equals(ParameterConstants.RESULTCODE_SUCCESS)) {
                            DebugLog.e("requestPushRegistrationRelease fail resultMessage : " + resultMessage);
                        } else {
                            String deviceIdAndEtc = jsonObject.getJSONArray("body").getJSONObject(0).getString("result");
                            HashMap<String, String> parameterList = new HashMap<>();
                            parameterList.put("deviceIdAndEtc", deviceIdAndEtc);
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
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            httpRequest.execute();
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the press and closes. Otherwise two presses within 2000 ms exit: a
        // first press at t = 10000 shows the toast, a second at 11500 exits, and one at 12500
        // counts as a new first press. Because backKeyPressedTime starts at 0, the first press
        // takes the toast branch, so backKeyToast is set before the exit branch can use it.
        if (isDrawerOpen) {
            closeDrawer();
        } else if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
            backKeyPressedTime = System.currentTimeMillis();
            drawer.closeDrawer(Gravity.RIGHT);
            backKeyToast = Toast.makeText(MainActivity.this, getString(R.string.toast_back_text), Toast.LENGTH_SHORT);
            backKeyToast.show();
        } else if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
            moveTaskToBack(true);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            backKeyToast.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.e("onPause()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.e("onStop()");
        // Leaving the foreground clears the static instance, ends the refresh timer and socket and
        // stops location. The camera stops only if its layout is visible, and that layout is left
        // visible so onRestart can resume scanning.
        instance = null;
        stopTimer();
        stopLocation();
        if (cameraLayout.getVisibility() == View.VISIBLE) {
            stopCamera();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.e("onResume()");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        DebugLog.e("onRestart()");
        // A pass status of "1" resumes the session: it reloads information and re-checks location,
        // then restarts camera, OTP timer and socket if the scan layout was open, or just
        // refreshes the OTP if not. Any other value, including none saved, restarts the app at
        // SplashActivity 100 ms later and ends the process.
        String passStatus = PrefsharedManager.getString(this, "pass_status");
        if (passStatus != null && passStatus.equals("1")) {
            instance = this;
            request_Information();
            checkLocation();
            if (cameraLayout.getVisibility() == View.VISIBLE) {
                showLoading();
                startCamera();
                request_QRCode(true);
            } else {
                request_QRCode(false);
            }
        } else {
            moveTaskToBack(true);
            finish();
            Intent mStartActivity = new Intent(getBaseContext(), SplashActivity.class);
            int mPendingIntentId = 123456;
            PendingIntent mPendingIntent = PendingIntent.getActivity(getBaseContext(), mPendingIntentId,
                    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            System.exit(0);
        }
    }

    @Override
    public void onDestroy() {
        // Unlike onStop, this releases the camera source, which onStop only stops.
        DebugLog.e("onDestroy()");
        super.onDestroy();
        instance = null;
        stopTimer();
        releaseCamera();
        stopLocation();
    }

    /**
     * PERMISSION_REQUEST covers camera and location together. A permission absent from the result
     * arrays counts as granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case CommonUtility.PERMISSION_REQUEST: {
                boolean cameraBool = true;
                boolean locationBool = true;
                String message = null;
                // A permission can appear in the arrays only if it was requested, so each flag
                // stays true unless its own entry reports a denial.
                int length = permissions.length;
                for (int i = 0; i < length; i++) {
                    switch (permissions[i]) {
                        case Manifest.permission.ACCESS_FINE_LOCATION:
                        case Manifest.permission.ACCESS_COARSE_LOCATION:
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                locationBool = false;
                            }
                            break;
                        case Manifest.permission.CAMERA:
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                cameraBool = false;
                            }
                            break;
                        default:
                            break;
                    }
                }

                // The message names the denied permissions in quotes, camera and location together
                // or either one alone, and is used in the toast below.
                if (!cameraBool && !locationBool) {
                    message = "'카메라', '위치'";
                } else if (!cameraBool) {
                    message = "'카메라'";
                } else if (!locationBool) {
                    message = "'위치'";
                }
                if (TextUtils.isEmpty(message)) {
                    // With nothing denied, a press waiting on permission is replayed once; the
                    // flag is cleared first so the replay starts clean.
                    if (isCheckInOutButtonAction) {
                        isCheckInOutButtonAction = false;
                        checkInOutButtonAction();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.app_name) + "의 원활한 사용을 위해 " + message + " 권한이 필요합니다.", Toast.LENGTH_SHORT).show();
                }
                DebugLog.e("message : " + message);
            }
            break;
            case PERMISSION_LOCATION :
            // Only the first location entry in the result is examined; a grant starts tracking
            // through checkCurrentLocation, and a denial leaves the map at its starting point.
            for (int i = 0; i < permissions.length; i++) {
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i]) || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[i])) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        checkCurrentLocation();
                    }
                    break;
                }
            }
            break;
            default:
                break;
        }
    }
}
