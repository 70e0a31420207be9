package kr.co.alririo.qrpass.util;

import android.util.Log;

/**
 * <pre>
 * 디버깅 로그출력을 위한 클래스
 * </pre>
 */
public class DebugLog {

  private static final String TAG = "QR Pass";

  /**
   * While this stays true, every method returns without logging or building a message.
   */
  private static final boolean isDisable = true;


  /**
   * <pre>
   * DebugLog.e
   * error 메시지
   * </pre>
   *
   * @param message 메시지
   */
  public static void e(String message) {
    if (!isDisable) Log.e(TAG, buildLogMsg(message));
  }

  /**
   * <pre>
   * DebugLog.w
   * worning 메시지
   * </pre>
   *
   * @param message 메시지
   */
  public static void w(String message) {
    if (!isDisable) Log.w(TAG, buildLogMsg(message));
  }

  /**
   * <pre>
   * DebugLog.i
   * info 메시지
   * </pre>
   *
   * @param message 메시지
   */
  public static void i(String message) {
    if (!isDisable) Log.i(TAG, buildLogMsg(message));
  }

  /**
   * <pre>
   * DebugLog.d
   * debug 메시지
   * </pre>
   *
   * @param message 메시지
   */
  public static void d(String message) {
    if (!isDisable) Log.d(TAG, buildLogMsg(message));
  }

  /**
   * <pre>
   * DebugLog.v
   * verbose 메시지
   * </pre>
   *
   * @param message 메시지
   */
  public static void v(String message) {
    if (!isDisable) Log.v(TAG, buildLogMsg(message));
  }

  /**
   * <pre>
   * DebugLog.buildLogMsg
   * 메시지 만들기
   * </pre>
   *
   * @param message 메시지
   * @return 호출 위치가 붙은 메시지
   */
  private static String buildLogMsg(String message) {
    // Index 4 counts on buildLogMsg being called directly from e, w, i, d or v, so it reaches the
    // code that called those. Adding or removing a call layer in between changes which method gets
    // named.
    StackTraceElement ste = Thread.currentThread().getStackTrace()[4];

    if (ste == null) {
      return null;
    }

    return "[" + ste.getFileName().replace(".java", "") + "::" + ste.getMethodName() + "] "
        + message;
  }
}
