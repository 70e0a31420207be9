/*
 * Tests the lock-screen pass. LockService starts LockActivity when the screen turns off.
 * LockActivity's check button waits for a location fix before it shows the camera preview, and a
 * scanned gate code checks the user in and closes the screen. A long diagonal swipe dismisses the
 * screen. A refusal from the server shows its message and clears the stored pass status.
 */
package kr.co.alririo.qrpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import kr.co.alririo.qrpass.manager.LockService;
import kr.co.alririo.qrpass.manager.PrefsharedManager;
import kr.co.alririo.qrpass.server.ParameterConstants;
import kr.co.alririo.qrpass.ui.LockActivity;

/** The lock-screen pass. */
public class LockScreenTest extends AppTest {

    /**
     * The Robolectric application, used to send broadcasts and to read preferences and started
     * components.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Event and down time are both now, and meta state is 0. The event goes straight to the view's
     * touch handling without a real touch pipeline.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A registered phone whose screen goes dark later, in a process that has not yet asked for the auth server. */
    private LockActivity lockScreen() throws Exception {
        grant(CAMERA_AND_LOCATION);
        openMain("ALRI", "01012345678");
        // The field is static, so the value that openMain left would otherwise carry into
        // LockActivity.
        ParameterConstants.authServer = "";
        return launch(LockActivity.class, null);
    }

    @Test
    public void lockServiceOpensTheLockScreenPassWhenTheScreenGoesOff() {
        // started twice, as the splash and the settings switch may each start it
        ServiceController<LockService> service = Robolectric.buildService(LockService.class).create().startCommand(0, 1).startCommand(0, 2);
        // Idling the main looper delivers the broadcast to the receiver before the started
        // activity is read.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is required because the start comes from a service context, not from an
        // activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A second null shows that the two start commands did not register two receivers and start
        // two screens.
        assertNull(shadowOf(app).getNextStartedActivity());

        service.destroy();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // After destroy, the receiver must be gone, so a screen-off starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void checkButtonOpensTheCameraExitClosesItAndAGateCodeChecksIn() throws Exception {
        LockActivity lock = lockScreen();
        View preview = lock.findViewById(R.id.lock_camera_preview);
        View check = lock.findViewById(R.id.lock_check_button);

        check.performClick();
        // The preview stays hidden until a fix arrives, so the position is fed in before waiting
        // for it.
        fix(HQ_LAT, HQ_LNG);
        idleUntil(() -> preview.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, check.getVisibility());
        click(lock, R.id.lock_exit_button);
        assertEquals(View.GONE, preview.getVisibility());
        // Exit swaps the two views back without closing the screen.
        assertEquals(View.VISIBLE, check.getVisibility());

        check.performClick();
        fix(HQ_LAT, HQ_LNG);
        idleUntil(() -> preview.getVisibility() == View.VISIBLE);
        // The code is set before the preview surface exists, and creating the surface starts the
        // camera that reads it.
        showQrCode("ALRI-GATE-HQ-1");
        createSurface(preview);
        idleUntil(lock::isFinishing);
        // The activity finishing and the toast together confirm that the check in went through.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Check In "));
    }

    @Test
    public void aLongSwipeClosesTheScreen() {
        LockActivity lock = launch(LockActivity.class, null);
        ViewGroup frame = lock.findViewById(R.id.frame);
        // The last child is drawn on top, so it is the view that receives the touches.
        View touchView = frame.getChildAt(frame.getChildCount() - 1);
        int width = lock.getResources().getDisplayMetrics().widthPixels;

        touch(touchView, MotionEvent.ACTION_DOWN, 10, 10);
        // A move of half the screen width, all horizontal, must not close the screen.
        touch(touchView, MotionEvent.ACTION_MOVE, 10 + width / 2f, 10);
        assertFalse(lock.isFinishing());
        // The same horizontal distance plus an equal vertical one does close it. With a width of
        // 1080, that is a move of 540 right and 540 down.
        touch(touchView, MotionEvent.ACTION_MOVE, 10 + width / 2f, 10 + width / 2f);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void aRefusedQrRequestShowsTheServersMessageInTheCentre() throws Exception {
        LockActivity lock = lockScreen();
        // The server no longer knows this device, so its next request is refused.
        server.removeDevice(PrefsharedManager.getString(app, "uuid"));

        click(lock, R.id.lock_check_button);
        TextView centre = lock.findViewById(R.id.center_text);
        idleUntil(() -> centre.getVisibility() == View.VISIBLE);
        assertEquals("등록되지 않은 기기입니다. 다시 인증해 주세요.", centre.getText().toString());
        // The cleared status means the next launch no longer takes the registered route to
        // MainActivity.
        assertNull(PrefsharedManager.getString(app, "pass_status"));
    }
}
