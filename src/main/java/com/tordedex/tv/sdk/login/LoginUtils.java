/*
 * Static handoff between a calling thread and the login screens. showLoginPage picks screen 3 when
 * a saved id exists and screen 2 otherwise, then starts the activity. It sleeps in one-second
 * steps until loginResult clears isLoginWaiting, then returns loginType and userId as JSON. A
 * failed result finishes the activity and exits the process.
 */
package com.tordedex.tv.sdk.login;

import com.tordedex.tv.sdk.utils.NetHander;
import com.tordedex.tv.sdk.utils.TVSDKView;
import com.tordedex.tv.sdk.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtils {
	public static int loginType;
	public static String tmpOpenId = "";
	public static int selectLoginType;
	private static volatile boolean isLoginWaiting;

	public static void loginResult(boolean result, String openId, boolean old) {
		System.out.println("loginResult:" + result + "->" + openId);
		TVSDKView.isExit = true;
		if (result) {
			// With old true, no id is saved and selectLoginType stays 0.
			if (!old) {
				selectLoginType = 1;
				NetHander.sdkUserId = openId;
				Utils.saveRecord(NetHander.activity, openId);
			}

		} else {
			NetHander.activity.finish();
			System.exit(0);
		}
		isLoginWaiting = false;
	}

	public static String showLoginPage() {
		selectLoginType = 0;
		// When loginType is 0, no page is shown, and the JSON reports type 0 with the current
		// sdkUserId.
		if (LoginUtils.loginType != 0) {
			isLoginWaiting = true;
			tmpOpenId = Utils.recordIsOk(NetHander.activity);
			if("".equals(tmpOpenId)){
				TVSDKView.screenId = 2;
			}else{
				TVSDKView.screenId = 3;
			}
			
			NetHander.activity.startActivity(NetHander.intent);
			// Block until a login result arrives
			while (isLoginWaiting) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		JSONObject obj = new JSONObject();
		try {
			obj.put("loginType", selectLoginType);
			obj.put("userId", NetHander.sdkUserId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}
}
