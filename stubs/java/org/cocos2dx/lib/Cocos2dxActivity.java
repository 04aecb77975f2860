/*
 * Stand-in for the Cocos2d-x engine's activity, which can't be had here. It loads no native code:
 * beginCreate only logs which engine library the game would start and keeps it in startedLibrary.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

import java.io.File;

public class Cocos2dxActivity extends Activity {
	public static final String SHIPPED_LIBRARY = "lib/libcocos2dcpp.so";
	/** The engine library the last beginCreate started, or null before it. */
	public static String startedLibrary;

	public void beginCreate() {
		File upgraded = new File(getFilesDir(), "libcocos2dcpp.so");
		startedLibrary = upgraded.exists() ? upgraded.getPath() : SHIPPED_LIBRARY;
		Log.i("Cocos2dxActivity", "engine starts with " + startedLibrary);
	}
}
