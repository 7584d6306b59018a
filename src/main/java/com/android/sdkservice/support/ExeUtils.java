package com.android.sdkservice.support;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Waits for a task and gives its result: null / false when it failed or was interrupted.
 */
public class ExeUtils {

	public static String returnString(Future<String> task) {
		return get(task);
	}

	public static boolean returnBoolean(Future<Boolean> task) {
		Boolean result = get(task);
		return result != null && result;
	}

	public static void returnVoid(Future<Void> task) {
		get(task);
	}

	private static <T> T get(Future<T> task) {
		try {
			return task.get();
		} catch (InterruptedException | ExecutionException e) {
			L.e("_func", e.toString());
			return null;
		}
	}
}
