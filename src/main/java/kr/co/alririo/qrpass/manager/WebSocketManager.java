/*
 * Wraps one okhttp websocket whose URL is fixed at build time. connect() opens a socket, and
 * okhttp's callbacks update a shared state field on okhttp's threads. The open event and text
 * messages are reposted to the main looper for the registered listeners. Listeners are read when
 * each posted runnable runs, so they may be set before or after connect(). send() succeeds only in
 * the OPEN state, close() starts a normal close handshake, and terminate() cancels the socket and
 * drops every listener.
 */
package kr.co.alririo.qrpass.manager;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import kr.co.alririo.qrpass.listener.WebSocketMessageListener;
import kr.co.alririo.qrpass.util.DebugLog;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * A websocket on okhttp. The "open" event and every text message are delivered on the main looper,
 * because the screens touch their views in them and register "open" right after connect().
 */
public class WebSocketManager {

    /**
     * Set by the callbacks: CONNECTING on connect(), OPEN on open, CLOSING on a close from either
     * side, and CLOSED after a close, a failure or terminate().
     */
    public enum State {
        CONNECTING,
        OPEN,
        CLOSING,
        CLOSED
    }

    public interface OnEventListener {
        void onMessage(String event);
    }

    public interface OnMessageListener {
        void onMessage(String data);
    }

    public static class Builder {
        private String url;

        public static Builder with(String url) {
            Builder builder = new Builder();
            builder.url = url;
            return builder;
        }

        public WebSocketManager build() {
            return new WebSocketManager(url);
        }
    }

    /**
     * Static, so every manager shares one client with its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, OnEventListener> eventListeners = new HashMap<>();
    private final String url;
    private OnMessageListener messageListener = null;
    private WebSocket webSocket = null;
    /**
     * Volatile because okhttp writes it on its own threads while the app reads it through
     * getState() and send().
     */
    private volatile State state = State.CLOSED;

    /**
     * Receives okhttp's callbacks and hands them to the main looper.
     */
    private final WebSocketMessageListener listener = new WebSocketMessageListener() {
        @Override
        public void onOpen(Response response) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Looked up when the runnable runs, not when it was posted, so an event queued
                    // before terminate() finds no listener and is dropped.
                    OnEventListener eventListener = eventListeners.get("open");
                    if (eventListener != null) {
                        eventListener.onMessage("open");
                    }
                }
            });
        }

        @Override
        public void onMessage(final String text) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The same run-time lookup as for "open": a message queued before terminate()
                    // is dropped.
                    if (messageListener != null) {
                        messageListener.onMessage(text);
                    }
                }
            });
        }
    };

    private WebSocketManager(String url) {
        this.url = url;
    }

    /**
     * Opens a new connection; also after a close.
     */
    public void connect() {
        DebugLog.e("connect : " + url);
        // Set before the socket exists, so a send() right after connect() returns false until
        // onOpen.
        state = State.CONNECTING;
        webSocket = client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                // OPEN is set before the open event is posted, so the "open" listener can send at
                // once.
                state = State.OPEN;
                listener.onOpen(response);
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                listener.onMessage(text);
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                state = State.CLOSING;
                // Answers the server's close frame with the same code, which completes the
                // handshake so that onClosed follows.
                socket.close(code, reason);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                state = State.CLOSED;
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                DebugLog.e("onFailure : " + t);
                state = State.CLOSED;
            }
        });
    }

    public void onEvent(String event, OnEventListener eventListener) {
        // One listener per event name; registering the same name again replaces the earlier
        // listener.
        eventListeners.put(event, eventListener);
    }

    public void setMessageListener(OnMessageListener messageListener) {
        this.messageListener = messageListener;
    }

    public State getState() {
        return state;
    }

    public boolean send(String text) {
        // False before connect() and whenever the state is not OPEN; otherwise okhttp's own
        // answer, which is false when the socket is closing or its outgoing queue is full.
        return webSocket != null && state == State.OPEN && webSocket.send(text);
    }

    public void close() {
        if (webSocket != null) {
            state = State.CLOSING;
            // 1000 is the websocket code for a normal closure. The state stays CLOSING until
            // okhttp reports onClosed.
            webSocket.close(1000, null);
        }
    }

    /**
     * Closes the connection and drops every listener, so nothing more is delivered.
     */
    public void terminate() {
        eventListeners.clear();
        messageListener = null;
        if (webSocket != null) {
            // cancel() drops the connection at once, without a close handshake.
            webSocket.cancel();
            webSocket = null;
        }
        state = State.CLOSED;
    }
}
