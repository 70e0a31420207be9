/*
 * Drives MainActivity's drawer list through its row views and checks the text each row shows after
 * taps. Tapping a collapsible row inserts its detail rows directly below it, so every later
 * position moves down while it stays open, which is why positions such as PLACES + 1 appear once
 * the guide is open. Closing the drawer must collapse every open row again. The latest-notice row
 * fills in after the screen opens, so tests wait on it with idleUntil before reading counts.
 * Answers come from the fake server reached through the inherited server field.
 */
package kr.co.alririo.qrpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import kr.co.alririo.qrpass.ui.CheckListRecyclerViewAdapter;
import kr.co.alririo.qrpass.ui.DrawerMenuRecyclerViewAdapter;
import kr.co.alririo.qrpass.ui.MainActivity;
import kr.co.alririo.qrpass.ui.dialog.WebViewDialog;

/** The drawer menu. */
public class DrawerTest extends AppTest {

    /**
     * Positions of the seven collapsed rows, matching the count of 7 asserted after a reset. They
     * hold only while no row above is open.
     */
    private static final int GUIDE = 0, PLACES = 1, WEEK = 2, NOTICES = 3, MODIFY = 4, END = 5, LATEST_NOTICE = 6;

    /**
     * Looks a row up by adapter position in the drawer's RecyclerView.
     */
    private static View row(MainActivity main, int position) {
        return row(main, R.id.drawer_recycler_view, position);
    }

    /**
     * Counts adapter items, not child views, so rows not yet laid out are still counted.
     */
    private static int rows(MainActivity main) {
        return ((RecyclerView) main.findViewById(R.id.drawer_recycler_view)).getAdapter().getItemCount();
    }

    @Test
    public void rowsOpenTheirContentsAndClosingTheDrawerResetsThem() throws Exception {
        MainActivity main = openMain("ALRI", "01012345678");
        assertTrue(openDrawer(main).isDrawerOpen(Gravity.RIGHT));
        // Waiting here keeps the asynchronous notice load from changing rows while the later steps
        // count them.
        idleUntil(() -> text(row(main, LATEST_NOTICE)).startsWith("본사 출입 안내\n"));

        row(main, GUIDE).performClick();
        // The guide adds one row, so the places header is now at PLACES + 1 and every later row is
        // one further down.
        assertEquals(main.getString(R.string.guide_text) + "\n", text(row(main, GUIDE + 1)));
        row(main, PLACES + 1).performClick();
        // 7 collapsed rows, plus 1 guide row, plus 2 place rows, gives 10.
        assertEquals(10, rows(main));
        // Dates such as 20240101 show as 2024.01.01, times as 09:00, and the weekdays follow the
        // date range after a comma.
        assertEquals("본사\n정규 근무\n09:00 ~ 18:00\n2024.01.01~2099.12.31,월화수목금\n정문 출입\n", text(row(main, PLACES + 2)));
        assertEquals("재택근무\n주말 재택\n10:00 ~ 15:00\n2024.01.01~2099.12.31,토\n위치 확인 없음\n", text(row(main, PLACES + 3)));
        row(main, PLACES + 1).performClick();
        // Closing places removes its 2 rows while the guide stays open: 10 − 2 = 8.
        assertEquals(8, rows(main));
        // Places is reopened so that the drawer's reset must collapse two open rows, not one.
        row(main, PLACES + 1).performClick();

        click(main, R.id.exit_btn);
        assertFalse(settle(main.findViewById(R.id.drawer_main)).isDrawerVisible(Gravity.RIGHT));
        // Back to 7 shows that both the guide and the places rows were collapsed.
        assertEquals(7, rows(main));
        assertEquals("이용장소\n", text(row(main, PLACES)));
        // The reset keeps the loaded notice; it does not blank the row.
        assertTrue(text(row(main, LATEST_NOTICE)).startsWith("본사 출입 안내\n"));
    }

    @Test
    public void aPlaceEntryMissingAFieldGetsNoRowAndClosingLeavesTheOtherRows() throws Exception {
        MainActivity main = openMain("ALRI", "01012345678");
        openDrawer(main);
        // The collapsed texts are recorded so that closing places can be compared row by row.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows(main); i++) {
            shown.add(text(row(main, i)));
        }
        // This entry has every field except ACCESS_POLICY. The first object lacks that field and
        // the second adds it, so only the second should yield a row.
        String entry = "\"ACCESS_PLACE\":\"본사\",\"START_DT_DATE\":\"20240101\",\"END_DT_DATE\":\"20991231\",\"START_DT_TIME\":\"0900\","
                + "\"END_DT_TIME\":\"1800\",\"DAY_OF_WEEK\":\"월\",\"ETC_INFO\":\"정문 출입\"";
        ((DrawerMenuRecyclerViewAdapter) ((RecyclerView) main.findViewById(R.id.drawer_recycler_view)).getAdapter())
                .setInfoJsonData(new JSONArray("[{" + entry + "},{\"ACCESS_POLICY\":\"정규 근무\"," + entry + "}]"));

        // The guide is collapsed here, so the places header is still at PLACES.
        row(main, PLACES).performClick();
        // 7 collapsed rows + 1 place row = 8, which shows the entry without a policy was dropped
        // rather than shown blank.
        assertEquals(8, rows(main));
        assertEquals("본사\n정규 근무\n09:00 ~ 18:00\n2024.01.01~2099.12.31,월\n정문 출입\n", text(row(main, PLACES + 1)));
        row(main, PLACES).performClick();
        assertEquals(shown.size(), rows(main));
        for (int i = 0; i < shown.size(); i++) {
            assertEquals(shown.get(i), text(row(main, i)));
        }
    }

    @Test
    public void placesRowSaysSoWhenThereAreNone() throws Exception {
        // This account has no registered places, and its own notice is the latest one.
        MainActivity main = openMain("BETA", "01056789012");
        openDrawer(main);
        idleUntil(() -> text(row(main, LATEST_NOTICE)).startsWith("여의도 현장 안전 교육\n"));

        row(main, PLACES).performClick();
        // With no places the opened row holds only this message.
        assertEquals("등록된 이용 장소가 없습니다.\n", text(row(main, PLACES + 1)));
        row(main, PLACES).performClick();
        assertEquals(7, rows(main));
    }

    @Test
    public void checkListRowsShowThePlaceTheWorkTimeAndTheInAndOutMinutes() throws Exception {
        // The adapter is used with no activity: each position is bound into a new holder whose
        // parent is a bare FrameLayout.
        CheckListRecyclerViewAdapter adapter = new CheckListRecyclerViewAdapter();
        adapter.setJsonData(new JSONArray("[{\"accessPlace\":\"본사\",\"checkInDt\":\"20240304085512\",\"checkOutDt\":\"20240304180301\",\"workTime\":\"09:07:49\"},"
                + "{\"accessPlace\":null,\"checkInDt\":\"20240305090000\",\"checkOutDt\":null,\"workTime\":null}]"));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
            adapter.onBindViewHolder(holder, i);
            rows.add(text(holder.itemView));
        }
        // Seconds are dropped: workTime 09:07:49 shows as 09:07, and checkInDt 20240304085512 as
        // 03.04 08:55. A null place is left out, and a null time or check out shows as "-".
        assertEquals(List.of("본사 근무시간 09:07.\nIn 03.04 08:55.\nOut 03.04 18:03.\n", "근무시간 - \nIn 03.05 09:00.\nOut - \n"), rows);
    }

    @Test
    public void noticesRowOpensTheCompanysNoticesPage() throws Exception {
        MainActivity main = openMain("ALRI", "01012345678");
        openDrawer(main);

        row(main, NOTICES).performClick();
        // The dialog opens after a request completes, so the test waits for it instead of reading
        // it at once.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof WebViewDialog);
        WebView webView = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_web_view);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The URL is passed as the failure message so that an unexpected address shows in the
        // report.
        assertTrue(url, url.startsWith(server.baseUrl() + "/jsp/api/IFENOGATE005.jsp?key="));

        try (InputStream in = new URL(url).openStream()) {
            // Splitting on the "\A" anchor makes the whole stream one token, so next() returns the
            // full page.
            String page = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            assertTrue(page, page.contains("<h3>본사 출입 안내</h3>"));
            assertTrue(page.contains("<h3>설 연휴 휴무 안내</h3>"));
            // That word belongs to the other account's notice, so the page must list only this
            // company's notices.
            assertFalse(page.contains("여의도"));
        }
    }

    @Test
    public void modifyRequestSendsTheMemoAndToastsTheAnswer() throws Exception {
        MainActivity main = openMain("ALRI", "01012345678");
        openDrawer(main);

        row(main, MODIFY).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // nanoTime makes the memo unique, so contains() cannot be met by a memo stored earlier.
        String memo = "퇴근 기록 누락 " + System.nanoTime();
        ((EditText) dialog.findViewById(R.id.dialog_description_edit_text)).setText(memo);
        dialog.findViewById(R.id.dialog_send_button).performClick();

        // The toast comes from the server's answer, so the test waits for it.
        awaitToast("수정 요청이 접수되었습니다.");
        assertFalse(dialog.isShowing());
        assertTrue(server.memos("ALRI", "01012345678").contains(memo));
    }

    @Test
    public void endPassRowEndsTheApp() throws Exception {
        MainActivity main = openMain("ALRI", "01012345678");
        openDrawer(main);

        row(main, END).performClick();
        assertTrue(main.isFinishing());
        // Robolectric's ShadowProcess records a kill of the app's own pid instead of ending the
        // test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
