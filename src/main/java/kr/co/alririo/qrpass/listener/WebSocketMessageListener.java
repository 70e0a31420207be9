/*
 * Callback pair taking an OkHttp Response on open and text message strings.
 */
package kr.co.alririo.qrpass.listener;

import okhttp3.Response;

public interface WebSocketMessageListener {
    void onOpen(Response response);
    void onMessage(String text);
}
