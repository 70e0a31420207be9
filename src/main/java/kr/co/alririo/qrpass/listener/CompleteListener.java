/*
 * Callback interface whose single no-argument method signals that some work has finished.
 */
package kr.co.alririo.qrpass.listener;

public interface CompleteListener {
    void onComplete();
}
