package com.tordedex.tv.sdk;

import android.app.Activity;
import android.content.Intent;

import channel.ChannelSdk;

import com.tordedex.sjlm.game.R;
import com.tordedex.tv.sdk.certification.CertificationUtils;
import com.tordedex.tv.sdk.login.LoginUtils;
import com.tordedex.tv.sdk.utils.NetHander;
import com.tordedex.tv.sdk.utils.TVSDKActivity;
import com.tordedex.tv.sdk.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The game's entry to the TV SDK: init before anything else, then login, pay and close.
 */
public class TVSDKClient {
	/** The activity whose private folders hold the orders store. */
	public static Activity rmsActivity;

	/**
	 * A saved open id wins over info's userId. Returns bossId, userId and maxPrice as JSON.
	 */
	public String init(Map<String, String> info, Activity activity) {
		rmsActivity = activity;
		NetHander.activity = activity;
		NetHander.intent = new Intent(activity, TVSDKActivity.class);
		String savedId = Utils.recordIsOk(activity);
		NetHander.sdkUserId = "".equals(savedId) ? info.get("userId") : savedId;
		LoginUtils.loginType = ChannelSdk.loginType();
		JSONObject obj = new JSONObject();
		try {
			obj.put("bossId", activity.getString(R.string.tvsdk_209dangbei_channel));
			obj.put("userId", NetHander.sdkUserId);
			obj.put("maxPrice", ChannelSdk.MAX_PRICE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	/** Blocks the calling thread through the login page, then the real-name page. */
	public void login() {
		LoginUtils.showLoginPage();
		CertificationUtils.showCertificationPage();
	}

	public void close() {
		ChannelSdk.exitGame();
	}

	/**
	 * Keeps the order in the store DangbeiSdkOrders under the next id, then bills it. Returns
	 * payResult and payResultInfo as JSON.
	 */
	public String pay(Map<String, String> order) {
		DangbeiRmsAdapter orders = DangbeiRmsAdapter.getInstance();
		orders.put(order.get("orderCode"), new JSONObject(order).toString(), orders.getNumRecords() + 1);
		String[] answer = ChannelSdk.pay(order);
		JSONObject obj = new JSONObject();
		try {
			obj.put("payResult", answer[0]);
			obj.put("payResultInfo", answer[1]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	public static void onResume(Activity activity) {
		NetHander.activity = activity;
		ChannelSdk.onResume(activity);
	}

	public static void onPause(Activity activity) {
		ChannelSdk.onPause(activity);
	}
}
