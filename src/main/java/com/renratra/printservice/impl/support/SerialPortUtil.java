/*
 * Keeps one process-wide serial connection to the printer in static fields and provides blocking
 * send and poll-based receive on it. open creates the port and stores its streams, and send,
 * sendReceive and receive all use those shared streams, so open must succeed before any of them.
 * Replies are gathered by polling the available bytes every 5 ms until the line goes quiet.
 */
package com.renratra.printservice.impl.support;

import android.os.Handler;

import com.android.sdkservice.support.L;
import com.android.sdkservice.support.PosUtils;
import com.android.sdkservice.support.Transform;
import com.walktech.hardware.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortUtil {
	private static SerialPort serialPort = null;
	private static InputStream inputStream = null;
	private static OutputStream outputStream = null;
	/**
	 * When true, every sent packet and received reply is logged in hex.
	 */
	private static boolean logOpen = true;
	/**
	 * Poll interval in milliseconds; receive divides its delay by this value to get its poll
	 * budget.
	 */
	private static final int defaultSleepTime = 5;

	/**
	 * 打开串口，获取串口输入输出流
	 */
	public static boolean open() {
		// Default settings: 115200 baud, parity argument 0, 8 data bits, 1 stop bit.
		return open(null, 115200, 0, 8, 1);
	}

	public static boolean open(int baudrate, int parity, int dataBits, int stopBit) {
		return open(null, baudrate, parity, dataBits, stopBit);
	}

	private static boolean open(Handler mHandler, int baudrate, int parity, int dataBits, int stopBit) {
		try {
			// Each call creates a new port and replaces the shared streams. If the constructor
			// throws, the fields keep their earlier values and false is returned.
			serialPort = new SerialPort(new File("/dev/wkPrinter"), baudrate, parity, dataBits, stopBit);
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 关闭串口输入输出流
	 */
	public static void close() {
		L.i("_func", "closeSerial printer");
		try {
			if (inputStream != null)
				inputStream.close();
			if (outputStream != null)
				outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean send(byte[] data) {
		try {
			outputStream.write(data);
			outputStream.flush();
			if (logOpen)
				L.d("_func", ">>>" + Transform.Bytes2HexString(data));
			return true;
		} catch (IOException e) {
			L.e("_func", e.toString());
			return false;
		}
	}

	/**
	 * Returns the number of bytes received, -1 on timeout or when more arrive than receive holds, or
	 * -2 when writing throws.
	 */
	public static int sendReceive(byte[] data, byte[] receive, int delay) {
		int receiveLength = 0;
		try {
			outputStream.write(data);
			outputStream.flush();
			if (logOpen)
				L.d("_func", ">>>" + Transform.Bytes2HexString(data));
			// The reply is written into the caller's buffer from index 0, so any older bytes
			// beyond the returned length stay in place.
			receiveLength = receive(receive, delay);
			if (receiveLength > 0) {
				if (logOpen || receiveLength > 1) {
					L.d("_func", "<<< length：" + receiveLength + "， " + Transform.Bytes2HexString(Transform.getArray(receive, receiveLength)));
				}
			} else {
				L.w("_func", "<<< receive fail:" + receiveLength);
			}
			return receiveLength;
		} catch (IOException e) {
			L.e("_func", e.toString());
		}
		return -2;
	}

	/**
	 * Allows delay/5 polls for the first data: for 2000, that is 400 polls, about 2 s. A delay
	 * under 5 gives zero polls and returns -1 straight away, as does a wait in which no data
	 * arrives.
	 */
	public static int receive(byte[] receive, int delay) {
		int readCount = delay / defaultSleepTime;
		int point = 0;
		int count = 0;
		try {
			while (readCount > 0 && inputStream != null) {
				count = inputStream.available();
				if (count > 0) {
					byte[] buffer = new byte[count];
					if (inputStream.read(buffer) > 0) {
						// If more bytes arrive than receive can hold, arraycopy throws and the call returns -1.
						System.arraycopy(buffer, 0, receive, point, count);
						point += count;
					}
					// Every arrival resets the budget, so a long reply keeps the loop going for as
					// long as bytes keep coming.
					readCount = 4;
				}
				// After a reset to 4 the counter drops to 3, 2 and then 1 on three empty polls in
				// a row, about 15 ms of silence, and the byte total is returned.
				if (count == 0 && point != 0 && readCount == 1) { return point; }
				readCount--;
				PosUtils.sleep(defaultSleepTime);
			}
		} catch (IOException | IndexOutOfBoundsException e) {
			L.e("_func", e.toString());
		}
		return -1;
	}

}
