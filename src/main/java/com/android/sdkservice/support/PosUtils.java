package com.android.sdkservice.support;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.nio.charset.Charset;

public class PosUtils {

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Runs the command line through sh -c and waits for it.
	 */
	public static void setExe(String cmd) {
		try {
			Runtime.getRuntime().exec(new String[] { "sh", "-c", cmd }).waitFor();
		} catch (IOException | InterruptedException e) {
			L.e("_func", e.toString());
		}
	}

	/**
	 * The text in the printer's character set, GBK.
	 */
	public static byte[] exchangeUTF8(String str) {
		return str.getBytes(Charset.forName("GBK"));
	}

	/**
	 * 1-bit raster, height rows of width / 8 bytes, leftmost pixel in the high bit, 1 for a dark
	 * pixel. Transparent pixels count as white.
	 */
	public static byte[] sendBWImage(Bitmap bitmap) {
		int width = bitmap.getWidth() / 8, height = bitmap.getHeight();
		byte[] data = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width * 8; x++) {
				int pixel = bitmap.getPixel(x, y);
				int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
				if (Color.alpha(pixel) != 0 && luminance < 128) {
					data[y * width + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return data;
	}
}
