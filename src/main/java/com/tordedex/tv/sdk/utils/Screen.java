package com.tordedex.tv.sdk.utils;

/**
 * One screen of the login page. Positions are on the SDK's SW x SH design grid, which TVSDKView
 * scales to the view.
 */
public abstract class Screen {
	public static final int SW = 1280;
	public static final int SH = 720;
	protected final int screenId;

	public Screen(int screenId) {
		this.screenId = screenId;
	}

	/** Loads what the screen shows; called when it becomes the current screen. */
	public abstract void init();

	/** Reacts to the keys pressed since the last keyReset; called once a frame before draw. */
	public abstract void update();

	public abstract void draw(Graphics g);

	/** Lets go of what init loaded; called when another screen takes over. */
	public abstract void clear();
}
