package kr.co.alririo.qrpass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kr.co.alririo.qrpass.server.ParameterConstants;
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
