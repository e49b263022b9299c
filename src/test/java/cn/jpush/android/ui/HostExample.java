/*
 * Runs the three parts in order under Robolectric, sharing one application, its preferences and
 * one StandInServer. AsyncTasks are made to run inline so that SDK background work finishes before
 * the next step. The support badge comes first: user info is set, a reply is stored, the badge is
 * attached to a help label, and the test polls until the badge's callback runs, then shuts the
 * badge down. Next the SDK login listeners and a token are set and the certification screen is
 * walked through. Last, a push page is opened from a message extra. The server is stopped in
 * finally.
 */
package cn.jpush.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.data.m;
import cn.obvifen.service.USAbstract;
import cn.obvifen.service.USHttpReq;
import cn.obvifen.service.USMessage;
import cn.obvifen.service.USUserInfo;
import com.rallator.sdk.XDSdk;
import com.rallator.sdk.activity.CertificateActivity;
import com.rallator.sdk.bean.XdUser;
import com.rallator.sdk.tools.Helper;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

/** Does the host's part for the three parts and prints what each shows: mvn -B test -Dtest=HostExample */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the SDK's HTTPS runs on the JDK's TLS, as the stand-in does
public class HostExample {
    /**
     * Counts support callbacks; the polling loop waits for this to leave 0.
     */
    private int badgeUpdates;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Takes the support key and the SDK key; USServiceTest shows that a request signed with
        // any other key is answered with 403.
        StandInServer server = new StandInServer(StandInServer.SUPPORT_KEY, StandInServer.SDK_KEY, false);
        // Prints the port that start(0) returns.
        System.out.println("stand-in server on 127.0.0.1:" + server.start(0));
        server.useAsProxy();
        // Replaces AsyncTask's executor with the calling thread, so tasks the SDK starts run to
        // completion at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            // A bare Activity plays the game; setup takes it through create, start and resume.
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();
            TextView help = new TextView(game);
            help.setText("客服");
            LinearLayout root = new LinearLayout(game);
            root.addView(help);
            game.setContentView(root);
            // The player's ids are set before the badge is set up, and the reply stored next is
            // for the same uid, player-1.
            USUserInfo.setContext(game).setInfo("pid", "7").setInfo("roleid", "r1").setInfo("uid", "player-1");
            // Posts directly to the server so a reply is already waiting when the badge first
            // asks.
            USHttpReq.doRequest("http://sdk.support.vendor.example/api/check_support.php?ac=reply",
                    Collections.singletonMap("plat_user_name", "player-1"));
            System.out.println("support desk stored a reply for player-1");
            USMessage.setCallFunc(new USAbstract() {
                @Override
                public void qdServiceCallFunc() {
                    badgeUpdates++;
                }
            });
            // Called with 4 and 2, which USServiceTest shows place the badge 4 from the top and
            // right edges.
            USMessage.setServiceParams(game, help, 4, 2);
            // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time
            // so posted results run, and stops at the first callback.
            for (int i = 0; i < 500 && badgeUpdates == 0; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // setServiceParams moves the label into a new parent and adds the badge as its second
            // child, which USServiceTest also relies on.
            TextView dot = (TextView) ((ViewGroup) help.getParent()).getChildAt(1);
            System.out.println("support badge: '" + dot.getText() + "', " + (dot.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            // Stops the badge's repeated checks so they do not run on during the next parts.
            USMessage.onDestroy();

            // Both listeners only print, so the output shows which one the certification flow
            // calls, if it calls either.
            XDSdk.userListener = new XDSdk.UserListener() {
                @Override
                public void onLoginSuccess(String uid, String tstamp, String sign) {
                    System.out.println("game got onLoginSuccess(" + uid + ", " + tstamp + ", " + sign + ")");
                }

                @Override
                public void onLoginFailed(String msg) {
                    System.out.println("game got onLoginFailed(" + msg + ")");
                }
            };
            XDSdk.payListener = (code, msg) -> System.out.println("game got payment callback " + code);
            // The token goes into xdsdk_info, the same preferences InterTool reads it from.
            app.getSharedPreferences("xdsdk_info", Activity.MODE_PRIVATE).edit().putString("token", "tok-1").commit();
            // Opens the certification screen with its source, type, message and user passed as
            // extras.
            Intent login = new Intent(app, CertificateActivity.class).putExtra("cer_from", 23).putExtra("cer_type", 27)
                    .putExtra("cer_msg", "请先完成实名认证").putExtra("user", new XdUser("u1", "1700000000", "s1"));
            Activity cer = Robolectric.buildActivity(CertificateActivity.class, login).setup().get();
            // The screen shows a note dialog when it starts; getLatestDialog picks it up so its
            // text can be printed and its OK clicked.
            Dialog note = ShadowDialog.getLatestDialog();
            System.out.println("certification note: " + ((TextView) note.findViewById(Helper.getResId(cer, "xdsy_cer_note_mes"))).getText());
            note.findViewById(Helper.getResId(cer, "xdsy_cer_note_ok")).performClick();
            ((TextView) cer.findViewById(Helper.getResId(cer, "xdsy_cer_name"))).setText("张三");
            ((TextView) cer.findViewById(Helper.getResId(cer, "xdsy_cer_num"))).setText("11010519491231002X");
            System.out.println("typed 张三 / 11010519491231002X, confirming");
            cer.findViewById(Helper.getResId(cer, "xdsy_cer_confirm")).performClick();
            // Idling after the click runs whatever the confirm click posted to the main thread, so
            // its outcome is printed before the push part starts.
            shadowOf(Looper.getMainLooper()).idle();

            // c holds the id that PushActivityTest finds in the PushReport log, and a holds the
            // page URL; p_2 is set true, as in PushActivityTest.
            m page = new m();
            page.c = "msg-1";
            page.a = "https://news.example/event.html";
            page.p_2 = true;
            // strings[11] is the extra key the tests use to pass the message to PushActivity.
            PushActivity push = Robolectric.buildActivity(PushActivity.class,
                    new Intent(app, PushActivity.class).putExtra(PushActivity.strings[11], page)).setup().get();
            // Lets 500 ms of delayed main-thread work run, which in these tests is enough for the
            // page to load.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            System.out.println("push page loaded " + shadowOf(push.fullScreen.webView).getLastLoadedUrl());
        } finally {
            // Stopped in finally, so a failed step does not leave the server running.
            server.stop();
        }
    }
}
