/*
 * Checks where SplashActivity sends the user, based on stored preferences. With nothing stored it
 * finishes and starts InitActivity, whose screen has the service-code and certification-code
 * fields and whose start has created the notification channel. With a pass status of "1" and the
 * lock-screen switch on, it goes to MainActivity, stores a device uuid and starts LockService.
 */
package kr.co.alririo.qrpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import kr.co.alririo.qrpass.manager.LockService;
import kr.co.alririo.qrpass.manager.PrefsharedManager;
import kr.co.alririo.qrpass.ui.InitActivity;
import kr.co.alririo.qrpass.ui.MainActivity;
import kr.co.alririo.qrpass.ui.SplashActivity;

/** Launch and route. */
public class LaunchTest extends AppTest {

    @Test
    public void freshInstallGoesToInitActivity() throws Exception {
        SplashActivity splash = launch(SplashActivity.class, null);
        // Splash finishes itself, so Back cannot return to it.
        assertTrue(splash.isFinishing());

        InitActivity init = follow(splash, InitActivity.class);
        assertTrue(init.findViewById(R.id.service_code_edit_text) instanceof EditText);
        assertTrue(init.findViewById(R.id.certification_code_edit_text) instanceof EditText);
        NotificationManager notificationManager = init.getSystemService(NotificationManager.class);
        // The channel has to exist on a fresh install, before any push arrives.
        assertNotNull(notificationManager.getNotificationChannel("qrpass_channel_id"));
    }

    @Test
    public void registeredInstallGoesToMainActivityAndStartsTheLockScreenPass() throws Exception {
        // The preferences are written before launch because the splash reads them when it starts.
        Application app = RuntimeEnvironment.getApplication();
        PrefsharedManager.setString(app, "pass_status", "1");
        PrefsharedManager.setBoolean(app, "lock_screen", true);

        SplashActivity splash = launch(SplashActivity.class, null);

        awaitStarted(splash, MainActivity.class);
        // 36 characters is the length of a standard textual UUID: 32 hex digits and 4 hyphens.
        assertEquals(36, PrefsharedManager.getString(app, "uuid").length());
        // getNextStartedService takes the first service intent the app started, so LockService
        // must be the first one started.
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
