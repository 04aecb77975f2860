package com.tordedex.tv.sdk.utils;

import android.app.Activity;
import android.content.Intent;

import game.NetUtil;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The SDK's requests to its sign-in and real-name server, and the state the SDK pages share.
 */
public class NetHander {
	private static final String SDK_SERVER_URL = "https://server.example:8082/sdk/";

	public static NetHander netHander = new NetHander();
	public static String sdkUserId = "";
	public static Activity activity;
	/** Starts the login page. */
	public static Intent intent;

	private String ticket = "";

	/** The real-name check's JSON answer, or "" when it can't be reached. */
	public String fcmCheckUserID(String idNo, String realName) {
		try {
			return NetUtil.loadUrl(SDK_SERVER_URL + "fcm/check", "idNo=" + URLEncoder.encode(idNo, "UTF-8")
					+ "&realName=" + URLEncoder.encode(realName, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** Asks for a login ticket; returns the URL of its QR image, or null on failure. */
	public String getQRCode() {
		try {
			JSONObject answer = new JSONObject(NetUtil.loadUrl(SDK_SERVER_URL + "qr/ticket", ""));
			ticket = answer.getString("ticket");
			return answer.getString("qrUrl");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The open id bound to the ticket once it was scanned; "" until then and on failure. */
	public String getOpenId() {
		try {
			return NetUtil.loadUrl(SDK_SERVER_URL + "qr/poll", "ticket=" + URLEncoder.encode(ticket, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static byte[] getImage(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
