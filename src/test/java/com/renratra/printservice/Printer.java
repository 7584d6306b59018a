/*
 * Test helpers on the printer side of the serial line. bind builds the service and drops old
 * traffic, answer queues bytes for the service to read, and read and assertNothingSent inspect
 * what the service wrote.
 */
package com.renratra.printservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;

import com.walktech.hardware.SerialPort;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/**
 * Plays the printer at the serial stand-in's printer end, and binds the service as Android does.
 */
class Printer {

	static AidlPrint bind(int battery) throws IOException {
		// create() runs onCreate, which gives PrintManage its context.
		PrintService service = Robolectric.buildService(PrintService.class).create().get();
		shadowOf(service.getSystemService(BatteryManager.class))
				.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, battery);
		// The line is static and outlives each test, so bytes left by an earlier test are dropped
		// here.
		SerialPort.printerIn().skip(SerialPort.printerIn().available());
		return AidlPrint.Stub.asInterface(service.onBind(new Intent("com.renratra.printservice.AidlPrint")));
	}

	static void charging(int status, int plugged) {
		// Sticky, so the intent stays and is handed to any later registration for battery changes.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
	}

	/**
	 * Sends bytes to the service.
	 */
	static void answer(int... bytes) throws IOException {
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// Keeps only the low eight bits, so 0xFE becomes the byte -2.
			data[i] = (byte) bytes[i];
		}
		answer(data);
	}

	static void answer(byte[] bytes) throws IOException {
		SerialPort.printerOut().write(bytes);
	}

	/**
	 * The next n bytes the service wrote; fails after 5 s without them.
	 */
	static byte[] read(int n) throws Exception {
		byte[] data = new byte[n];
		long deadline = System.currentTimeMillis() + 5000;
		for (int got = 0; got < n;) {
			// Polls available instead of making a blocking read, so a missing byte fails within 5
			// s instead of hanging; partial reads add up in got.
			if (SerialPort.printerIn().available() > 0) {
				got += SerialPort.printerIn().read(data, got, n - got);
			} else if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("only " + got + " of " + n + " bytes reached the printer");
			} else {
				Thread.sleep(5);
			}
		}
		return data;
	}

	static void assertNothingSent() throws IOException {
		// Checks only this moment, so bytes written later are not seen.
		assertEquals(0, SerialPort.printerIn().available());
	}
}
