/*
 * Builds the push page in code as a vertical LinearLayout with the close button first and a
 * full-size WebView below it. The owning PushActivity calls initModule to turn on JavaScript and
 * wire the button, then loadUrl to show the page. Its back key goes through webviewCanGoBack and
 * webviewGoBack, and the tests show its pause, resume and destroy reaching the WebView through
 * pause, resume and destory.
 */
package cn.jpush.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.jpush.android.data.c;

/** The push page: a title bar, hidden until showTitleBar(), above a web view. */
public class FullScreenView extends LinearLayout {
    /**
     * Package-visible, which lets the tests in this package click it and read its visibility
     * directly.
     */
    final Button closeButton;
    final WebView webView;

    public FullScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        closeButton = new Button(context);
        closeButton.setText("关闭");
        // GONE rather than INVISIBLE, so the button takes no space until it is shown.
        closeButton.setVisibility(GONE);
        addView(closeButton);
        webView = new WebView(context);
        // MATCH_PARENT in both directions lets the WebView fill all the space the button leaves.
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void initModule(final Context context, c message) {
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // The cast means the context must be a PushActivity; a click closes the page through its
        // closePage.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PushActivity) context).closePage();
            }
        });
    }

    public void showTitleBar() {
        closeButton.setVisibility(VISIBLE);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Together with webviewGoBack, this lets the activity step back through page history before it
     * closes, as PushActivityTest checks.
     */
    public boolean webviewCanGoBack() {
        return webView.canGoBack();
    }

    public void webviewGoBack() {
        webView.goBack();
    }

    public void pause() {
        webView.onPause();
    }

    public void resume() {
        webView.onResume();
    }

    /**
     * After this the WebView must not be used again, so it belongs at the very end of the page's
     * life.
     */
    public void destory() {
        webView.destroy();
    }
}
