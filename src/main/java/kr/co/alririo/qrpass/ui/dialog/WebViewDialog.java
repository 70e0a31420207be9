/*
 * Dialog over a translucent, dimmed window that loads a given URL into a WebView under an optional
 * title, with an exit button that dismisses it. The title and URL are read only in onCreate, so
 * they must come through the constructor before the dialog is shown.
 */
package kr.co.alririo.qrpass.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import kr.co.alririo.qrpass.R;
import kr.co.alririo.qrpass.util.DebugLog;

public class WebViewDialog extends Dialog {

    private TextView titleTextView = null;
    private ImageView exitButton = null;
    private WebView webView = null;

    // 설정값
    private String title = null;
    private String url = null;


    // 생성자
    public WebViewDialog(@NonNull Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    // 생성자
    public WebViewDialog(@NonNull Context context, String title, String url ) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.title = title;
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // A value of 0.6 dims the background, on a scale from 0 (none) to 1 (black).
        lpWindow.dimAmount = 0.6f;
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.dialog_webview);

        this.titleTextView = findViewById(R.id.dialog_title_text);
        this.exitButton = findViewById(R.id.dialog_exit_button);
        this.webView = findViewById(R.id.dialog_web_view);

        // A null or empty title keeps the text from the layout.
        if ( !TextUtils.isEmpty( this.title )) {
            this.titleTextView.setText( this.title );
        }

        DebugLog.e("url : " + this.url);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        this.webView.setWebViewClient(new WebViewClient());
        this.webView.loadUrl(this.url);

        this.exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewDialog.this.dismiss();
            }
        });
    }
}
