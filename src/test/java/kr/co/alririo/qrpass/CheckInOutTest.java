/*
 * Drives check-in and check-out through the main screen. Permissions are granted beforehand or
 * answered at the prompt, GPS fixes are simulated and QR codes are shown to the camera. The tests
 * then check the toasts, dialogs, stored preferences and what the server recorded. Timing tests
 * move the main looper's clock with wait(), while real sleeps let camera frames arrive.
 */
package kr.co.alririo.qrpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import kr.co.alririo.qrpass.manager.LocationCheckManager;
import kr.co.alririo.qrpass.manager.PrefsharedManager;
import kr.co.alririo.qrpass.ui.MainActivity;

/** Check in and check out at a gate. */
public class CheckInOutTest extends AppTest {

    /**
     * The prefix of every failed-pass toast; the reason follows it.
     */
    private static final String FAILED = "출입 처리에 실패했습니다.\n";

    /** The user answers the app's pending permission request: these are granted, the rest denied. */
    private static void answerPermissions(Activity activity, String... granted) {
        Intent request;
        // Intents with a component are activities the app started. The first intent without one is
        // the permission request.
        do {
            request = shadowOf(activity).getNextStartedActivity();
        } while (request.getComponent() != null);
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Example: with only the two location permissions granted, a request for camera and
            // both location permissions gives denied, granted, granted.
            results[i] = Arrays.asList(granted).contains(names[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Granted in the shadow too, so the app's own permission checks agree with the results it
        // receives.
        grant(granted);
        // Delivered as the request's result, which reaches the activity as its permission
        // callback.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Time passes on the main looper, as for the app's delayed tasks. */
    private static void wait(Duration duration) {
        // Advances the looper clock without real waiting, so delayed tasks due within the duration
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void gateCodeNearTheGateChecksInThenOut() throws Exception {
        MainActivity main = checkInAtTheHeadOffice();
        assertEquals(View.GONE, main.findViewById(R.id.main_camera_layout).getVisibility());
        assertFalse(main.findViewById(R.id.main_check_in_button).isEnabled());
        assertTrue(main.findViewById(R.id.main_check_out_button).isEnabled());

        // A second gate of the same site, so the check-out also passes near the head office.
        scan(main, R.id.main_check_out_button, "ALRI-GATE-HQ-2");
        awaitPassToast("Check Out");
        assertTrue(main.findViewById(R.id.main_check_in_button).isEnabled());
    }

    @Test
    public void locationUpdatesStartedAgainAreAllRemovedByStop() {
        grant(CAMERA_AND_LOCATION);
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        LocationCheckManager manager = new LocationCheckManager(RuntimeEnvironment.getApplication(), location -> { });
        manager.start(location -> { });
        // Listeners are counted in the location manager, so stop() must unregister every one of
        // them.
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        manager.stop();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void rejectedPassesToastTheReasonAndTheScannerReArmsAfterThreeSeconds() throws Exception {
        grant(CAMERA_AND_LOCATION);
        MainActivity main = openMain("ALRI", "01012345678");
        // Far from the head office, so the gate scan is refused for its position.
        fix(35.179600, 129.075600);   // Busan, far from the head office

        scan(main, R.id.main_check_in_button, "ALRI-GATE-HQ-1");
        awaitToast(FAILED + "출입 가능 위치가 아닙니다.");
        showQrCode("BETA-GATE-YEOUIDO");
        Thread.sleep(600);   // frames keep coming, but the scanner stays latched until 3 s have passed
        // The first refusal at time 0 latches the scanner: at 2.9 s the last toast is still that
        // refusal.
        wait(Duration.ofMillis(2900));
        assertEquals(FAILED + "출입 가능 위치가 아닙니다.", ShadowToast.getTextOfLatestToast());
        wait(Duration.ofMillis(100));
        // At 3 s the scanner re-arms and reads the other site's gate, which this user may not use.
        awaitToast(FAILED + "출입 권한이 없는 게이트입니다.");

        fix(HQ_LAT, HQ_LNG);
        showQrCode("ALRI-GATE-HQ-1");
        Thread.sleep(300);   // a frame of the other gate still being read is dropped
        // Another 3 s so the latch from the previous refusal has run out.
        wait(Duration.ofSeconds(3));
        awaitPassToast("Check In");
        // A successful pass closes the camera.
        assertEquals(View.GONE, main.findViewById(R.id.main_camera_layout).getVisibility());
    }

    @Test
    public void theOtpIsRefreshedAfterTimeoutSecAndTheNewOnePasses() throws Exception {
        grant(CAMERA_AND_LOCATION);
        MainActivity main = openMain("BETA", "01045678901");   // BETA's OTPs last 3 s
        fix(37.525902, 126.924899);
        click(main, R.id.main_check_in_button);
        idleUntil(() -> main.findViewById(R.id.main_camera_layout).getVisibility() == View.VISIBLE);
        // The app keeps its current OTP in the preferences under "OTP".
        String first = PrefsharedManager.getString(main, "OTP");
        long opened = System.currentTimeMillis();

        // idleUntil sleeps 20 ms per round, so real time passes here and the OTP timer can run
        // out.
        idleUntil(() -> !first.equals(PrefsharedManager.getString(main, "OTP")));
        long refreshedAfter = System.currentTimeMillis() - opened;
        // The refresh must come only after the 3 s lifetime, not at once.
        assertTrue("refreshed after " + refreshedAfter + " ms", refreshedAfter > 2000);
        showQrCode("BETA-GATE-YEOUIDO");
        // The surface comes up only now, so the scan uses the refreshed OTP.
        createSurface(main.findViewById(R.id.camera_preview));
        awaitPassToast("Check In");
    }

    @Test
    public void deniedPermissionsToastWhichOneIsMissing() throws Exception {
        MainActivity main = openMain("ALRI", "01012345678");
        // Nothing was granted, so MainActivity asks for location at start; an empty answer denies
        // it.
        answerPermissions(main);   // the map's location request at start

        click(main, R.id.main_check_in_button);
        // Both denied, so the toast names both the camera and the location.
        answerPermissions(main);
        assertEquals("QR Pass의 원활한 사용을 위해 '카메라', '위치' 권한이 필요합니다.", ShadowToast.getTextOfLatestToast());
        click(main, R.id.main_check_in_button);
        answerPermissions(main, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Only the camera is still missing, so only it is named.
        assertEquals("QR Pass의 원활한 사용을 위해 '카메라' 권한이 필요합니다.", ShadowToast.getTextOfLatestToast());
        // With a permission denied the camera never opens.
        assertEquals(View.GONE, main.findViewById(R.id.main_camera_layout).getVisibility());
    }

    @Test
    public void grantedAtThePromptTheCameraWaitsForAFixAndTheCloseButtonClosesIt() throws Exception {
        MainActivity main = openMain("ALRI", "01012345678");
        answerPermissions(main);   // the map's location request at start
        click(main, R.id.main_check_in_button);
        answerPermissions(main, CAMERA_AND_LOCATION);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        View cameraLayout = main.findViewById(R.id.main_camera_layout);
        // All permissions are granted but no fix has come, so the camera stays closed.
        assertEquals(View.GONE, cameraLayout.getVisibility());

        fix(HQ_LAT, HQ_LNG);
        idleUntil(() -> cameraLayout.getVisibility() == View.VISIBLE);
        click(main, R.id.main_camera_layout_close_button);
        assertEquals(View.GONE, cameraLayout.getVisibility());
        // Closing the camera without a pass leaves check-in available.
        assertTrue(main.findViewById(R.id.main_check_in_button).isEnabled());
    }

    @Test
    public void phoneRemovedOnTheServerLogsOutBehindTheExitAlert() throws Exception {
        grant(CAMERA_AND_LOCATION);
        MainActivity main = openMain("ALRI", "01012345678");
        fix(HQ_LAT, HQ_LNG);
        // The registered device is removed by the uuid the app stored, so the next check-in is
        // refused.
        server.removeDevice(PrefsharedManager.getString(main, "uuid"));

        click(main, R.id.main_check_in_button);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("등록되지 않은 기기입니다. 다시 인증해 주세요.", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The pass status is cleared before the user answers the alert.
        assertNull(PrefsharedManager.getString(main, "pass_status"));
        expectExit(() -> {
            // Confirming the alert ends the app through System.exit.
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        });
    }

    /** The position is encrypted with the OTP as "lat,lng", which the server must read in any language. */
    @Test
    @Config(qualifiers = "vi")
    public void thePositionReachesTheServerWithADecimalPointInALanguageWithADecimalComma() throws Exception {
        checkInAtTheHeadOffice();
        // In Vietnamese the decimal separator is a comma, yet the server must receive decimal
        // points.
        assertEquals("37.566535,126.977969", server.lastPassLocation());
    }
}
