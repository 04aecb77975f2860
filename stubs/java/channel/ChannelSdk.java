/*
 * Stand-in for the TV channel's platform SDK (billing, login type, max price, user centre and
 * lifecycle), which can't be had here. It keeps what it is told in events and logs it; its billing
 * answers unpaid, and nothing here changes that: only the tests' own code sets another answer.
 */
package channel;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChannelSdk {
	/** The channel's setting for the highest price a game may charge. */
	public static final String MAX_PRICE = "648";
	/** What the channel was told, oldest first. */
	public static final List<String> events = new ArrayList<String>();

	private static int loginType = 2;
	private static boolean billingPaid = false;
	private static String billingWords = "unpaid";

	public static int loginType() {
		return loginType;
	}

	public static void setLoginType(int type) {
		loginType = type;
	}

	/** Bills an order: {"true" or "false", the billing's words}. */
	public static synchronized String[] pay(Map<String, String> order) {
		record("pay " + order.get("orderCode"));
		return new String[] { String.valueOf(billingPaid), billingWords };
	}

	public static void onResume(Activity activity) {
		record("resume " + activity.getClass().getSimpleName());
	}

	public static void onPause(Activity activity) {
		record("pause " + activity.getClass().getSimpleName());
	}

	public static void onNewIntent(Intent intent) {
		record("newIntent " + intent.getAction());
	}

	public static void openUserCenter() {
		record("userCenter");
	}

	public static void exitGame() {
		record("exit");
	}

	private static synchronized void record(String event) {
		Log.i("ChannelSdk", event);
		events.add(event);
	}
}
