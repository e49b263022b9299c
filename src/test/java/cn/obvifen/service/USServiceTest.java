/*
 * Tests the support badge against a StandInServer: USUserInfo's parameters, the badge's count and
 * placement, when it asks again, and how a refused sign is handled. setUp starts the server, puts
 * the target view into a layout, fills in the player's ids and counts callbacks; tearDown stops
 * the badge before stopping the server. Replies are stored by posting straight to the server.
 * await polls the main looper until the expected number of callbacks has arrived, then waits a
 * little longer so an extra callback is also caught.
 */
package cn.obvifen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class USServiceTest {
	/**
	 * Given the same support key that USUserInfo reads from the manifest, so requests signed by
	 * the app are accepted.
	 */
	private final StandInServer server = new StandInServer(StandInServer.SUPPORT_KEY, StandInServer.SDK_KEY, false);
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final View target = new View(activity);
	/**
	 * Counts qdServiceCallFunc runs; await compares against this number.
	 */
	private int calls;

	@Before
	public void setUp() throws Exception {
		server.start(0);
		server.useAsProxy();
		LinearLayout root = new LinearLayout(activity);
		root.addView(target);
		activity.setContentView(root);
		// These ids identify player-1, the user that reply stores answers for.
		USUserInfo.setContext(activity).setInfo("pid", "7").setInfo("uid", "player-1").setInfo("roleid", "r1");
		USMessage.setCallFunc(new USAbstract() {
			@Override
			public void qdServiceCallFunc() {
				calls++;
			}
		});
	}

	@After
	public void tearDown() {
		// onDestroy runs before stop, so no scheduled check reaches a server that has stopped.
		USMessage.onDestroy();
		server.stop();
	}

	private void reply(String user) throws Exception {
		USHttpReq.doRequest("http://sdk.support.vendor.example/api/check_support.php?ac=reply",
				Collections.singletonMap("plat_user_name", user));
	}

	private void await(int expectedCalls) throws Exception {
		// Up to 500 rounds of 10 ms, about five seconds, idling the main looper so callbacks
		// posted from background threads run.
		for (int i = 0; i < 500 && calls < expectedCalls; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The extra 100 ms and idle let a surplus callback arrive, so await fails on too many
		// calls as well as too few.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(expectedCalls, calls);
	}

	private USMessage dot() {
		// The target has been moved into a FrameLayout with the badge as its second child.
		return (USMessage) ((FrameLayout) target.getParent()).getChildAt(1);
	}

	private void nextRound() {
		// Moves the main looper's clock on by ten minutes, far enough for the next round of checks
		// to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600000));
	}

	@Test
	public void userInfoComesFromTheManifestAndTheDevice() {
		// The device id set here must come back as imei.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
		USUserInfo.setContext(activity).setInfo("uid", "player-9");
		assertEquals("1001", USUserInfo.m_params.get("gameid"));
		assertEquals(StandInServer.SUPPORT_KEY, USUserInfo.m_params.get("key"));
		assertEquals("Game Host", USUserInfo.m_params.get("gamename"));
		assertEquals(Build.MODEL, USUserInfo.m_params.get("device"));
		assertEquals("860000000000001", USUserInfo.m_params.get("imei"));
		assertEquals("02:00:00:00:00:00", USUserInfo.m_params.get("mac"));
		assertEquals("player-9", USUserInfo.m_params.get("uid"));
	}

	@Test
	public void userInfoFallsBackWithoutMetaDataOrPhonePermission() {
		// With no meta-data and no phone permission, gameid falls back to 1, key to empty and imei
		// to default, while gamename is still Game Host.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
		shadowOf(activity.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		USUserInfo.setContext(activity);
		assertEquals("1", USUserInfo.m_params.get("gameid"));
		assertEquals("", USUserInfo.m_params.get("key"));
		assertEquals("Game Host", USUserInfo.m_params.get("gamename"));
		assertEquals("default", USUserInfo.m_params.get("imei"));
	}

	@Test
	public void aStoredReplyShowsTheDotOnTheTarget() throws Exception {
		reply("player-1");
		// One stored reply gives status 1 and a visible dot reading 1, with margins of 4 at the
		// top and right and 0 at the left.
		USMessage.setServiceParams(activity, target, 4, 2);
		await(1);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) dot().getLayoutParams();
		assertEquals(View.VISIBLE, dot().getVisibility());
		assertEquals("1", dot().getText().toString());
		assertEquals(1, USMessage.getStatus());
		assertEquals(4, lp.topMargin);
		assertEquals(4, lp.rightMargin);
		assertEquals(0, lp.leftMargin);
	}

	@Test
	public void noReplyHidesTheDot() throws Exception {
		// The two-argument form is used here; with no reply the status is 0 and the dot is GONE.
		USMessage.setServiceParams(activity, target);
		await(1);
		assertEquals(0, USMessage.getStatus());
		assertEquals(View.GONE, dot().getVisibility());
	}

	@Test
	public void asksAgainOnceUnlessTheSupportPageIsOnScreenUntilDestroyed() throws Exception {
		// Each call asks once, giving two callbacks, yet each later round adds only one, so
		// repeated setup leaves a single repeating check.
		USMessage.setServiceParams(activity, target);
		USMessage.setServiceParams(activity, target);
		await(2);
		reply("player-1");
		reply("player-1");
		nextRound();
		await(3);
		// Two stored replies show as 2.
		assertEquals("2", dot().getText().toString());

		// While a USWebView is attached, two rounds pass with no callback; once it is removed, the
		// next round asks again.
		USWebView page = new USWebView(activity, null);
		activity.addContentView(page, new FrameLayout.LayoutParams(10, 10));
		nextRound();
		nextRound();
		((FrameLayout) page.getParent()).removeView(page);
		await(3);
		nextRound();
		await(4);

		// After onDestroy, further rounds bring no more callbacks.
		USMessage.onDestroy();
		nextRound();
		nextRound();
		await(4);
	}

	@Test
	public void countAboveNineIsBlankAndABadSignIsRefused() throws Exception {
		// Ten stored replies give status 10, which the dot shows as blank text.
		for (int i = 0; i < 10; i++) reply("player-1");
		USMessage.setServiceParams(activity, target);
		await(1);
		assertEquals(10, USMessage.getStatus());
		assertEquals("", dot().getText().toString());

		// A wrong key spoils the sign: the server answers 403, USMessage logs it, and no callback
		// runs, so calls stays at 1.
		USUserInfo.newInfo("key", "wrong-key");
		USMessage.setServiceParams(activity, target);
		// Polls the USMessage log, since a refused request brings no callback to wait on.
		for (int i = 0; i < 500 && ShadowLog.getLogsForTag("USMessage").isEmpty(); i++) Thread.sleep(10);
		assertTrue(ShadowLog.getLogsForTag("USMessage").get(0).msg.contains("403"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, calls);
	}
}
