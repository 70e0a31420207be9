/*
 * Activity styled as a dialog that asks for a name and phone number and requests that an
 * authentication code be sent again. Pressing send or the enter key shows a loader and calls
 * request_Provisioning. When that completes, the RE_AUTHCODE request goes out with the name, phone
 * and CUST_ID combined. The caller gets RESULT_OK through setResult when the server reports
 * success and RESULT_CANCELED when the exit button is used. Any other response only shows a toast
 * and keeps the screen open.
 */
package kr.co.alririo.qrpass.ui.dialog;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import kr.co.alririo.qrpass.R;
import kr.co.alririo.qrpass.listener.CompleteListener;
import kr.co.alririo.qrpass.listener.RequestListener;
import kr.co.alririo.qrpass.server.ParameterConstants;
import kr.co.alririo.qrpass.ui.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestDialog extends BaseActivity {

    EditText inputName;
    EditText inputPhone;
    ImageView exitBtn;
    TextView sendBtn;
    Intent returnIntent;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        setContentView(R.layout.dialog_request);


        // A missing or empty hour value falls back to "24", so the validity notice always shows a
        // number.
        String regExpHour = ParameterConstants.regExpHour;
        if ( TextUtils.isEmpty( regExpHour ) ) {
            regExpHour = "24";
        }

        TextView regExpText = findViewById(R.id.request_dialog_reg_exp_text);
        regExpText.setText( "인증번호는 문자 수신 후 " + regExpHour + "시간 동안 유효합니다." );

        sendBtn = findViewById(R.id.send_btn);
        exitBtn = findViewById(R.id.request_dialog_exit);

        // 닫기 버튼의 터치 영역을 넓힌다
        final View parent = (View) exitBtn.getParent();
        // Posted so it runs after layout, because before that getHitRect gives an empty rectangle.
        // The rectangle grows 100 pixels on each side: a 48x48 button at (0,0) becomes a 248x248
        // touch area starting at (-100,-100).
        parent.post(new Runnable() {
            @Override
            public void run() {
                final Rect hitRect = new Rect();
                exitBtn.getHitRect(hitRect);
                hitRect.top -= 100;
                hitRect.left -= 100;
                hitRect.bottom += 100;
                hitRect.right += 100;
                parent.setTouchDelegate(new TouchDelegate(hitRect, exitBtn));
            }
        });


        inputName = findViewById(R.id.dialog_name);

        inputPhone = findViewById(R.id.dialog_phone);
        // Clears any transformation method set on the field, such as password masking, so the
        // digits show as typed.
        inputPhone.setTransformationMethod(null);
        inputPhone.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only ACTION_DOWN triggers sending, so one enter press sends once. Returning
                // false leaves the key event unconsumed, so the field's default handling still
                // runs.
                if (keyEvent.getAction()==KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            sendButtonAction();
                            break;
                    }
                }

                return false;
            }
        });

        // One empty intent serves both results and carries no extras.
        returnIntent = new Intent();

        // Passing this works because BaseActivity acts as the click listener; both buttons are
        // told apart by id in onClick.
        sendBtn.setOnClickListener(this);
        exitBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.request_dialog_exit:
                setResult(RESULT_CANCELED, returnIntent);
                finish();
                break;
            case R.id.send_btn:
                sendButtonAction();
                break;

        }
    }

    private void sendButtonAction() {
        // The loader is shown here and again in onComplete, and is hidden only when the
        // RE_AUTHCODE response arrives.
        showLoading();
        request_ReAuthCode();
    }

    private void request_ReAuthCode() {

        request_Provisioning( new CompleteListener() {
            @Override
            public void onComplete() {
                showLoading();
                String authCode = null;
                try {
                    // Only the name is URL-encoded. For name "Ann Lee" and phone "01012345678",
                    // the value is "Ann+Lee|01012345678|" followed by CUST_ID, and it is sent
                    // after the AUTHCODE_SMSAUTH2 prefix.
                    authCode = URLEncoder.encode(inputName.getText().toString(), "UTF-8") + "|" +
                                    inputPhone.getText().toString() + "|" +
                                    ParameterConstants.CUST_ID;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                HashMap<String, String> parameterList = new HashMap<>();
                parameterList.put("authCode", ParameterConstants.AUTHCODE_SMSAUTH2 + authCode );

                new HttpRequest(ParameterConstants.API.RE_AUTHCODE, parameterList, new RequestListener() {
                    @Override
                    public void onResponse(ParameterConstants.API api, String response) {
                        try {
                            // Hidden first so the loader goes away even if the JSON below fails to
                            // parse.
                            hideLoading();
                            JSONObject root = new JSONObject(response);
                            String resultCode = root.
                                    getJSONObject("header").getString("resultCode");
                            String resultMessage = root.
                                    getJSONObject("header").getString("resultMessage");

                            // A header resultCode other than RESULTCODE_SUCCESS shows the server
                            // message and leaves the dialog open for another try.
                            if (!resultCode.equals(ParameterConstants.RESULTCODE_SUCCESS)) {
                                Toast.makeText(RequestDialog.this, resultMessage, Toast.LENGTH_LONG).show();
                            }
                            else {
                                // Only the first element of the body array is read. Its result
                                // must equal RESULTCODE_SUCCESS_A3 for the dialog to close with
                                // RESULT_OK; the toast in both branches shows the header message.
                                String body = root.getJSONArray("body").getJSONObject(0).toString();
                                JSONObject rootBody = new JSONObject(body);
                                String result = rootBody.getString("result");

                                if (result.equals(ParameterConstants.RESULTCODE_SUCCESS_A3)) {
                                    Toast.makeText(RequestDialog.this, resultMessage, Toast.LENGTH_LONG).show();
                                    setResult(RESULT_OK, returnIntent);
                                    finish();
                                }
                                else {
                                    Toast.makeText(RequestDialog.this, resultMessage, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).execute();
            }
        });
    }
}
