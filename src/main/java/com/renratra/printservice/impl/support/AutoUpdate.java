/*
 * Runs a full firmware update from a file in four steps: start the exchange, erase, write the file
 * in 200-byte blocks, then jump with Go. Each full block is read back and compared before moving
 * on. Every PrintUpdate call passes checkSupport false, because the support list is filled only by
 * PrintUpdate.Get, which is not called here. Progress goes to an optional listener as a percentage
 * and a success flag.
 */
package com.renratra.printservice.impl.support;

import android.content.Context;
import android.os.RemoteException;

import com.android.sdkservice.support.L;
import com.renratra.printservice.UpdateListener;
import com.renratra.printservice.impl.PrintUpdate;

import java.text.NumberFormat;
import java.util.Arrays;

public class AutoUpdate {


	/**
	 * The && chain runs the steps in order and stops at the first false, so a failed erase skips
	 * both writing and Go.
	 */
	public static boolean start(Context context, String filePath, UpdateListener listener) throws RemoteException {
		PrintUpdate update = PrintUpdate.getInstance();
		return update.Start()
				&& update.EraseMemory(false)
				&& writeMemory(context, filePath, listener)
				&& update.Go(false);
	}

	private static boolean writeMemory(Context context, String filePath, UpdateListener listener) throws RemoteException {
		PrintUpdate update = PrintUpdate.getInstance();
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setMaximumFractionDigits(0);

		int address = 0;
		byte[] data = FileUtils.readFile(context, filePath);
		if (data == null) return false;

		// A block size under 256 lets each read-back fit in a single ReadMemory call.
		int blockSize = 200;
		byte[] buffer = create(blockSize);

		// For example, a 1050-byte file gives 5 full blocks at addresses 0 to 800 and a 50-byte
		// tail at 1000.
		int count = data.length / blockSize;
		int process = 0;
		for (int i=0; i<count; i++) {
			// Share of bytes sent before this block, using integer division: block 2 of a
			// 1050-byte file gives 40000/1050 = 38.
			process = Integer.parseInt(numberFormat.format(i * blockSize * 100 / data.length));
			Arrays.fill(buffer, (byte) 0x00);
			System.arraycopy(data, address, buffer, 0, blockSize);
			if (!update.WriteMemory(false, address, buffer)) {
				callback(listener, process, false);
				L.e("_func", "Write Error");
				return false;
			}
			// A failed check returns without notifying the listener.
			if (!checkBlock(address, buffer)) {
				L.e("_func", "Check Error!!!");
				return false;
			}
			address += blockSize;
			callback(listener, process, true);
		}
		int tail = data.length % blockSize;
		// The tail block is written but not read back.
		if (tail > 0) {
			buffer = create(tail);
			System.arraycopy(data, address, buffer, 0, tail);
			if(!update.WriteMemory(false, address, buffer)){
				callback(listener, 100, false);
				L.e("_func", "Write Error");
				return false;
			}
		}

		callback(listener, 100, true);
		return true;
	}

	/**
	 * ReadMemory returns null if any step fails, and Arrays.equals with null gives false, so a
	 * read failure counts as a mismatch.
	 */
	private static boolean checkBlock(int address, byte[] buffer) {
		PrintUpdate update = PrintUpdate.getInstance();
		byte[] receive = update.ReadMemory(false, address, buffer.length);
		return Arrays.equals(buffer, receive);
	}

	/**
	 * Compares the whole file with device memory block by block. Mismatches are only logged, and
	 * the method returns true whenever the file can be read.
	 */
	private static boolean checkBlock(Context context, String filePath, UpdateListener listener) {
		PrintUpdate update = PrintUpdate.getInstance();
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setMaximumFractionDigits(0);

		int address = 0;
		byte[] data = FileUtils.readFile(context, filePath);
		if (data == null) return false;

		int blockSize = 200;
		byte[] buffer = create(blockSize);

		int count = data.length / blockSize;
		int tail = data.length % blockSize;
		int process = 0;
		for (int i=0; i<count; i++) {
			process = Integer.parseInt(numberFormat.format(i * blockSize * 100 / data.length));
			Arrays.fill(buffer, (byte) 0x00);
			System.arraycopy(data, address, buffer, 0, blockSize);
			byte[] receive = update.ReadMemory(false, address, blockSize);
			if(!Arrays.equals(buffer, receive)){
				L.e("_func", "Write Error");
			}

			address += blockSize;
		}

		if (tail > 0) {
			buffer = create(tail);
			System.arraycopy(data, address, buffer, 0, tail);
			byte[] receive = update.ReadMemory(false, address, tail);
			if(!Arrays.equals(buffer, receive)){
				L.e("_func", "Write Error");
			}
		}
		return true;
	}

	/**
	 * A null listener is skipped; a RemoteException thrown by the listener propagates to the
	 * caller of start.
	 */
	private static void callback(UpdateListener listener, int process, boolean state) throws RemoteException {
		if (listener != null) {
			listener.update(state, process);
		}
	}

	private static byte[] create(int length) {
		byte[] buffer = new byte[length];
		Arrays.fill(buffer, (byte) 0x00);
		return buffer;
	}

}
