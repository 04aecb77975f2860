package game;

import static game.TestSupport.launch;
import static game.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import channel.ChannelSdk;

import com.tordedex.sjlm.game.R;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	/**
	 * Its second field, 167, is the engine version the app stores as version_so, and its last
	 * field is the base URL the zip comes from. Swapping /app/ for /missing/ gives a path
	 * StandInServer answers with 404.
	 */
	private static final String NEWER_SO = "[545,167,\"4.0.5\",\"libcocos2dcpp_167.zip\",\"https://server.example:8082/app/\"]";

	@Before
	public void setUp() throws Exception {
		// These fields are static and outlive a test, so an upgrade in one test would otherwise
		// change the next test's version check.
		Globe.versionSO = Globe.versionSO_Orgin;
		// Set to null so that waitFor notices only an engine that this test starts.
		Cocos2dxActivity.startedLibrary = null;
		// The settings are read again on every start, which undoes any latestVersions a previous
		// test set.
		StandInServer.start();
		// Without the trap, an exit called by the app would end the test JVM; tearDown removes the
		// security manager again.
		TestSupport.trapExits();
	}

	@After
	public void tearDown() {
		TestSupport.releaseExits();
	}

	private static String lastEvent() {
		// Throws IndexOutOfBoundsException when nothing has been recorded yet.
		return ChannelSdk.events.get(ChannelSdk.events.size() - 1);
	}

	private static String title(AppActivity activity) {
		return ((TextView) activity.findViewById(R.id.lblTitle)).getText().toString();
	}

	/** With the server's answer, loading ends on failure, and the next key exits. */
	private static void failsShowing(String latestVersions, String failure) throws Exception {
		StandInServer.settings.setProperty("latestVersions", latestVersions);
		AppActivity activity = launch();
		waitFor("the failure", () -> title(activity).equals(failure));
		// On failure no engine library is ever started.
		assertNull(Cocos2dxActivity.startedLibrary);
		// After a failure any key press exits; trapExits turns System.exit into this
		// SecurityException and keeps the status.
		assertThrows(SecurityException.class, () -> activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
		assertEquals(Integer.valueOf(0), TestSupport.exitStatus);
	}

	@Test
	public void launchInitialisesTheSdkChecksTheVersionAndBeginsTheGame() throws Exception {
		AppActivity activity = launch();
		assertNotNull(activity.findViewById(R.id.imageView1));
		assertEquals("209", Globe.platform);
		assertEquals("648", Globe.maxPrice);
		waitFor("the game to begin", () -> Cocos2dxActivity.startedLibrary != null);
		assertEquals(Cocos2dxActivity.SHIPPED_LIBRARY, Cocos2dxActivity.startedLibrary);
		assertEquals(544, Globe.versionCode_latest);
		assertEquals("4.0.3", Globe.versionName);
	}

	@Test
	public void anAnswerThatIsNoJsonArrayShowsNetworkFailureAndTheNextKeyExits() throws Exception {
		failsShowing("<html>busy</html>", "网络连接失败，请检查您的网络");
	}

	@Test
	public void aNewerEngineIsDownloadedUnzippedAndStartedAndFetchedAgainWhenItsFileIsGone() throws Exception {
		StandInServer.settings.setProperty("latestVersions", NEWER_SO);
		AppActivity activity = launch();
		File so = new File(activity.getFilesDir(), "libcocos2dcpp.so");
		waitFor("the upgraded game to begin", () -> Cocos2dxActivity.startedLibrary != null);
		assertEquals(so.getPath(), Cocos2dxActivity.startedLibrary);
		assertTrue(so.exists());
		// Only the unzipped library is left; the downloaded zip has been deleted.
		assertFalse(new File(activity.getFilesDir(), "libcocos2dcpp.zip").exists());
		// No file handle keeps the deleted zip open.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				assertFalse(Files.readSymbolicLink(fd.toPath()).toString().contains("libcocos2dcpp.zip"));
			} catch (NoSuchFileException closedMeanwhile) {
			}
		}
		assertEquals(167, activity.getSharedPreferences("Cocos2dxPrefsFile", 0).getInt("version_so", 0));
		assertEquals("游戏正在加载中，请稍后...", title(activity));

		// The stored version_so stays 167, but with the file gone the next launch must download
		// the engine again.
		so.delete();
		Cocos2dxActivity.startedLibrary = null;
		launch();
		waitFor("the engine to be fetched again", () -> Cocos2dxActivity.startedLibrary != null);
		assertTrue(so.exists());
	}

	@Test
	public void aFailedDownloadShowsItsFailureAndTheNextKeyExits() throws Exception {
		failsShowing(NEWER_SO.replace("/app/", "/missing/"), "游戏加载异常，请检查网络稍后再试");
	}

	@Test
	public void platformsThatAskFirstExitOrUpgradeShowingThePercentage() throws Exception {
		AppActivity activity = launch();
		waitFor("the game to begin", () -> Cocos2dxActivity.startedLibrary != null);
		// As on platform 343 or 300.
		Field showUpdate = AppActivity.class.getDeclaredField("isShowUpdate");
		showUpdate.setAccessible(true);
		showUpdate.set(activity, true);
		StandInServer.settings.setProperty("latestVersions", NEWER_SO);

		activity.loadSO();
		waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The exit happens only when the looper runs the posted work, so it surfaces here as the
		// trapped SecurityException.
		assertThrows(SecurityException.class, () -> shadowOf(Looper.getMainLooper()).idle());
		assertEquals(Integer.valueOf(0), TestSupport.exitStatus);

		Cocos2dxActivity.startedLibrary = null;
		activity.loadSO();
		// The first dialog stays the latest until a new one is shown, so the test waits for one
		// that differs from it.
		waitFor("another dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != ask);
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("升级", upgrade.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the upgraded game to begin", () -> Cocos2dxActivity.startedLibrary != null);
		assertTrue(title(activity).matches("版本升级中，请稍后\\.\\.\\.\\d+%"));
	}

	@Test
	public void callsFromTheNativeGame() throws Exception {
		// setup() takes the activity through create, start and resume.
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
		AppActivity activity = controller.get();
		// The number after 544 varies from run to run; replaceFirst masks it, so "@544@1712@"
		// becomes "@544@0@".
		assertEquals("@209@https://server.example:8082/app/@648@544@0@4.0.3@false@404@sjlm", AppActivity.tvsdk_init_get()
				.replaceFirst("@544@\\d+@", "@544@0@"));
		assertEquals(1, AppActivity.checkPackage(activity.getPackageName()));
		// Packages that are not installed, including the empty name, give 0.
		assertEquals(0, AppActivity.checkPackage("com.example.not.installed"));
		assertEquals(0, AppActivity.checkPackage(""));
		// The well-known MD5 test vector for "abc".
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Common.md5("abc"));

		AppActivity.tvsdk_openManager();
		assertEquals("userCenter", lastEvent());
		// The activity passes each pause and resume on to ChannelSdk, which records them in order.
		controller.pause().resume();
		assertEquals(Arrays.asList("pause AppActivity", "resume AppActivity"),
				ChannelSdk.events.subList(ChannelSdk.events.size() - 2, ChannelSdk.events.size()));
		controller.newIntent(new Intent("relaunch"));
		assertEquals("newIntent relaunch", lastEvent());

		// tvsdk_exit records "exit" with the channel before the exit is trapped.
		assertThrows(SecurityException.class, AppActivity::tvsdk_exit);
		assertEquals(Integer.valueOf(0), TestSupport.exitStatus);
		assertEquals("exit", lastEvent());
	}
}
