/*
 * Reads a whole file into memory, and reports failure by logging and returning null instead of
 * throwing.
 */
package com.renratra.printservice.impl.support;

import android.content.Context;

import com.android.sdkservice.support.L;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {

	/**
	 * The file's bytes, or null when it cannot be read.
	 */
	public static byte[] readFile(Context context, String filePath) {
		File file = new File(filePath);
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			// The buffer is sized once from the file length; if fewer bytes arrive, readFully
			// throws an IOException, which gives null.
			byte[] data = new byte[(int) file.length()];
			in.readFully(data);
			return data;
		} catch (IOException e) {
			L.e("_func", e.toString());
			return null;
		}
	}
}
