package kr.co.alririo.qrpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import kr.co.alririo.qrpass.ui.MainActivity;

/** Job 5: check in and check out at a gate. */
public class CheckInOutTest extends AppTest {

    @Test
    public void gateCodeNearTheGateChecksInThenOut() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = openMain("ALRI", "01012345678");
        fix(HQ_LAT, HQ_LNG);

        scan(main, R.id.main_check_in_button, "ALRI-GATE-HQ-1");
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Check In "));
        assertEquals(View.GONE, main.findViewById(R.id.main_camera_layout).getVisibility());
        assertFalse(main.findViewById(R.id.main_check_in_button).isEnabled());
        assertTrue(main.findViewById(R.id.main_check_out_button).isEnabled());

        scan(main, R.id.main_check_out_button, "ALRI-GATE-HQ-2");
        idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Check Out "));
        assertTrue(main.findViewById(R.id.main_check_in_button).isEnabled());
    }
}
