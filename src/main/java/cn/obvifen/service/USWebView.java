/*
 * Keeps one static flag that is set when a USWebView is attached to a window and cleared when it
 * is detached, and exposes it through getActiveState.
 */
package cn.obvifen.service;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The support page's web view; while one is on screen the badge asks nothing. */
public class USWebView extends WebView {
	/**
	 * Static, so there is one flag for the whole process; it starts false.
	 */
	private static boolean active = false;

	public USWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static boolean getActiveState() {
		return active;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		active = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		// The flag is cleared before super runs, so it already reads false while the view is
		// detaching.
		active = false;
		super.onDetachedFromWindow();
	}
}
