/*
 * Checks PushActivity under Robolectric: which messages it shows, what it reports or hands on, how
 * back and the close button end it, and whether lifecycle calls reach the WebView. start builds
 * each activity from an intent that carries the self-launched flag under strings[10] and the
 * message under strings[11], then idles the main looper for half a second so delayed work such as
 * loading the page runs. Reports are read back from the PushReport log tag, and hand-ons are read
 * from the broadcasts recorded by the shadow application.
 */
package cn.jpush.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import cn.jpush.android.data.m;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PushActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept from the last start so lifecycleReachesTheWebView can drive pause, resume and destroy
     * on the same activity.
     */
    private ActivityController<PushActivity> controller;

    /**
     * Every message has the id msg-7, which reported looks for, and carries the given URL in a.
     */
    private static m page(String url) {
        m message = new m();
        message.c = "msg-7";
        message.a = url;
        message.p_2 = true;
        return message;
    }

    private PushActivity start(m message, boolean selfLaunched) {
        Intent intent = new Intent(app, PushActivity.class).putExtra(PushActivity.strings[10], selfLaunched);
        // Leaving the message out lets closesWithoutAMessage exercise the path with no message.
        if (message != null) intent.putExtra(PushActivity.strings[11], message);
        // setup runs create, start and resume before the idle below.
        controller = Robolectric.buildActivity(PushActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return controller.get();
    }

    private static ShadowWebView web(PushActivity activity) {
        return shadowOf(activity.fullScreen.webView);
    }

    /**
     * Matches the exact StatusReporter line, so code 1000 must appear as msgId=msg-7 code=1000.
     */
    private static boolean reported(String code) {
        return ShadowLog.getLogsForTag("PushReport").stream().anyMatch(l -> l.msg.equals("msgId=msg-7 code=" + code));
    }

    @Test
    public void showsThePageAndReportsItShown() {
        // With an https URL and o left at 0, the page is loaded, reported with 1000, and stays
        // open.
        PushActivity activity = start(page("https://news.example/a.html"), false);
        assertEquals("https://news.example/a.html", web(activity).getLastLoadedUrl());
        assertTrue(reported("1000"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loadsTheCachedCopyUnlessSelfLaunched() throws Exception {
        // Any existing file works here; L is the cached copy, written as strings[2] followed by
        // the file's path.
        File cached = File.createTempFile("page", ".html");
        m message = page("https://news.example/a.html");
        message.L = PushActivity.strings[2] + cached.getAbsolutePath();
        // When self-launched, the activity loads a rather than L and reports no 1000.
        assertEquals(message.a, web(start(message, true)).getLastLoadedUrl());
        assertFalse(reported("1000"));

        // When not self-launched, the cached copy in L is loaded instead of a.
        assertEquals(message.L, web(start(message, false)).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInThePageThenClosesToTheApp() throws Exception {
        // A launcher activity is registered so that closing has an app screen to return to.
        ComponentName launcher = new ComponentName(app, "com.example.gamehost.GameActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        PushActivity activity = start(page("https://news.example/a.html"), false);

        // While the page has history, back steps back once and the activity stays open.
        web(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no history, back reports 1006, starts the launcher activity and finishes.
        web(activity).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(reported("1006"));
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void titleBarShowsAndItsButtonClosesThePage() {
        PushActivity activity = start(page("https://news.example/a.html"), false);
        // The button starts GONE, becomes VISIBLE through showTitleBar, and a click on it finishes
        // the activity.
        assertEquals(View.GONE, activity.fullScreen.closeButton.getVisibility());
        activity.showTitleBar();
        assertEquals(View.VISIBLE, activity.fullScreen.closeButton.getVisibility());
        activity.fullScreen.closeButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void handsOnMessagesItDoesNotShow() {
        // Two messages are refused: one with o set to 1, and one whose URL UrlHelper rejects.
        m other = page("https://news.example/a.html");
        other.o = 1;
        assertTrue(start(other, false).isFinishing());
        assertTrue(start(page("ftp://news.example/a.html"), false).isFinishing());

        // Each refusal broadcasts once; the second carries the ftp message with code 0 and names
        // only this package as its target.
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
        Intent handed = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals(app.getPackageName(), handed.getPackage());
        assertEquals("ftp://news.example/a.html", ((m) handed.getSerializableExtra("message")).a);
        assertEquals(0, handed.getIntExtra("code", -1));
    }

    @Test
    public void closesWithoutAMessage() {
        // Without a message the activity finishes before building its view, which leaves
        // fullScreen null, and it logs under strings[1].
        PushActivity activity = start(null, false);
        assertTrue(activity.isFinishing());
        assertNull(activity.fullScreen);
        assertFalse(ShadowLog.getLogsForTag(PushActivity.strings[1]).isEmpty());
    }

    @Test
    public void lifecycleReachesTheWebView() {
        PushActivity activity = start(page("https://news.example/a.html"), false);
        // pause, resume, pause, stop and destroy must reach the WebView as onPause, onResume and
        // destroy.
        controller.pause().resume().pause().stop().destroy();
        assertTrue(web(activity).wasOnPauseCalled());
        assertTrue(web(activity).wasOnResumeCalled());
        assertTrue(web(activity).wasDestroyCalled());
    }
}
