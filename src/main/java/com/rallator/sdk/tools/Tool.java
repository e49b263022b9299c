/*
 * Locks an Activity's orientation according to the sreen value stored in the given preferences.
 */
package com.rallator.sdk.tools;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

public class Tool {
	/** "sreen" 5 is portrait, any other value landscape. */
	public static void setScreenOrientation(Activity activity, SharedPreferences sharedPreferences) {
		// A missing sreen reads as 4, so the default is landscape.
		activity.setRequestedOrientation(sharedPreferences.getInt("sreen", 4) == 5
				? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
}
