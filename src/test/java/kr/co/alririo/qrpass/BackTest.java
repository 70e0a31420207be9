/*
 * Opens the drawer on the main screen and presses back three times. The first back only closes the
 * drawer, the second shows the exit hint without finishing, and the third finishes the activity
 * and kills the process.
 */
package kr.co.alririo.qrpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import kr.co.alririo.qrpass.ui.MainActivity;

/** Back and exit. */
public class BackTest extends AppTest {

    @Test
    public void backClosesTheDrawerFirstThenHintsAndASecondBackEndsTheApp() throws Exception {
        MainActivity main = openMain("ALRI", "01012345678");
        DrawerLayout drawer = openDrawer(main);
        // Cleared so that an earlier toast is not taken for the back hint.
        ShadowToast.reset();

        main.onBackPressed();
        assertFalse(settle(drawer).isDrawerVisible(Gravity.RIGHT));
        assertNull(ShadowToast.getTextOfLatestToast());

        // With the drawer closed, back now shows the hint instead of finishing.
        main.onBackPressed();
        assertEquals(main.getString(R.string.toast_back_text), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
