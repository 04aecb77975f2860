package com.tordedex.tv.sdk.utils;

/** The size of the text Graphics draws. */
public class Font {
	int size = 20;

	public void setSize(int size) {
		this.size = size;
	}
}
