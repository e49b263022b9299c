/*
 * Builds the sign for SDK requests; InterTool passes in the JSON body and puts the result in the
 * URL as the sign parameter.
 */
package com.rallator.sdk.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.math.BigInteger;
import java.security.MessageDigest;

public class DesTool {
	/** The request's sign: lowercase hex MD5 of the body and the app's key (meta-data XD_APPKEY). */
	public static String getSign(Context context, String json, SharedPreferences sharedPreferences) {
		try {
			String key = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("XD_APPKEY");
			// The key is appended after the body, so the body {"token":"t"} with key K hashes the
			// text {"token":"t"}K.
			byte[] digest = MessageDigest.getInstance("MD5").digest((json + key).getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			LogUtils.i(20, "getSign: " + e);
			// A failure such as the app having no meta-data bundle is logged with tag 20 and gives
			// an empty sign rather than an exception.
			return "";
		}
	}
}
