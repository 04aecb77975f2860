package com.tordedex.tv.sdk.utils;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws on a Canvas. An anchor places the point x, y: bit 1 centres horizontally and bit 2
 * vertically, so 3 centres; without them the point is the top left.
 */
public class Graphics {
	private final Canvas canvas;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Font font = new Font();

	public Graphics(Canvas canvas) {
		this.canvas = canvas;
		paint.setTextSize(font.size);
	}

	public void drawImage(Image image, int x, int y, int anchor) {
		if (image == null || image.bitmap == null) {
			return;
		}
		float left = (anchor & 1) != 0 ? x - image.bitmap.getWidth() / 2f : x;
		float top = (anchor & 2) != 0 ? y - image.bitmap.getHeight() / 2f : y;
		canvas.drawBitmap(image.bitmap, left, top, paint);
	}

	/** Draws the image turned by rotation degrees about px, py. */
	public void drawImage(Image image, int x, int y, int anchor, int rotation, int px, int py) {
		canvas.save();
		canvas.rotate(rotation, px, py);
		drawImage(image, x, y, anchor);
		canvas.restore();
	}

	public void setColor(int argb) {
		paint.setColor(argb);
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
		paint.setTextSize(font.size);
	}

	public void drawString(String text, int x, int y, int anchor) {
		paint.setTextAlign((anchor & 1) != 0 ? Paint.Align.CENTER : Paint.Align.LEFT);
		float baseline = (anchor & 2) != 0 ? y - (paint.ascent() + paint.descent()) / 2 : y - paint.ascent();
		canvas.drawText(text, x, baseline, paint);
	}
}
