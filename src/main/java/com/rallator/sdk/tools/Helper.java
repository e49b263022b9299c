/*
 * Resolves layout and view ids by name in the app's package and shows a progress dialog;
 * getIdentifier returns 0 for an unknown name.
 */
package com.rallator.sdk.tools;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class Helper {
	public static int getLayoutId(Context context, String name) {
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}

	public static int getResId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	public static Dialog loadingDialog(Context context, String msg) {
		// ProgressDialog.show creates the dialog with no title and shows it at once; the caller
		// keeps the returned Dialog in order to dismiss it.
		return ProgressDialog.show(context, null, msg);
	}

	/**
	 * Does the same as loadingDialog, with the two arguments in the opposite order.
	 */
	public static Dialog loadingDialog2(String msg, Context context) {
		return loadingDialog(context, msg);
	}
}
