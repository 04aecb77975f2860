package com.tordedex.tv.sdk.login;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tordedex.tv.sdk.utils.Graphics;
import com.tordedex.tv.sdk.utils.Image;
import com.tordedex.tv.sdk.utils.NetHander;
import com.tordedex.tv.sdk.utils.Screen;
import com.tordedex.tv.sdk.utils.TVSDKView;

import java.io.IOException;

/**
 * QR-code login screen. When loginType is 2, btnYouke becomes selectable at index 1.
 */
public class WeiXinLogin extends Screen {
	Image imgBg,imgCode,btnYouke,imgFocus1,imgFocus2;
	int selectIndex = 0;
	boolean canYouke = false;
	volatile boolean isWating = false;

	public WeiXinLogin(int screenId) {
		super(screenId);
		if(LoginUtils.loginType == 2){
			canYouke = true;
		}
	}

	@Override
	public void init() {
		try {
			imgBg = Image.createImage("/tordedexTvsdk/login/saomaBg.png");
			imgFocus2 = Image.createImage("/tordedexTvsdk/login/focus2.png");
			if (canYouke) {
				btnYouke = Image.createImage("/tordedexTvsdk/login/btnYouke.png");
				imgFocus1 = Image.createImage("/tordedexTvsdk/login/focus1.png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Must be true before the poll thread starts, or its loop exits at once. Clearing it, even
		// before the QR url arrives, stops polling after at most one more request.
		isWating = true;
		// Network calls run off the drawing thread. A null QR url stops here, so there is neither
		// an image nor polling.
		new Thread() {
			public void run() {
				final String url = NetHander.netHander.getQRCode();
				System.out.println("codeUrl\u00a3\u00ba"+url);
				if (url == null) {
					return;
				}
				// Download runs on its own thread, so polling starts without waiting for the
				// image.
				new Thread() {
					public void run() {
						Bitmap bitmap = null;
						byte[] data;
						try {
							data = NetHander.getImage(url);
						} catch (Exception e) {
							data = null;
							e.printStackTrace();
						}
						if (data != null) {
							Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
							// Always scaled to 285x285, whatever the source size.
							bitmap = bm == null ? null : Bitmap.createScaledBitmap(bm, 285, 285, true);
						}
						imgCode = Image.createImage(bitmap);
					}
				}.start();

				// Poll for the open id until the scan completes or waiting is cancelled
				new Thread() {
					public void run() {
						while (isWating) {
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							String openId = NetHander.netHander.getOpenId();
							System.out.println("openId:"+openId);
							// The first non-empty id logs in as a new user and ends polling, unless
							// waiting was cancelled meanwhile.
							if (isWating && openId != null && !openId.equals("")) {
								LoginUtils.loginResult(true, openId, false);
								break;
							}
						}
					}
				}.start();
			}
		}.start();
	}

	@Override
	public void update() {
		// Keys 4194304 and 16777216 move the selection toward 0, and 2097152 and 8388608 toward 1.
		// The index stays within 0 to 1, and at 0 without the guest button.
		if (TVSDKView.iskeyPressed(4194304) ||TVSDKView.iskeyPressed(16777216)) {
			if (selectIndex > 0) {
				selectIndex--;
			}
			TVSDKView.keyReset();
		} else if (TVSDKView.iskeyPressed(2097152) ||TVSDKView.iskeyPressed(8388608)) {
			if (canYouke && selectIndex < 1) {
				selectIndex++;
			}
			TVSDKView.keyReset();
		} else if (TVSDKView.iskeyPressed(131072)) {
			// Index 1 stops polling and reports success with old set to true, keeping the previous
			// user id.
			if(selectIndex==1){
				isWating = false;
				LoginUtils.loginResult(true, "", true);
			}
			TVSDKView.keyReset();
		} else if (TVSDKView.iskeyPressed(524288)) {
			// Stops polling and reports failure, which exits the process.
			isWating = false;
			LoginUtils.loginResult(false,"back", true);
			TVSDKView.keyReset();
		}
	}

	@Override
	public void draw(Graphics canvas) {
		canvas.drawImage(imgBg, SW / 2, SH / 2, 3);
		if (imgCode != null) {
			canvas.drawImage(imgCode, 334, 320, 3);
		}
		if (canYouke) {
			canvas.drawImage(btnYouke, SW / 2, 630, 3);
			if (selectIndex == 1) {
				canvas.drawImage(imgFocus1, SW / 2, 630, 3);
			}
		}
	}

	@Override
	public void clear() {
		imgBg = null;
		imgCode = null;
		btnYouke = null;
		imgFocus1 = null;
		imgFocus2 = null;
	}
}
