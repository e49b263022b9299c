/*
 * Fetches the float icon's settings from the SDK server in the background and stores them in the
 * xdsdk_info preferences. getFloatParams starts a FloatParamsTask. Its doInBackground reads the
 * stored token, signs the JSON body with DesTool and posts it through NetTool. Its onPostExecute
 * then runs on the main thread and saves the data object as float_params when errno is 1. The
 * token must already be saved in xdsdk_info, or an empty token is sent.
 */
package com.rallator.sdk.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.rallator.sdk.bean.MyJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

public class InterTool {
	private static InterTool instance;

	/**
	 * synchronized so that first calls made at the same time still create only one instance.
	 */
	public static synchronized InterTool getInstance(Context context) {
		if (instance == null) {
			instance = new InterTool();
		}
		return instance;
	}

	/** Fetches the float icon's settings for the token and keeps them as "float_params". */
	public void getFloatParams(Context context) {
		// The application context is kept, so the running task holds no reference to an Activity.
		new FloatParamsTask(context.getApplicationContext()).execute("");
	}

	private static class FloatParamsTask extends AsyncTask<String, Integer, String> {
		private final Context context;
		private final SharedPreferences sharedPreferences;
		/**
		 * Written on the background thread and read in onPostExecute; AsyncTask orders the two, so
		 * the value written is the one seen.
		 */
		String body;

		FloatParamsTask(Context context) {
			this.context = context;
			sharedPreferences = context.getSharedPreferences("xdsdk_info", Activity.MODE_PRIVATE);
		}

		@Override
		protected void onPostExecute(String result) {
			// body stays null when NetTool failed, and then nothing is stored, so any earlier
			// float_params is kept.
			if (body != null) {
				LogUtils.i(22, "浮标参数back>>>>>>>>>>" + body);
				try {
					JSONObject jobj = new JSONObject(body);
					// Only errno 1 stores anything, and other values are dropped silently; a
					// missing errno or data key throws JSONException and is logged.
					if (jobj.getInt("errno") == 1) {
						// commit writes to disk synchronously before returning.
						sharedPreferences.edit().putString("float_params", jobj.getJSONObject("data").toString()).commit();
					}
				} catch (JSONException e) {
					LogUtils.i(22, "浮标参数: 服务器数据错误！");
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				MyJSONObject js = new MyJSONObject();
				// A missing token is sent as an empty string.
				js.put("token", sharedPreferences.getString("token", ""));
				// The sign covers the same js.toString() text that NetTool posts, so the body and
				// its sign match.
				String sign = DesTool.getSign(context, js.toString(), sharedPreferences);
				body = NetTool.postURL("https://api.sdk.example/v3/float/params?sign=" + sign, js);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return body;
		}
	}
}
