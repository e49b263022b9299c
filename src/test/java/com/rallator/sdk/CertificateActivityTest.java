/*
 * Drives CertificateActivity under Robolectric through its login and payment paths, with
 * StandInServer answering the SDK's network calls through the JVM proxy settings. Each test first
 * calls serve(), then opens the screen with login() or pay(), then acts through okNote(), click()
 * and certify(). It checks the outcome in four places: the events list filled by the XDSdk
 * listeners, the shared preferences, toasts, and the next started activity. setUp() resets the
 * static XDSdk state that every test shares, and tearDown() stops the server and clears the proxy
 * properties.
 */
package com.rallator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.rallator.sdk.activity.CertificateActivity;
import com.rallator.sdk.activity.InfoActivity;
import com.rallator.sdk.activity.PayActivity;
import com.rallator.sdk.bean.PaymentInfo;
import com.rallator.sdk.bean.XdUser;
import com.rallator.sdk.tools.Helper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the SDK's HTTPS runs on the JDK's TLS, as the stand-in does
public class CertificateActivityTest {
	/**
	 * ADULT_ID certifies and then reaches PayActivity, while MINOR_ID certifies and then gets the
	 * minor refusal note, as the payment test shows.
	 */
	static final String ADULT_ID = "11010519491231002X", MINOR_ID = "110105201506011238";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The tests read "is_cer_user" and "float_params" from this file, so its name must match the
	 * one the SDK writes to.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("xdsdk_info", Activity.MODE_PRIVATE);
	/**
	 * Each listener call is kept as one string, so a test can compare the whole call sequence with
	 * List.of.
	 */
	private final List<String> events = new ArrayList<>();
	private StandInServer server;
	private Activity screen;

	@Before
	public void setUp() {
		// Runs AsyncTask work inline, so a network call started by a click has finished before the
		// next assertion runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		prefs.edit().putString("token", "tok-1").commit();
		// These XDSdk fields are static and survive between tests, so every test starts from the
		// same values; tests check that cancelling clears them.
		XDSdk.isLogin = true;
		XDSdk.isPayLock = true;
		XDSdk.userListener = new XDSdk.UserListener() {
			@Override
			public void onLoginSuccess(String uid, String tstamp, String sign) {
				events.add("success " + uid + " " + tstamp + " " + sign);
			}

			@Override
			public void onLoginFailed(String msg) {
				events.add("failed " + msg);
			}
		};
		XDSdk.payListener = (code, msg) -> events.add("pay " + code);
	}

	@After
	public void tearDown() {
		// After stopServer() the server field is null, but the https proxy properties it set again
		// are still present, so they are cleared here as well.
		if (server != null) server.stop();
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	private void serve(boolean certRequired) throws Exception {
		// certRequired decides whether the payment check demands certification; in that case
		// cancelling the form fails the payment instead of going on to PayActivity.
		server = new StandInServer(StandInServer.SUPPORT_KEY, StandInServer.SDK_KEY, certRequired);
		server.start(0);
		server.useAsProxy();
	}

	/** The proxy setting stays on the stand-in's port, where nothing answers any more. */
	private void stopServer() {
		// stop() puts the proxy properties back to their earlier values, so the port is read first
		// and set again. The SDK's calls then hit a closed port and fail as network errors instead
		// of reaching the real host.
		String port = System.getProperty("https.proxyPort");
		server.stop();
		server = null;
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", port);
	}

	private void start(Intent intent) {
		// setup() takes the activity through create, start and resume, and idling the looper runs
		// posted work such as the opening note dialog.
		screen = Robolectric.buildActivity(CertificateActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void login(int from, int type) {
		// The XdUser fields come back unchanged in the success event, for example "success u1
		// 1700000000 s1".
		start(new Intent(app, CertificateActivity.class).putExtra("cer_from", from).putExtra("cer_type", type)
				.putExtra("cer_msg", "请先实名认证").putExtra("user", new XdUser("u1", "1700000000", "s1")));
	}

	private void pay() {
		// The PaymentInfo is passed on to PayActivity, where its toString gives "60元宝 6.00".
		start(new Intent(app, CertificateActivity.class).putExtra("cer_from", 25)
				.putExtra("payment_info", new PaymentInfo("60元宝", "6.00")));
	}

	private View view(String name) {
		return screen.findViewById(Helper.getResId(screen, name));
	}

	private String okNote() {
		// Needs a dialog to be showing: it reads the message of the most recent dialog, clicks its
		// OK button and returns the text.
		android.app.Dialog note = ShadowDialog.getLatestDialog();
		String text = ((TextView) note.findViewById(Helper.getResId(screen, "xdsy_cer_note_mes"))).getText().toString();
		note.findViewById(Helper.getResId(screen, "xdsy_cer_note_ok")).performClick();
		return text;
	}

	private void click(String name) {
		view(name).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void certify(String name, String id) {
		((TextView) view("xdsy_cer_name")).setText(name);
		((TextView) view("xdsy_cer_num")).setText(id);
		click("xdsy_cer_confirm");
	}

	private String next() {
		// This takes the intent off Robolectric's queue, so each call returns the following
		// started activity.
		return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void loginCertifiesThenTellsTheGame() throws Exception {
		serve(false);
		login(23, 27);
		// The form line stays hidden until the note is dismissed. On the login path it is
		// INVISIBLE, whereas the payment path uses GONE.
		assertEquals(View.INVISIBLE, view("xdsy_cer_line").getVisibility());
		assertEquals("请先实名认证", okNote());
		assertEquals(View.VISIBLE, view("xdsy_cer_line").getVisibility());
		certify("张三", ADULT_ID);
		assertEquals(List.of("success u1 1700000000 s1"), events);
		assertTrue(prefs.getBoolean("is_cer_user", false));
		assertTrue(screen.isFinishing());
		// float_params holds the server's answer fetched after certification, which now reports
		// is_cer_user as true.
		assertTrue(prefs.getString("float_params", "").contains("\"is_cer_user\":true"));
	}

	@Test
	public void loginToBindShowsTheBindScreen() throws Exception {
		serve(false);
		login(24, 28);
		okNote();
		certify("张三", ADULT_ID);
		// peek leaves the intent on the queue, so next() still finds it; the same intent then
		// builds the InfoActivity.
		Intent info = shadowOf(screen).peekNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), next());
		Activity bound = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
		assertEquals("账号绑定成功！", ((TextView) bound.findViewById(Helper.getResId(bound, "xdsy_info_mes"))).getText().toString());
		bound.findViewById(Helper.getResId(bound, "xdsy_info_ok")).performClick();
		assertTrue(bound.isFinishing());
	}

	@Test
	public void confirmRefusalsAndClearButtons() throws Exception {
		serve(false);
		login(23, 27);
		okNote();
		// Only the last character differs from ADULT_ID. The refusal shows as a toast and the form
		// stays open, which allows the next tries.
		certify("张三", "110105194912310021");
		assertEquals("身份证号码有误", ShadowToast.getTextOfLatestToast());
		certify("", ADULT_ID);
		assertEquals("姓名,身份证号码不能为空！", ShadowToast.getTextOfLatestToast());
		// Each clear button is visible only while its field has text; here the name is empty and
		// the number is filled.
		assertEquals(View.INVISIBLE, view("xdsy_cer_name_clear").getVisibility());
		assertEquals(View.VISIBLE, view("xdsy_cer_num_clear").getVisibility());
		click("xdsy_cer_num_clear");
		assertEquals("", ((TextView) view("xdsy_cer_num")).getText().toString());
		assertEquals(View.INVISIBLE, view("xdsy_cer_num_clear").getVisibility());
		// With the server gone, a valid entry gives only the network toast, and it records neither
		// an event nor the certified flag.
		stopServer();
		certify("张三", ADULT_ID);
		assertEquals("网络异常,请稍后再试！", ShadowToast.getTextOfLatestToast());
		assertTrue(events.isEmpty());
		assertFalse(prefs.getBoolean("is_cer_user", false));
	}

	@Test
	public void cancelOrBackAtLogin() throws Exception {
		serve(false);
		login(23, 28);
		click("xdsy_cer_cancel");
		login(24, 28);
		// Calls onKeyDown directly instead of dispatching the key; with these extras, back opens
		// InfoActivity and keeps the user logged in.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(InfoActivity.class.getName(), next());
		assertTrue(XDSdk.isLogin);
		login(24, 27);
		click("xdsy_cer_cancel");
		assertFalse(XDSdk.isLogin);
		// The first event comes from cancelling login(23, 28); login(24, 27) then adds the failure
		// event when it is cancelled.
		assertEquals(List.of("success u1 1700000000 s1", "failed 实名认证失败，无法登录游戏!"), events);
	}

	@Test
	public void paymentNotCertifiedAndNotRequiredGoesOnAfterLimitNote() throws Exception {
		serve(false);
		pay();
		assertEquals(View.GONE, view("xdsy_cer_line").getVisibility());
		assertEquals("请先进行实名认证", okNote());
		assertEquals(View.VISIBLE, view("xdsy_cer_line").getVisibility());
		click("xdsy_cer_cancel");
		assertEquals("未实名认证，充值受限", okNote());
		assertEquals(PayActivity.class.getName(), next());
	}

	@Test
	public void paymentNotCertifiedAndRequiredFailsOnCancel() throws Exception {
		serve(true);
		pay();
		okNote();
		click("xdsy_cer_cancel");
		// Code 15 reaches the game's payListener, and isPayLock is released along with it.
		assertEquals("实名认证失败，无法支付！", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("pay 15"), events);
		assertFalse(XDSdk.isPayLock);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void certifiedAdultPaysAndCertifiedMinorIsStopped() throws Exception {
		serve(true);
		pay();
		okNote();
		certify("张三", ADULT_ID);
		Intent payment = shadowOf(screen).getNextStartedActivity();
		assertEquals(PayActivity.class.getName(), payment.getComponent().getClassName());
		assertEquals("60元宝 6.00", payment.getSerializableExtra("payment_info").toString());

		// A new token has no certification on the server, and clearing the flag makes the SDK show
		// the form again.
		prefs.edit().putString("token", "tok-2").putBoolean("is_cer_user", false).commit();
		pay();
		okNote();
		certify("李四", MINOR_ID);
		assertEquals("未成年人无法充值", okNote());
		assertEquals(List.of("pay 15"), events);

		// The token is now certified as a minor, so the form is skipped and the money refusal
		// shows at once, reporting code 15 again.
		pay();
		assertEquals("未成年人无法充值", okNote());
		assertEquals(List.of("pay 15", "pay 15"), events);
	}

	@Test
	public void failedCallsGoOnToPayment() throws Exception {
		serve(false);
		// With no server answering, both the uncertified and the certified payment go straight on
		// to PayActivity.
		stopServer();
		pay();
		assertEquals(PayActivity.class.getName(), next());
		prefs.edit().putBoolean("is_cer_user", true).commit();
		pay();
		assertEquals(PayActivity.class.getName(), next());
	}
}
