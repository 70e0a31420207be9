package kr.co.alririo.qrpass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import kr.co.alririo.qrpass.server.ParameterConstants;
import kr.co.alririo.qrpass.ui.InitActivity;
import kr.co.alririo.qrpass.ui.MainActivity;
import kr.co.alririo.qrpass.ui.SplashActivity;
import kr.co.alririo.qrpass.util.CommonUtility;
import stubserver.StubServer;

/**
 * Plays the host's part for the tests: one stand-in server for the whole run (the app is pointed
 * at it before ParameterConstants loads), a fresh process state per test, activities started as
 * Android would start them, and the main looper kept running while answers arrive.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final StubServer server;

    /** The head office of ALRI, where its gates ALRI-GATE-HQ-1 and -2 are. */
    static final double HQ_LAT = 37.566535, HQ_LNG = 126.977969;

    /** What a pass needs. */
    static final String[] CAMERA_AND_LOCATION = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    static {
        try {
            server = StubServer.start(0, "stubs/server/seed.json");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("qrpass.provisioning", server.baseUrl());
    }

    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void newProcess() throws Exception {
        ParameterConstants.ROOT_ACTIVITY = ParameterConstants.ACTIVITY.NONE;
        ParameterConstants.currentVersion = "";
        ParameterConstants.storeVersion = "";
        ParameterConstants.authServer = "";
        ParameterConstants.regExpHour = "";
        ParameterConstants.isHttps = false;
        ParameterConstants.notificationBefore = 0;
        ParameterConstants.notificationSwitchValue = false;
        ParameterConstants.inOutSwitchValue = false;
        ParameterConstants.lockScreenValue = false;
        ParameterConstants.CUST_ID = "";
        Field uuid = CommonUtility.class.getDeclaredField("uuid");
        uuid.setAccessible(true);
        uuid.set(null, null);
    }

    @After
    public void endProcess() {
        for (ActivityController<?> controller : controllers) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        System.clearProperty("qrpass.camera");
    }

    /** A new user's start: SplashActivity, then this person's phone registered through InitActivity; opens MainActivity, its first answers in. */
    MainActivity openMain(String company, String phone) throws Exception {
        InitActivity init = follow(launch(SplashActivity.class, null), InitActivity.class);
        type(init, R.id.service_code_edit_text, company);
        type(init, R.id.certification_code_edit_text, server.codeFor(company, phone));
        click(init, R.id.init_confirm_button);
        MainActivity main = follow(init, MainActivity.class);
        idleUntil(() -> main.findViewById(R.id.main_check_in_button).isEnabled()
                || main.findViewById(R.id.main_check_out_button).isEnabled());
        return main;
    }

    /** Opens InitActivity, types the service code and the certification code, and confirms. */
    InitActivity submit(String serviceCode, String code) {
        InitActivity init = launch(InitActivity.class, null);
        type(init, R.id.service_code_edit_text, serviceCode);
        type(init, R.id.certification_code_edit_text, code);
        click(init, R.id.init_confirm_button);
        return init;
    }

    /** Taps the button and scans the gate's code once the camera has opened. */
    void scan(MainActivity main, int button, String gate) throws Exception {
        System.clearProperty("qrpass.camera");   // no code in view until the camera has opened
        click(main, button);
        View cameraLayout = main.findViewById(R.id.main_camera_layout);
        idleUntil(() -> cameraLayout.getVisibility() == View.VISIBLE);
        showQrCode(gate);
        createSurface(main.findViewById(R.id.camera_preview));
    }

    /** 홍길동 registers, and checks in at the head office's gate HQ-1 with the camera and a fix there. */
    MainActivity checkInAtTheHeadOffice() throws Exception {
        grant(CAMERA_AND_LOCATION);
        MainActivity main = openMain("ALRI", "01012345678");
        fix(HQ_LAT, HQ_LNG);
        scan(main, R.id.main_check_in_button, "ALRI-GATE-HQ-1");
        awaitPassToast("Check In");
        return main;
    }

    /** A new user starts the app, registers, and opens the settings from the drawer. */
    MainActivity openSettings(String company, String phone) throws Exception {
        MainActivity main = openMain(company, phone);
        openDrawer(main);
        click(main, R.id.setting_btn);
        return main;
    }

    /** Title and text of every notification showing. */
    static List<String> notifications() {
        List<String> shown = new ArrayList<>();
        for (Notification notification : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications()) {
            shown.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return shown;
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The GPS reports the phone at this position. */
    static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(System.nanoTime());   // fixes closer than the app's 100 ms are dropped
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds a QR code with this text up to the camera. */
    void showQrCode(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        File folder = Files.createTempDirectory("camera").toFile();
        ImageIO.write(image, "png", new File(folder, "frame.png"));
        System.setProperty("qrpass.camera", folder.getPath());
    }

    /** Taps the drawer button and lets the drawer slide in. */
    static DrawerLayout openDrawer(MainActivity main) {
        click(main, R.id.drawer_btn);
        return settle(main.findViewById(R.id.drawer_main));
    }

    /** Runs the drawer's slide to its end, as the frames Robolectric never draws would. */
    static DrawerLayout settle(DrawerLayout drawer) {
        for (int i = 0; i < 40; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return drawer;
    }

    /** The row at this position of a drawer list, scrolled into view. */
    static View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The preview's surface comes up, as when its layout shows. */
    static void createSurface(View preview) {
        SurfaceView surfaceView = (SurfaceView) ((ViewGroup) preview).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surfaceView.getHolder());
        }
    }

    /** Runs an action that ends the app with System.exit, keeping this JVM alive. */
    static void expectExit(Runnable action) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            action.run();
            throw new AssertionError("the app did not exit");
        } catch (SecurityException expected) {
            // the app called System.exit
        } finally {
            System.setSecurityManager(null);
        }
    }

    <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Starts the activity that {@code from} asks for, checking it is of the given class. */
    <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        return launch(expected, awaitStarted(from, expected));
    }

    /** Waits until {@code from} starts an activity, past its permission requests. */
    static Intent awaitStarted(Activity from, Class<?> expected) throws Exception {
        Intent[] next = new Intent[1];
        idleUntil(() -> {
            do {
                next[0] = shadowOf(from).getNextStartedActivity();
            } while (next[0] != null && next[0].getComponent() == null);
            return next[0] != null;
        });
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Runs the main looper until the condition holds, as answers and socket messages arrive. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits for a toast with this text. */
    static void awaitToast(String text) throws Exception {
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Every text the view shows, its children included, one per line. */
    static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).length() == 0 ? "" : ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** Waits for the toast of a pass: "Check In <date>" or "Check Out <date>". */
    static void awaitPassToast(String kind) throws Exception {
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(kind + " "));
    }

    /** Taps into the field and types the text, as the user would (Robolectric keeps no focus). */
    static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }
}
