/*
 * Checks what MainActivity shows once it has started, and after a restart. The greeting, check-in
 * places, button states and latest notice all come from the server, and after a check in the
 * stored state must turn on check out. A store version that differs from the app's brings up the
 * new-version toast, which the ALRI account must not see.
 */
package kr.co.alririo.qrpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import kr.co.alririo.qrpass.ui.MainActivity;
import kr.co.alririo.qrpass.ui.SplashActivity;

/** The main screen's start. */
public class MainScreenTest extends AppTest {

    /**
     * Reads a TextView's current text on the main screen.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The texts the drawer's rows show, after the user taps the row at this position open. */
    private static String drawerWithRowOpen(MainActivity main, int position) {
        row(main, R.id.drawer_recycler_view, position).performClick();
        // Idling lets the rows inserted by the tap be bound before the list text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return text(main.findViewById(R.id.drawer_recycler_view));
    }

    @Test
    public void startShowsTheGreetingThePolicyPlacesAndTheLatestNoticeAndEnablesCheckIn() throws Exception {
        MainActivity main = openMain("ALRI", "01012345678");

        assertEquals("홍길동님, 안녕하세요.\n체크인 하실 수 있습니다.", text(main, R.id.main_name_text));
        assertEquals("홍길동님의 체크인 장소는", text(main, R.id.main_guide_name_text_view));
        // Places are joined with ", " and followed by a fixed ending.
        assertEquals("본사, 재택근무 입니다.", text(main, R.id.main_guide_location_text_view));
        assertTrue(main.findViewById(R.id.main_check_in_button).isEnabled());
        // Before any check in, only check in may be pressed.
        assertFalse(main.findViewById(R.id.main_check_out_button).isEnabled());
        assertFalse(ShadowToast.showedToast(main.getString(R.string.toast_new_version_text)));

        String drawer = text(main.findViewById(R.id.drawer_recycler_view));
        // The latest notice is the last row: title, contents lines and a date formatted like
        // 2024.03.04.09:00.
        assertTrue(drawer, drawer.endsWith("본사 출입 안내\n본사 정문 게이트에서 QR 출입이 가능합니다.\n출입 시 위치 권한을 허용해 주세요.\n2024.03.04.09:00\n"));
    }

    /** After a check in, the app's process ends; its next start reads the company, name and state back. */
    @Test
    public void restartAfterACheckInEnablesCheckOutAndListsTheWeek() throws Exception {
        checkInAtTheHeadOffice();

        newProcess();
        MainActivity main = follow(launch(SplashActivity.class, null), MainActivity.class);
        // The state arrives after start, so the test waits for the check-out button.
        idleUntil(() -> main.findViewById(R.id.main_check_out_button).isEnabled());
        assertFalse(main.findViewById(R.id.main_check_in_button).isEnabled());
        assertEquals("홍길동님, 안녕하세요.\n체크아웃 하실 수 있습니다.", text(main, R.id.main_name_text));
        // The row shows the check-in date as MM.dd, so today's date in the default zone is built
        // the same way.
        String today = new SimpleDateFormat("MM.dd").format(new Date());
        // Position 2 is the week row in the drawer's collapsed order.
        String drawer = drawerWithRowOpen(main, 2);
        // (?s) lets .* cross line breaks. The minutes are not fixed, and Out and the work time are
        // "-" because there was no check out.
        assertTrue(drawer, drawer.matches("(?s).*\n본사 근무시간 - \nIn " + today + " \\d\\d:\\d\\d\\.\nOut - \n.*"));
    }

    @Test
    public void storeVersionOtherThanTheAppsShowsTheNewVersionToast() throws Exception {
        // This account's store version differs from the app's.
        MainActivity main = openMain("BETA", "01045678901");
        assertTrue(ShadowToast.showedToast(main.getString(R.string.toast_new_version_text)));
    }
}
