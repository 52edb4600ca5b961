/*
 * Sends info and error messages to Android's log under one fixed tag, turning any object into
 * text.
 */
package kmobile.library.utils;

public class Log {
    private static final String TAG = "kmobile";

    public static void i(Object message) {
        android.util.Log.i(TAG, String.valueOf(message));
    }

    public static void e(Throwable e) {
        android.util.Log.e(TAG, String.valueOf(e), e);
    }
}
