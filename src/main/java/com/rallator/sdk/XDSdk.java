/*
 * Keeps the listeners and flags in static fields so any screen can reach them without holding a
 * reference. PayActivity clears isPayLock and calls payListener when it is closed.
 */
package com.rallator.sdk;

/** The SDK's state, shared by its screens; the game sets the listeners. */
public class XDSdk {
	public static UserListener userListener;
	/**
	 * Must be set before a PayActivity is closed with back, because its back handler calls this
	 * directly.
	 */
	public static PayListener payListener;
	public static boolean isLogin = false;
	public static boolean isPayLock = false;

	public interface UserListener {
		void onLoginSuccess(String uid, String tstamp, String sign);

		void onLoginFailed(String msg);
	}

	public interface PayListener {
		void callback(int code, String msg);
	}
}
