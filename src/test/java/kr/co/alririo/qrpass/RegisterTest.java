/*
 * Drives the registration screen: each test submits a service code and a certification code
 * through the inherited submit helper. It then waits for InitActivity to finish and reads what
 * registration stored in shared preferences, or it checks which toast was shown. The expected
 * aliases, names and grades come from the server's records for each company and phone number, so
 * they change if that data changes.
 */
package kr.co.alririo.qrpass;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import kr.co.alririo.qrpass.manager.PrefsharedManager;
import kr.co.alririo.qrpass.server.ParameterConstants;
import kr.co.alririo.qrpass.ui.InitActivity;
import kr.co.alririo.qrpass.ui.MainActivity;

/** Register the phone. */
public class RegisterTest extends AppTest {

    @Test
    public void goodCodeRegistersAndOpensMainActivity() throws Exception {
        // The certification code comes from server.codeFor for this company and phone number
        // rather than being written in, so the submission matches whatever the server expects.
        InitActivity init = submit("ALRI", server.codeFor("ALRI", "01012345678"));
        // The activity finishing marks a completed registration; reading preferences before this
        // could miss values that arrive with the server's answer.
        idleUntil(init::isFinishing);

        Application app = RuntimeEnvironment.getApplication();
        assertEquals("ALRI", PrefsharedManager.getString(app, "custId"));
        assertEquals("알리리오", PrefsharedManager.getString(app, "alias"));
        assertEquals("홍길동", PrefsharedManager.getString(app, "name"));
        assertEquals("과장", PrefsharedManager.getString(app, "grade"));
        // pass_status is stored as the string "1", not as a boolean, so it is compared as text.
        assertEquals("1", PrefsharedManager.getString(app, "pass_status"));
        awaitStarted(init, MainActivity.class);
    }

    @Test
    public void httpsFormRegistersToo() throws Exception {
        // Switches requests to the HTTPS form; the same registration must still store the person's
        // details.
        ParameterConstants.isHttps = true;
        InitActivity init = submit("ALRI", server.codeFor("ALRI", "01023456789"));
        idleUntil(init::isFinishing);
        assertEquals("김영희", PrefsharedManager.getString(init, "name"));
    }

    @Test
    public void aPersonWithoutAGradeRegistersWithTheOtherParts() throws Exception {
        InitActivity init = submit("BETA", server.codeFor("BETA", "01067890123"));
        idleUntil(init::isFinishing);
        assertEquals("베타건설", PrefsharedManager.getString(init, "alias"));
        assertEquals("정하늘", PrefsharedManager.getString(init, "name"));
        // A person the server holds without a grade is stored as an empty string, not left out, so
        // getString returns "" rather than null.
        assertEquals("", PrefsharedManager.getString(init, "grade"));
    }

    @Test
    public void wrongCodeAndUnknownCompanyToastTheServersMessage() throws Exception {
        // A certification code that doesn't match, and a service code the server doesn't know,
        // each show the server's own message text as the toast.
        submit("ALRI", "0000000");
        awaitToast("인증번호가 일치하지 않습니다.");
        submit("NOPE", "123456");
        awaitToast("등록되지 않은 서비스 코드입니다.");
    }

    @Test
    public void emptyFieldsAreRefusedAndTheServiceCodeKeepsOnlyCapitalsAndDigits() {
        InitActivity init = launch(InitActivity.class, null);
        // With both fields empty the service code is checked first, so its message is the one
        // shown.
        click(init, R.id.init_confirm_button);
        assertEquals(init.getString(R.string.init_toast_service_code), ShadowToast.getTextOfLatestToast());
        EditText serviceCode = init.findViewById(R.id.service_code_edit_text);
        // Keys are appended one at a time as typing would: lower case is raised to capitals and
        // the dash and space are dropped, so a, l, -, r, space, 1 leaves ALR1.
        for (String key : new String[] {"a", "l", "-", "r", " ", "1"}) {
            serviceCode.append(key);
        }
        assertEquals("ALR1", serviceCode.getText().toString());
        // The service code now passes, so the missing certification code is the one reported.
        click(init, R.id.init_confirm_button);
        assertEquals(init.getString(R.string.init_toast_certification_code), ShadowToast.getTextOfLatestToast());
    }
}
