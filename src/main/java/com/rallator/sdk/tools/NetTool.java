/*
 * Serves InterTool's background call; postURL blocks the calling thread until the whole reply has
 * been read.
 */
package com.rallator.sdk.tools;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class NetTool {
	/** POSTs the JSON and returns the answer's body, or null on any failure. */
	public static String postURL(String url, JSONObject json) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			// The charset in the header matches the UTF-8 bytes written below.
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(json.toString().getBytes("UTF-8"));
			out.close();
			// getInputStream throws for HTTP error statuses, which lands in the catch and returns
			// null.
			Scanner in = new Scanner(conn.getInputStream(), "UTF-8");
			// \A makes the whole body one token; an empty body makes next() throw, which also ends
			// in null.
			String body = in.useDelimiter("\\A").next();
			in.close();
			return body;
		} catch (Exception e) {
			// The logged URL includes its sign query parameter.
			LogUtils.i(20, "postURL " + url + ": " + e);
			return null;
		}
	}
}
