package com.tordedex.tv.sdk.utils;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import com.tordedex.tv.sdk.login.AutoLogin;
import com.tordedex.tv.sdk.login.WeiXinLogin;

/**
 * The login page's view. It opens on screen screenId (2: WeiXinLogin, 3: AutoLogin); a frame loop
 * updates and draws the current screen until isExit is set, then finishes its activity. Keys set
 * bits that stay pressed until keyReset.
 */
public class TVSDKView extends View {
	public static int screenId;
	public static volatile boolean isExit;

	private static final long FRAME_MILLIS = 40;
	private static volatile int keys;
	private static volatile Screen screen;

	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			if (isExit) {
				((Activity) getContext()).finish();
				return;
			}
			screen.update();
			invalidate();
			postDelayed(this, FRAME_MILLIS);
		}
	};

	public TVSDKView(Activity activity) {
		super(activity);
		setFocusable(true);
		setFocusableInTouchMode(true);
		isExit = false;
		keyReset();
		switchToScreen(screenId == 3 ? new AutoLogin(3) : new WeiXinLogin(2));
		post(frame);
	}

	public static boolean iskeyPressed(int key) {
		return (keys & key) != 0;
	}

	public static void keyReset() {
		keys = 0;
	}

	/** Clears the current screen and inits the next one. */
	public static void switchToScreen(Screen next) {
		if (screen != null) {
			screen.clear();
		}
		next.init();
		screen = next;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.scale(getWidth() / (float) Screen.SW, getHeight() / (float) Screen.SH);
		screen.draw(new Graphics(canvas));
		canvas.restore();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int key;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			key = 131072;
			break;
		case KeyEvent.KEYCODE_BACK:
			key = 524288;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			key = 4194304;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			key = 2097152;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			key = 16777216;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			key = 8388608;
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		keys |= key;
		return true;
	}
}
