package com.tordedex.tv.sdk.certification;

import android.content.Intent;

import com.tordedex.tv.sdk.utils.NetHander;
import com.tordedex.tv.sdk.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificationUtils {
	private static volatile boolean isCertificationWaiting;
	private static String resultInfo = "";
	public static String userType = "";
	
	/**
	 * A "Result" of "0" or "1" counts as success: the pair is saved as the certification record
	 * and the wait ends. On failure the wait ends only when intoGame is true. If the response
	 * cannot be parsed, userType is emptied and the check fails.
	 */
	public static boolean certificationResult (String idNo,String realName,boolean intoGame){
		System.out.println("certificationResult:->");
		resultInfo = NetHander.netHander.fcmCheckUserID(idNo, realName);
		try {
			userType = new JSONObject(resultInfo).getString("Result");
		} catch (JSONException e1) {
			e1.printStackTrace();
			userType = "";
		}
		if ("0".equals(userType) || "1".equals(userType)) {
			NetHander.sdkUserId = idNo;
			JSONObject info = new JSONObject();
			try {
				info.put("IDNO", idNo);
				info.put("UserName", realName);
			} catch (JSONException e) {
				e.printStackTrace();
			}  
			String infoStr = info.toString();
			System.out.println("info->saved");
			Utils.saveCertificationRecord(NetHander.activity, infoStr);
			isCertificationWaiting = false;
			return true;
		} else {
			if(intoGame){
				isCertificationWaiting = false;
			}
		}
		return false;
	}
	
	/**
	 * Reuses a saved record if it still passes the check. Otherwise opens CertificationActivity
	 * and polls once a second until certificationResult clears the flag. Returns the raw response
	 * of the last check.
	 */
	public static String showCertificationPage () {
		boolean showPage = true;
		resultInfo = "";
		String saveInfo = Utils.recordCertificationIsOk(NetHander.activity);
		System.out.println("save info is:"+(saveInfo == null || saveInfo.equals("") ? "none" : "saved"));
		if (saveInfo == null || saveInfo.equals("")) {
			showPage = true;
		} else {
			try {
				JSONObject record = new JSONObject(saveInfo);
				String idno = record.getString("IDNO");
				String userName = record.getString("UserName");
				System.out.println("id and name read");
				showPage = !certificationResult(idno, userName,false);
			} catch (JSONException e) {
				showPage = true;
			}
		}
		if(showPage){
			// Set before starting the activity, so a quick result cannot be overwritten by this
			// assignment.
			isCertificationWaiting = true;
			 Intent intent = new Intent(NetHander.activity, CertificationActivity.class);
			 NetHander.activity.startActivity(intent); 
			// Block until the certification page reports a result
			while (isCertificationWaiting) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return resultInfo;
	}
	
}
