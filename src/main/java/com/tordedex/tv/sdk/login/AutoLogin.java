/*
 * Shows a loading screen for a stored login, drawing a rotating spinner. After three seconds it
 * reports the stored open id as a successful login. If key 131072 is pressed before then, the
 * timer is cancelled, the saved record is cleared, and the screen switches to WeiXinLogin.
 */
package com.tordedex.tv.sdk.login;

import com.tordedex.tv.sdk.utils.Font;
import com.tordedex.tv.sdk.utils.Graphics;
import com.tordedex.tv.sdk.utils.Image;
import com.tordedex.tv.sdk.utils.NetHander;
import com.tordedex.tv.sdk.utils.Screen;
import com.tordedex.tv.sdk.utils.TVSDKView;
import com.tordedex.tv.sdk.utils.Utils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AutoLogin extends Screen {
	Image imgBg,btnChange,imgLoading,imgFocus;
	TimerTask task;
	Timer timer;
	public AutoLogin(int screenId) {
		super(screenId);
	}

	int rotation = 0;
	
	@Override
	public void init() {
		try {
			imgBg = Image.createImage("/tordedexTvsdk/login/loginBg.png");
			imgFocus = Image.createImage("/tordedexTvsdk/login/focus1.png");
			btnChange = Image.createImage("/tordedexTvsdk/login/btnChange.png");
			imgLoading = Image.createImage("/tordedexTvsdk/login/loading.png");
			timer = new Timer();
			task = new TimerTask() {
				@Override
				public void run() {
					// old is false, so loginResult saves the id again and sets selectLoginType to
					// 1.
					LoginUtils.loginResult(true, LoginUtils.tmpOpenId, false);
					timer.cancel();
				}
			};
			timer.schedule(task,3000);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	

	@Override
	public void update() {
		if (TVSDKView.iskeyPressed(131072)) {
			task.cancel();
			timer.cancel();
			// An empty record makes the next showLoginPage choose screen 2 rather than this
			// screen.
			Utils.saveRecord(NetHander.activity, "");
			TVSDKView.switchToScreen(new WeiXinLogin(2));
			TVSDKView.keyReset();
		} else if (TVSDKView.iskeyPressed(524288)) {
			// Key 524288 is consumed without effect, so back cannot leave this screen.
			TVSDKView.keyReset();
		}
	}

	@Override
	public void draw(Graphics canvas) {
		canvas.drawImage(imgBg, SW / 2, SH / 2, 3);
		canvas.drawImage(btnChange, SW / 2, 475, 3);
		canvas.drawImage(imgFocus, SW / 2, 475, 3);
		// The angle drops by 10 on each draw call, so the spin speed follows the frame rate.
		rotation -= 10;
		canvas.drawImage(imgLoading, SW / 2, 320, 3, rotation, SW/2, 320);
		
		canvas.setColor(0xffffffff);
		Font font = canvas.getFont();
		font.setSize(26);
		canvas.setFont(font);
		canvas.drawString("\u00d7\u00d4\u00b6\u00af\u00b5\u00c7\u00c2\u00bd",SW / 2, 190, 3);
		font = canvas.getFont();
		font.setSize(20);
		canvas.setFont(font);
		canvas.drawString("\u00d5\u00cb\u00ba\u00c5\u00b5\u00c7\u00c2\u00bc\u00d6\u00d0...",SW / 2, 375, 3);
	}

	@Override
	public void clear() {
		imgBg = null;
		btnChange = null;
		imgFocus = null;
		imgLoading = null;
	}
}
