package com.tordedex.tv.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/** A bitmap Graphics can draw; one made from a null bitmap draws nothing. */
public class Image {
	final Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** Loads an asset of the SDK's activity; the path's leading / is dropped. */
	public static Image createImage(String path) throws IOException {
		InputStream in = NetHander.activity.getAssets().open(path.startsWith("/") ? path.substring(1) : path);
		try {
			return new Image(BitmapFactory.decodeStream(in));
		} finally {
			in.close();
		}
	}

	public static Image createImage(Bitmap bitmap) {
		return new Image(bitmap);
	}
}
