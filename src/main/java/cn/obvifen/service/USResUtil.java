/*
 * Looks up a drawable's id by name in the app's own package; getIdentifier returns 0 when no such
 * drawable exists.
 */
package cn.obvifen.service;

import android.content.Context;

public class USResUtil {
	public static int getDrawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
