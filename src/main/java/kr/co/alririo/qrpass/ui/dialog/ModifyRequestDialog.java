/*
 * Modal dialog over a translucent, dimmed window that collects a free-text description under an
 * optional title. Callers pass the send and exit click handlers through the constructor or the
 * setters. onCreate reads them once and attaches them, so setters only take effect if called
 * before the dialog is first shown. The send handler is attached as given, so closing the dialog
 * after sending is up to the caller, who reads the typed text with getDescription.
 */
package kr.co.alririo.qrpass.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import kr.co.alririo.qrpass.R;

public class ModifyRequestDialog extends Dialog {

    private TextView titleTextView = null;
    private ImageView exitButton = null;
    private EditText descriptionEditText = null;
    private Button sendButton = null;

    // 설정값
    private String title = null;

    // 이벤트 리스너
    private View.OnClickListener sendOnClickListener = null;
    private View.OnClickListener exitOnClickListener = null;


    // 생성자
    public ModifyRequestDialog(@NonNull Context context) {
        // With this constructor no handlers are set: send does nothing and exit falls back to
        // dismissing, unless the setters are called before showing.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    // 생성자
    public ModifyRequestDialog(@NonNull Context context, String title, View.OnClickListener sendOnClickListener, View.OnClickListener exitOnClickListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.title = title;
        this.sendOnClickListener = sendOnClickListener;
        this.exitOnClickListener = exitOnClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // A value of 0.6 dims the screen behind the dialog, on a scale from 0 (no dimming) to 1
        // (black).
        lpWindow.dimAmount = 0.6f;
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.dialog_modify_request);

        this.titleTextView = findViewById(R.id.dialog_title_text);
        this.exitButton = findViewById(R.id.dialog_exit_button);

        this.descriptionEditText = findViewById(R.id.dialog_description_edit_text);
        this.sendButton = findViewById(R.id.dialog_send_button);

        // A null or empty title keeps whatever text the layout provides.
        if ( !TextUtils.isEmpty( this.title )) {
            this.titleTextView.setText( this.title );
        }

        if ( this.sendOnClickListener != null ) {
            this.sendButton.setOnClickListener( this.sendOnClickListener );
        }

        if ( this.exitOnClickListener != null ) {
            // A caller-supplied exit handler replaces the default dismiss, so that handler must
            // close the dialog itself if it should close.
            this.exitButton.setOnClickListener( this.exitOnClickListener );

        }
        else {
            this.exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ModifyRequestDialog.this.dismiss();
                }
            });
        }
    }

    public void setSendOnClickListener( View.OnClickListener sendOnClickListener ) {
        this.sendOnClickListener = sendOnClickListener;
    }
    public void setExitOnClickListener( View.OnClickListener exitOnClickListener ) {
        this.exitOnClickListener = exitOnClickListener;
    }

    /**
     * Valid only after onCreate has run; before that, descriptionEditText is still null.
     */
    public String getDescription() {
        return this.descriptionEditText.getText().toString();
    }
}
