package com.android.sdkservice.support;

import java.util.Arrays;

public class Transform {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String Bytes2String(byte[] data) {
		return new String(data);
	}

	/**
	 * The first n bytes of data.
	 */
	public static byte[] getArray(byte[] data, int n) {
		return Arrays.copyOf(data, n);
	}

	/**
	 * Big-endian, without leading zero bytes: 1 to 4 bytes.
	 */
	public static byte[] IntToBytes(int value) {
		int length = 1;
		while (length < 4 && (value >>> (8 * length)) != 0) {
			length++;
		}
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[i] = (byte) (value >>> (8 * (length - 1 - i)));
		}
		return bytes;
	}

	/**
	 * Two upper-case hex digits a byte, no separator.
	 */
	public static String Bytes2HexString(byte[] data) {
		StringBuilder hex = new StringBuilder(data.length * 2);
		for (byte b : data) {
			hex.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return hex.toString();
	}
}
