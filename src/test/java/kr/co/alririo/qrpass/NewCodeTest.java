/*
 * Tests asking for a new certification code from InitActivity. InitActivity starts RequestDialog
 * for a result. Because the activities run alone, each test launches the dialog with the intent
 * InitActivity sent, and hands the dialog's result back through the shadow once it finishes. A
 * known name and phone get RESULT_OK and a new code on the server. An unknown person gets a toast,
 * the dialog stays open, and closing it cancels.
 */
package kr.co.alririo.qrpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;

import kr.co.alririo.qrpass.ui.InitActivity;
import kr.co.alririo.qrpass.ui.MainActivity;
import kr.co.alririo.qrpass.ui.dialog.RequestDialog;

/** Ask for a new certification code. */
public class NewCodeTest extends AppTest {

    /** The RequestDialog that InitActivity asks for. */
    private RequestDialog requestDialog(InitActivity init) throws Exception {
        // awaitStarted yields the intent InitActivity started, so the dialog is built from the
        // same extras.
        return launch(RequestDialog.class, awaitStarted(init, RequestDialog.class));
    }

    /** Waits for the dialog to close and hands its result back to InitActivity, as Android would. */
    private int resultOf(RequestDialog dialog, InitActivity init) throws Exception {
        idleUntil(dialog::isFinishing);
        shadowOf(init).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        // Returns the code after InitActivity has handled it, so the caller can check both the
        // code and the screen.
        return shadowOf(dialog).getResultCode();
    }

    @Test
    public void reRequestSendsNameAndPhoneThenTheNewCodeRegisters() throws Exception {
        String oldCode = server.codeFor("ALRI", "01012345678");
        InitActivity init = launch(InitActivity.class, null);
        type(init, R.id.service_code_edit_text, "ALRI");
        // A wrong code is typed first, so the test can check that the field is cleared afterwards.
        type(init, R.id.certification_code_edit_text, "999999");
        click(init, R.id.re_request_text);
        RequestDialog dialog = requestDialog(init);
        type(dialog, R.id.dialog_name, "홍길동");
        type(dialog, R.id.dialog_phone, "01012345678");
        click(dialog, R.id.send_btn);
        assertEquals(Activity.RESULT_OK, resultOf(dialog, init));
        // The result clears the code field, leaving it empty for the new code.
        assertEquals("", ((EditText) init.findViewById(R.id.certification_code_edit_text)).getText().toString());
        String newCode = server.codeFor("ALRI", "01012345678");
        // The server issued a different code for the same person.
        assertNotEquals(oldCode, newCode);

        type(init, R.id.certification_code_edit_text, newCode);
        click(init, R.id.init_confirm_button);
        // The new code registers, so InitActivity moves on to MainActivity.
        awaitStarted(init, MainActivity.class);
    }

    @Test
    public void expiredCodeOpensTheDialogWhichKeepsOpenForAnUnknownPersonAndCancelsOnClose() throws Exception {
        // The test name calls this code expired; submitting it opens the dialog without a tap on
        // the re-request text.
        InitActivity init = submit("ALRI", "135790");
        RequestDialog dialog = requestDialog(init);
        type(dialog, R.id.dialog_name, "이철수");
        type(dialog, R.id.dialog_phone, "01099999999");
        click(dialog, R.id.send_btn);
        awaitToast("등록된 사용자 정보가 없습니다. 이름과 전화번호를 확인해 주세요.");
        // The dialog stays open so the person can correct the name and phone.
        assertFalse(dialog.isFinishing());
        click(dialog, R.id.request_dialog_exit);
        assertEquals(Activity.RESULT_CANCELED, resultOf(dialog, init));
        assertEquals("", ((EditText) init.findViewById(R.id.certification_code_edit_text)).getText().toString());
        // A cancelled request leaves the stored code for this phone unchanged.
        assertEquals("135790", server.codeFor("ALRI", "01034567890"));
    }
}
