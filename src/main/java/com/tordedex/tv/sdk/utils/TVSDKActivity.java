/*
 * Shows the login page full screen with no title bar, filled by a new TVSDKView.
 */
package com.tordedex.tv.sdk.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/** The login page: full screen, showing TVSDKView. */
public class TVSDKActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		TVSDKView view = new TVSDKView(this);
		setContentView(view);
		// Focus lets the view's onKeyDown receive the remote's keys.
		view.requestFocus();
	}
}
