/*
 * Writes info lines under the tag XDSdk with the numeric tag as a prefix, so i(20, "x") logs "20:
 * x".
 */
package com.rallator.sdk.tools;

import android.util.Log;

public class LogUtils {
	public static void i(int tag, String msg) {
		Log.i("XDSdk", tag + ": " + msg);
	}
}
