/*
 * Maps a length in milliseconds to Android's two toast lengths: above 2000 is long, so 2000 gives
 * short and 2001 gives long.
 */
package com.rallator.sdk.tools;

import android.content.Context;
import android.widget.Toast;

public class ToastTool {
	public static void showToast(Context context, String msg, int ms) {
		Toast.makeText(context, msg, ms > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
