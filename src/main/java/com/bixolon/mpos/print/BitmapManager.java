/*
 * Converts an Android Bitmap to the packed 1-bit raster a printer expects. bitmap2printerData
 * scales the image to a height from getBitmapHeight, which keeps the aspect ratio. It reads the
 * pixels once and sets a bit for each pixel darker than the threshold. bytesOfWidth gives the row
 * stride used both here and by callers that size the data.
 */
package com.bixolon.mpos.print;

import android.graphics.Bitmap;

/**
 * Turns a bitmap into 1-bit printer data: scaled to a width in dots, thresholded on luminance,
 * packed MSB first in rows of ceil(width / 8) bytes. A set bit is a printed (dark) dot.
 */
public class BitmapManager {

	/**
	 * @param bitmap source image
	 * @param width width in dots (> 0)
	 * @param level brightness threshold 0..100 (mapped to 0..255); darker pixels print
	 * @param mode conversion mode; only thresholding (0) is done
	 * @return getBitmapHeight(bitmap, width) rows of bytesOfWidth(width) bytes
	 */
	public static byte[] bitmap2printerData(Bitmap bitmap, int width, int level, int mode) {
		if (bitmap == null) {
			throw new IllegalArgumentException("bitmap is null");
		}
		if (width <= 0) {
			throw new IllegalArgumentException("width must be positive: " + width);
		}
		int height = getBitmapHeight(bitmap, width);
		// createScaledBitmap can return the source itself when the size already matches, hence the
		// check before recycle.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		int[] pixels = new int[width * height];
		scaled.getPixels(pixels, 0, width, 0, 0, width, height);
		if (scaled != bitmap) {
			scaled.recycle();
		}

		// Level 50 gives 50 * 255 / 100 = 127; values outside 0..100 are clamped first.
		int threshold = Math.max(0, Math.min(100, level)) * 255 / 100;
		int rowBytes = bytesOfWidth(width);
		byte[] data = new byte[rowBytes * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int p = pixels[y * width + x];
				int a = (p >>> 24) & 0xFF;
				// Integer weights 299, 587 and 114 per thousand; mid grey (128, 128, 128) gives
				// 128.
				int lum = (299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF)) / 1000;
				// transparent parts count as white paper
				lum = 255 - a * (255 - lum) / 255;
				if (lum < threshold) {
					// MSB first: x = 10 sets 0x80 >> 2 = 0x20 in the row's second byte. Bits past
					// width in the last byte stay 0.
					data[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return data;
	}

	/** Same as the int form; isDither is not used, the image is thresholded. */
	public static byte[] bitmap2printerData(Bitmap bitmap, int width, int level, boolean isDither) {
		return bitmap2printerData(bitmap, width, level, 0);
	}

	/** Rows of the bitmap once scaled to width dots, keeping its aspect ratio (at least 1). */
	public static int getBitmapHeight(Bitmap bitmap, int width) {
		if (width <= 0 || bitmap.getWidth() <= 0) {
			return 0;
		}
		// Rounded to the nearest row: 100x50 at width 384 gives (50 * 384 + 50) / 100 = 192. The
		// long cast keeps height * width from overflowing.
		return Math.max(1, (int) (((long) bitmap.getHeight() * width + bitmap.getWidth() / 2) / bitmap.getWidth()));
	}

	/** Bytes per row for width dots: ceil(width / 8). */
	public static int bytesOfWidth(int width) {
		return (width + 7) / 8;
	}
}
