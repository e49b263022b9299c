/*
 * Passes the tag and the text straight to Android's Log, at debug level for d and error level for
 * e.
 */
package cn.jpush.android.util;

import android.util.Log;

public class Logger {

    public static void b() {
    }

    public static void c() {
    }

    public static void d() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
