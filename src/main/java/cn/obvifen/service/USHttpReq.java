/*
 * Network helpers for the support service: a connectivity check, a form POST and an MD5 hex
 * digest. doRequest blocks the calling thread until the whole reply has been read, and the tests
 * call it directly to store replies on the server.
 */
package cn.obvifen.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Scanner;

public class USHttpReq {
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no network, which counts as not
		// connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** POSTs the params as a form and returns the answer's body. */
	public static String doRequest(String url, Map<String,String> params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String,String> e : params.entrySet()) {
			// An & goes before every pair but the first, in the map's iteration order; for example
			// {a=1, b="x y"} becomes a=1&b=x+y.
			if (form.length() > 0) form.append('&');
			form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// setDoOutput(true) makes HttpURLConnection send a POST with the form as its body.
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		// getInputStream throws an IOException for HTTP error statuses, so a 4xx or 5xx reply
		// reaches the caller as an exception rather than a body.
		Scanner in = new Scanner(conn.getInputStream(), "UTF-8");
		// The \A delimiter matches only at the start of the input, so next() returns the whole
		// body as one token; an empty body makes next() throw NoSuchElementException.
		String body = in.useDelimiter("\\A").next();
		in.close();
		return body;
	}

	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// %032x pads with leading zeros, so the result is always 32 characters, and signum 1
			// keeps the digest read as a positive number.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			// Every Java platform must provide MD5 and UTF-8, so this only turns checked
			// exceptions into an unchecked one.
			throw new IllegalStateException(e);
		}
	}
}
