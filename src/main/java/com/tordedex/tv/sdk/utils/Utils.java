/*
 * Keeps the saved open id and the real-name record in one SharedPreferences file opened in private
 * mode (0). Each read gives "" when its key was never saved.
 */
package com.tordedex.tv.sdk.utils;

import android.app.Activity;
import android.content.SharedPreferences;

/** The SDK's saved records; nothing saved reads as "". */
public class Utils {
	private static final String PREFS = "TVSDKRecords";
	private static final String OPEN_ID = "openId";
	private static final String CERTIFICATION = "certification";

	public static void saveRecord(Activity activity, String openId) {
		save(activity, OPEN_ID, openId);
	}

	public static String recordIsOk(Activity activity) {
		return activity.getSharedPreferences(PREFS, 0).getString(OPEN_ID, "");
	}

	public static void saveCertificationRecord(Activity activity, String info) {
		save(activity, CERTIFICATION, info);
	}

	public static String recordCertificationIsOk(Activity activity) {
		return activity.getSharedPreferences(PREFS, 0).getString(CERTIFICATION, "");
	}

	private static void save(Activity activity, String key, String value) {
		SharedPreferences.Editor editor = activity.getSharedPreferences(PREFS, 0).edit();
		editor.putString(key, value);
		// commit writes synchronously, so a read straight after sees the value; its success flag
		// is ignored.
		editor.commit();
	}
}
