/*
 * Runs the SDK's login flow as AppActivity.tvsdk_login starts it. Each test builds the login page
 * from the intent the app asked to start, then presses remote keys or scans the QR ticket through
 * the server's scan endpoint. It then settles the real-name page and checks the saved records and
 * the selected login type. TVSDKClient.login blocks a thread until both pages end, so tests wait
 * until no thread is inside it.
 */
package com.tordedex.tv.sdk.certification;

import static game.TestSupport.launch;
import static game.TestSupport.nextStarted;
import static game.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import channel.ChannelSdk;

import com.tordedex.tv.sdk.TVSDKClient;
import com.tordedex.tv.sdk.login.LoginUtils;
import com.tordedex.tv.sdk.utils.NetHander;
import com.tordedex.tv.sdk.utils.Screen;
import com.tordedex.tv.sdk.utils.TVSDKActivity;
import com.tordedex.tv.sdk.utils.Utils;

import game.AppActivity;
import game.NetUtil;
import game.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;

import stubs.StandInServer;

/** The login page and the real-name page, each started as AppActivity.tvsdk_login starts them. */
@RunWith(RobolectricTestRunner.class)
public class LoginAndRealNameTest {
	private static final String ADULT_ID = "11010519491231002X";
	/**
	 * These colours are read back from the drawn page to tell which screen or button is showing.
	 */
	private static final int QR_BACKGROUND = 0xFF0E3B2E;
	private static final int GUEST_BUTTON = 0xFF138D75;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		// Login type 2 shows the guest button; tests needing the other layout set 1.
		ChannelSdk.setLoginType(2);
		// A call that would end the process instead records its status and throws
		// SecurityException.
		TestSupport.trapExits();
	}

	@After
	public void tearDown() {
		TestSupport.releaseExits();
	}

	private static TVSDKActivity openLoginPage() throws Exception {
		AppActivity.tvsdk_login();
		// nextStarted returns the intent the app asked to start. Nothing starts it, so the test
		// builds the activity from it.
		Intent page = nextStarted();
		assertEquals(TVSDKActivity.class.getName(), page.getComponent().getClassName());
		return Robolectric.buildActivity(TVSDKActivity.class, page).setup().get();
	}

	private static void press(Activity page, int keyCode) {
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		// Idling 100 ms lets the login view's 40 ms frame loop run update at least once after the
		// key.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The login page's pixel at x, y of the design grid. */
	private static int pixel(Activity page, int x, int y) {
		View view = ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		// Laying the view out at 1280 x 720 makes TVSDKView's scale exactly 1, so x, y here is the
		// same point on the design grid.
		view.layout(0, 0, Screen.SW, Screen.SH);
		Bitmap shot = Bitmap.createBitmap(Screen.SW, Screen.SH, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return shot.getPixel(x, y);
	}

	private static boolean loginRunning() {
		// Login waits on another thread inside TVSDKClient.login; a thread with that frame on its
		// stack means it hasn't returned.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> Arrays.stream(t.getStackTrace())
				.anyMatch(e -> e.getClassName().equals(TVSDKClient.class.getName()) && e.getMethodName().equals("login")));
	}

	/** Scans the QR screen's ticket as a phone would, once its image shows. */
	private static void scan(Activity page, String openId) throws Exception {
		// A black pixel in the QR area means the ticket was issued and its image drawn, so the
		// scan can use it.
		waitFor("the QR image", () -> pixel(page, 334, 320) == 0xFF000000);
		NetUtil.loadUrl(StandInServer.BASE_URL + "sdk/qr/scan", "ticket=" + StandInServer.lastTicket + "&openId=" + openId);
	}

	private static CertificationActivity realNamePage() throws Exception {
		Intent page = nextStarted();
		assertEquals(CertificationActivity.class.getName(), page.getComponent().getClassName());
		return Robolectric.buildActivity(CertificationActivity.class, page).setup().get();
	}

	/** Ends a login waiting on the real-name page as its Back, then 确定, would. */
	private static void endOnRealNamePage() throws Exception {
		realNamePage();
		CertificationUtils.certificationResult("", "", true);
		waitFor("login to end", () -> !loginRunning());
	}

	@Test
	public void qrLoginSavesTheOpenIdWhichTheNextLaunchReports() throws Exception {
		launch();
		TVSDKActivity page = openLoginPage();
		scan(page, "wx-42");
		endOnRealNamePage();
		assertTrue(page.isFinishing());
		assertEquals("wx-42", Utils.recordIsOk(page));
		assertEquals(1, LoginUtils.selectLoginType);

		launch();
		// init now prefers the saved id, so the string it reports starts with it.
		assertTrue(AppActivity.tvsdk_init_get().startsWith("wx-42@209@"));
	}

	@Test
	public void theGuestButtonShowsForLoginTypeTwoAndKeepsThePreviousId() throws Exception {
		launch();
		TVSDKActivity page = openLoginPage();
		// With login type 2, the guest button's colour shows at 500, 630; with type 1, the QR
		// background shows there.
		assertEquals(GUEST_BUTTON, pixel(page, 500, 630));
		// Down then OK picks guest, which saves no open id, so the record stays empty.
		press(page, KeyEvent.KEYCODE_DPAD_DOWN);
		press(page, KeyEvent.KEYCODE_DPAD_CENTER);
		endOnRealNamePage();
		assertTrue(page.isFinishing());
		assertEquals("", Utils.recordIsOk(page));
		assertEquals(0, LoginUtils.selectLoginType);

		ChannelSdk.setLoginType(1);
		launch();
		TVSDKActivity noGuest = openLoginPage();
		assertEquals(QR_BACKGROUND, pixel(noGuest, 500, 630));
		press(noGuest, KeyEvent.KEYCODE_DPAD_DOWN);
		press(noGuest, KeyEvent.KEYCODE_DPAD_CENTER);
		scan(noGuest, "wx-43");
		endOnRealNamePage();
		assertEquals("wx-43", Utils.recordIsOk(noGuest));
	}

	@Test
	public void backOnTheQrScreenEndsTheGame() throws Exception {
		launch();
		TVSDKActivity page = openLoginPage();
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The trapped exit throws while the looper runs the Back and leaves status 0.
		assertThrows(SecurityException.class, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)));
		assertEquals(Integer.valueOf(0), TestSupport.exitStatus);
		// The process would be gone; let the waiting login go.
		LoginUtils.loginResult(true, "", true);
		endOnRealNamePage();
	}

	@Test
	public void autoLoginUsesTheSavedIdAfterThreeSecondsUnlessOkSwitchesToQr() throws Exception {
		AppActivity app = launch();
		Utils.saveRecord(app, "wx-7");
		// Timing from before the page opens checks that the automatic login waits at least three
		// seconds.
		long opened = System.currentTimeMillis();
		TVSDKActivity page = openLoginPage();
		assertEquals(0xFF0B1D3A, pixel(page, 100, 100));
		endOnRealNamePage();
		assertTrue(System.currentTimeMillis() - opened >= 3000);
		assertEquals("wx-7", Utils.recordIsOk(app));
		assertEquals(1, LoginUtils.selectLoginType);

		TVSDKActivity switched = openLoginPage();
		// OK on the auto-login screen clears the saved id at once and shows the QR screen, which
		// does not finish on its own even after 3.5 s.
		press(switched, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("", Utils.recordIsOk(app));
		assertEquals(QR_BACKGROUND, pixel(switched, 100, 100));
		Thread.sleep(3500);
		assertFalse(switched.isFinishing());
		scan(switched, "wx-8");
		endOnRealNamePage();
		assertEquals("wx-8", Utils.recordIsOk(app));
	}

	@Test
	public void theRealNamePageShowsItsTipUntilAValidNameAndIdClosesIt() throws Exception {
		launch();
		scan(openLoginPage(), "wx-50");
		CertificationActivity page = realNamePage();
		// The OK button is the fourth child of the name field's parent.
		View ok = ((ViewGroup) page.realNameText.getParent()).getChildAt(3);
		page.realNameText.setText("张三");
		// This id with 张三, and then a blank name with ADULT_ID, are each expected to fail, leaving
		// the tip shown and the page open.
		page.idNoText.setText("110105194912310021");
		ok.performClick();
		assertEquals(View.VISIBLE, page.errTip.getVisibility());
		page.realNameText.setText(" ");
		page.idNoText.setText(ADULT_ID);
		ok.performClick();
		assertEquals(View.VISIBLE, page.errTip.getVisibility());
		assertFalse(page.isFinishing());

		page.realNameText.setText("张三");
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.out is captured around the click to check that the id number is never printed.
		System.setOut(new PrintStream(log, true));
		ok.performClick();
		System.setOut(out);
		assertFalse(log.toString().contains(ADULT_ID));
		assertTrue(page.isFinishing());
		// A passing check saves the id and name as JSON in the certification record.
		assertEquals("{\"IDNO\":\"" + ADULT_ID + "\",\"UserName\":\"张三\"}", Utils.recordCertificationIsOk(page));
		waitFor("login to end", () -> !loginRunning());
	}

	@Test
	public void backOnTheRealNamePageAsksAndOkEndsTheWaitWithNoRecord() throws Exception {
		launch();
		scan(openLoginPage(), "wx-51");
		CertificationActivity page = realNamePage();
		press(page, KeyEvent.KEYCODE_BACK);
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(page.isFinishing());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否退出游戏", shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("login to end", () -> !loginRunning());
		assertTrue(page.isFinishing());
		assertEquals("", Utils.recordCertificationIsOk(page));
	}

	@Test
	public void aSavedRecordThatStillPassesOpensNoRealNamePage() throws Exception {
		AppActivity app = launch();
		// A saved record that passes means guest login opens no real-name page, and sdkUserId
		// becomes the record's id number.
		Utils.saveCertificationRecord(app, "{\"IDNO\":\"" + ADULT_ID + "\",\"UserName\":\"李四\"}");
		TVSDKActivity page = openLoginPage();
		press(page, KeyEvent.KEYCODE_DPAD_DOWN);
		press(page, KeyEvent.KEYCODE_DPAD_CENTER);
		waitFor("login to end", () -> !loginRunning());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(ADULT_ID, NetHander.sdkUserId);
	}

	@Test
	public void aQrImageThatIsNoImageAndACheckAnswerThatIsNoJsonNeitherCrashNorPass() throws Exception {
		launch();
		assertTrue(CertificationUtils.certificationResult(ADULT_ID, "李四", false));
		NetHander real = NetHander.netHander;
		NetHander.netHander = new NetHander() {
			@Override
			public String getQRCode() {
				// Points the QR image URL at a path that answers with something that isn't an
				// image.
				return super.getQRCode().replaceFirst("sdk/qr/image.*", "app/Login/GetLatestVersions");
			}

			@Override
			public String fcmCheckUserID(String idNo, String realName) {
				// An answer that isn't JSON must count as a failed check.
				return "busy";
			}
		};
		Throwable[] crash = { null };
		// Exceptions on any thread land here, so the test can require that none happened.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		TVSDKActivity page = openLoginPage();
		Thread.sleep(1000);
		press(page, KeyEvent.KEYCODE_DPAD_DOWN);
		press(page, KeyEvent.KEYCODE_DPAD_CENTER);
		// The saved record is checked again, fails, and the real-name page opens.
		endOnRealNamePage();
		// Restores the shared NetHander and the default handler for later tests.
		NetHander.netHander = real;
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull(crash[0]);
	}
}
