package com.tordedex.tv.sdk;

import android.content.Intent;

import channel.ChannelSdk;

/** Hands the launcher's intents and the user centre on to the channel. */
public class TVSDKGlobe {
	public static void onNewIntent(Intent intent) {
		ChannelSdk.onNewIntent(intent);
	}

	public static void openManager() {
		ChannelSdk.openUserCenter();
	}
}
