/*
 * Computes the texture-coordinate window that fills a screen with a bitmap at its own aspect
 * ratio, cropping the overflowing axis equally on both sides.
 */
package com.obrora.videowallpaper.croptypes;

public class CropTypeCenterCrop {
	private final int _screenWidth;
	private final int _screenHeight;

	public CropTypeCenterCrop(int screenWidth, int screenHeight) {
		_screenWidth = screenWidth;
		_screenHeight = screenHeight;
	}

	public UvQuad apply(int bitmapWidth, int bitmapHeight) {

		float maxU = 1f;
		float maxV = 1f;
		float minU = 0f;
		float minV = 0f;

		if (bitmapWidth > bitmapHeight)
			maxU = bitmapWidth / (1f * bitmapHeight);
		else
			maxV = bitmapHeight / (1f * bitmapWidth);

		if (_screenWidth > _screenHeight)
			maxV *= (1.0 * _screenWidth) / _screenHeight;
		else
			maxU *= (1.0 * _screenHeight) / _screenWidth;

		if (maxU > 1 && maxV > 1) {
			float fixer = Math.min(maxU, maxV);

			maxU /= fixer;
			maxV /= fixer;

		}

		if (maxV > 1f) {
			maxU = 1;
			minV = 1 - 1f / maxV;

			minV /= 2;
			maxV = 1 - (minV);
		}

		// Example: a 1920x1080 bitmap on a 1080x1920 screen gives maxU about 3.16, so minU becomes
		// about 0.342 and maxU about 0.658.
		if (maxU > 1) {
			maxV = 1f;
			minU = 1 - 1f / maxU;

			minU /= 2;
			maxU = 1 - (minU);
		}

		return new UvQuad(minU, minV, maxU, maxV);
	}

}
