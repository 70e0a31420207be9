/*
 * Exercises the settings drawer of MainActivity through its recycler view rows. Each test opens a
 * row and clicks its controls. It then checks the saved preferences, the services started or
 * stopped, the broadcasts, the alarms, and the push state the server holds. The position constants
 * name the rows as they sit when all rows are closed. Opening a row puts its contents at the next
 * position, so tests add 1 to reach them or any later row. ReminderTest reuses row and these
 * constants.
 */
package kr.co.alririo.qrpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import kr.co.alririo.qrpass.manager.LockService;
import kr.co.alririo.qrpass.manager.PrefsharedManager;
import kr.co.alririo.qrpass.ui.MainActivity;
import kr.co.alririo.qrpass.ui.SplashActivity;

/** The settings drawer. */
public class SettingsTest extends AppTest {

    /**
     * Positions in the drawer list when no row is open.
     */
    static final int VERSION = 0, NOTIFICATIONS = 1, SHORTCUT = 2, LOGOUT = 3, LOCK = 4;

    /**
     * Package-private so ReminderTest can reach the notification row the same way.
     */
    static View row(MainActivity main, int position) {
        return row(main, R.id.drawer_settings_recycler_view, position);
    }

    @Test
    public void versionRowShowsBothVersionsAndTheUpdateButtonOpensTheStore() throws Exception {
        MainActivity main = openSettings("BETA", "01045678901");

        // Clicking the version row opens its contents at position 1.
        row(main, VERSION).performClick();
        View versions = row(main, VERSION + 1);
        assertEquals("현재 버전 v.1.0.0", ((TextView) versions.findViewById(R.id.sub_cversion)).getText().toString());
        assertEquals("최신 버전 v.1.1.0", ((TextView) versions.findViewById(R.id.sub_nversion)).getText().toString());
        versions.findViewById(R.id.update_button).performClick();
        Intent store;
        // Other activities may be started first, so started intents are skipped until the first
        // ACTION_VIEW; the loop expects one to be there.
        do {
            store = shadowOf(main).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(store.getAction()));
        // The store address ends with the logged-in service code, BETA here.
        assertEquals("https://www.download.example/aos/qrpass.BETA", store.getDataString());
    }

    @Test
    public void noticeSwitchSavesItAndSendsThePushRegistration() throws Exception {
        MainActivity main = openSettings("ALRI", "01023456789");
        // The uuid saved at login is the key the server keeps the push setting under, and the
        // setting starts at Y.
        String uuid = PrefsharedManager.getString(main, "uuid");
        assertEquals("Y", server.pushYn(uuid));

        row(main, NOTIFICATIONS).performClick();
        Switch notices = row(main, NOTIFICATIONS + 1).findViewById(R.id.notification_switch);
        assertTrue(notices.isChecked());
        notices.performClick();
        // The preference is saved at once, but the server sees the change only later, hence the
        // wait for N.
        assertFalse(PrefsharedManager.getBoolean(main, "notificationSwitchValue", true));
        idleUntil(() -> "N".equals(server.pushYn(uuid)));
        notices.performClick();
        assertTrue(PrefsharedManager.getBoolean(main, "notificationSwitchValue", false));
        idleUntil(() -> "Y".equals(server.pushYn(uuid)));
    }

    @Test
    public void shortcutRowBroadcastsTheInstallShortcutIntent() throws Exception {
        MainActivity main = openSettings("ALRI", "01012345678");

        row(main, SHORTCUT).performClick();
        Intent install = null;
        // Only install-shortcut broadcasts count; if several were sent, the last one is checked.
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcast.getAction())) {
                install = broadcast;
            }
        }
        assertEquals(main.getString(R.string.app_name), install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Intent.ACTION_MAIN, shortcut.getAction());
        // The shortcut must open MainActivity directly.
        assertEquals(MainActivity.class.getName(), shortcut.getComponent().getClassName());
    }

    @Test
    public void lockSwitchShowsTheSavedOptionSavesItAndStartsOrStopsLockService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Setting lock_screen before opening makes the activity start LockService at launch and
        // show the switch on.
        PrefsharedManager.setBoolean(app, "lock_screen", true);
        MainActivity main = openSettings("ALRI", "01012345678");
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Switch lock = row(main, LOCK).findViewById(R.id.drawer_menu_header_switch);
        assertTrue(lock.isChecked());
        // Turning the lock off saves false, stops LockService and unchecks the switch; turning it
        // on again reverses each of these.
        lock.performClick();
        assertFalse(PrefsharedManager.getBoolean(app, "lock_screen", true));
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(lock.isChecked());
        lock.performClick();
        assertTrue(PrefsharedManager.getBoolean(app, "lock_screen", false));
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void logoutAsksThenClearsEverythingAndRelaunchesThroughSplash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = openSettings("ALRI", "01012345678");
        row(main, NOTIFICATIONS).performClick();   // its contents now sit below it: later rows move down one
        row(main, NOTIFICATIONS + 1).findViewById(R.id.in_out_switch).performClick();
        // Turns the lock on, so that logout has a LockService to stop.
        row(main, LOCK + 1).performClick();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The in-out switch gives two reminders for each day from Monday to Saturday, twelve in
        // all.
        assertEquals(12, alarms.getScheduledAlarms().size());

        row(main, LOGOUT + 1).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // The confirm click runs inside expectExit because confirming is expected to end the app;
        // the checks after it look at what was done before that.
        expectExit(() -> {
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        });

        assertTrue(main.isFinishing());
        // Logout clears the stored registration, so these keys now read as null.
        assertNull(PrefsharedManager.getString(app, "pass_status"));
        assertNull(PrefsharedManager.getString(app, "custId"));
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Every reminder is cancelled, and the one alarm left relaunches SplashActivity.
        assertEquals(1, alarms.getScheduledAlarms().size());
        Intent relaunch = shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
    }
}
