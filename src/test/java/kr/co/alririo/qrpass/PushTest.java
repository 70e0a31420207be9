/*
 * Feeds data messages straight into FirebaseMessagingService.onMessageReceived and reads the
 * notifications that come up. A TYPE of CHECK_IN or CHECK_OUT gives a line with the date, the
 * person and the kind. A SUBJECT and CONTENTS pair is a notice: it is shown and makes the main
 * screen reload its information, unless the notice switch is off. A token refresh sends the push
 * registration only when the stored pass status is "1".
 */
package kr.co.alririo.qrpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import kr.co.alririo.qrpass.manager.FirebaseInstanceIDService;
import kr.co.alririo.qrpass.manager.FirebaseMessagingService;
import kr.co.alririo.qrpass.manager.PrefsharedManager;
import kr.co.alririo.qrpass.server.ParameterConstants;
import kr.co.alririo.qrpass.ui.DrawerMenuObject;
import kr.co.alririo.qrpass.ui.DrawerMenuRecyclerViewAdapter;
import kr.co.alririo.qrpass.ui.MainActivity;

/** Push messages. */
public class PushTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Firebase delivers a data message with this JSON, URL-encoded, as "msg". */
    private static void deliver(String json) throws Exception {
        // The service is created through Robolectric so that it has a context, then called
        // directly.
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        // The topic is passed as the sender, and the only data key is "msg".
        service.onMessageReceived(new RemoteMessage("/topics/qrpass_notice", Collections.singletonMap("msg", URLEncoder.encode(json, "UTF-8"))));
    }

    @Test
    public void checkInAndOutPushesShowTheDateThePersonAndTheKind() throws Exception {
        deliver("{\"TYPE\":\"CHECK_IN\",\"YYYYMMDDHHMISS\":\"20240304085512\",\"USER_INFO\":\"홍길동\"}");
        // 20240304085512 shows as 2024-03-04 08:55:12, and CHECK_IN becomes "Check In".
        assertEquals(List.of("QR Pass: 2024-03-04 08:55:12 홍길동 Check In"), notifications());

        // Clearing the first notification lets the list hold only the second one.
        app.getSystemService(NotificationManager.class).cancelAll();
        deliver("{\"TYPE\":\"CHECK_OUT\",\"YYYYMMDDHHMISS\":\"20240304180301\",\"USER_INFO\":\"홍길동\"}");
        assertEquals(List.of("QR Pass: 2024-03-04 18:03:01 홍길동 Check Out"), notifications());
    }

    @Test
    public void noticePushIsShownAndRefreshesTheMainScreensInformation() throws Exception {
        MainActivity main = openMain("ALRI", "01012345678");
        DrawerMenuRecyclerViewAdapter drawer = (DrawerMenuRecyclerViewAdapter) ((RecyclerView) main.findViewById(R.id.drawer_recycler_view)).getAdapter();
        // getLastItem is the latest-notice row, which the test watches for a reload.
        DrawerMenuObject latestNotice = drawer.getLastItem();
        idleUntil(() -> "본사 출입 안내".equals(latestNotice.getTitle()));
        // The title is blanked so that only a reload from the server can bring it back; the push's
        // own subject differs.
        latestNotice.setTitle("");

        deliver("{\"SUBJECT\":\"긴급 공지\",\"CONTENTS\":\"오늘은 재택근무입니다.\",\"YYYYMMDDHHMI\":\"202403050800\"}");
        // A notice is shown as subject, colon, contents.
        assertEquals(List.of("긴급 공지: 오늘은 재택근무입니다."), notifications());
        idleUntil(() -> "본사 출입 안내".equals(latestNotice.getTitle()));
    }

    @Test
    public void noticePushWithNoticesSwitchedOffShowsNothing() throws Exception {
        // This preference turns notices off before the message arrives.
        PrefsharedManager.setBoolean(app, "notificationSwitchValue", false);
        deliver("{\"SUBJECT\":\"긴급 공지\",\"CONTENTS\":\"오늘은 재택근무입니다.\"}");
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void tokenRefreshSendsThePushRegistrationOnlyForARegisteredPhone() throws Exception {
        openMain("ALRI", "01012345678");
        String uuid = PrefsharedManager.getString(app, "uuid");
        // Signing in registered push with "Y".
        assertEquals("Y", server.pushYn(uuid));
        // With the switch now false, a registration that is sent would store "N", unlike the "Y"
        // already on the server.
        ParameterConstants.notificationSwitchValue = false;
        FirebaseInstanceIDService service = Robolectric.buildService(FirebaseInstanceIDService.class).create().get();

        PrefsharedManager.setString(app, "pass_status", "0");
        service.onTokenRefresh();
        // With status "0" there is no change to wait for, so the loop idles for a fixed second and
        // then checks that nothing was sent.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("Y", server.pushYn(uuid));

        PrefsharedManager.setString(app, "pass_status", "1");
        service.onTokenRefresh();
        // With status "1" the refresh reaches the server, and its value changes to "N".
        idleUntil(() -> "N".equals(server.pushYn(uuid)));
    }
}
