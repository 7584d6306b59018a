/*
 * Stand-in for the terminal's native serial port library, which is not to be had here. There is no
 * /dev/wkPrinter: the port is an in-memory line. Its printer end, printerIn() and printerOut(), lets a
 * test or a run play the printer; the stand-in answers nothing itself. The line outlives close() and
 * the next open, as a cable does.
 */
package com.walktech.hardware;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;

public class SerialPort {
	// The last open's settings
	public static File device;
	public static int baudrate;
	public static int parity;

	private static final Line toPrinter = new Line();
	private static final Line fromPrinter = new Line();

	public SerialPort(File device, int baudrate, int parity, int dataBits, int stopBits) throws IOException {
		SerialPort.device = device;
		SerialPort.baudrate = baudrate;
		SerialPort.parity = parity;
	}

	public InputStream getInputStream() {
		return fromPrinter.in;
	}

	public OutputStream getOutputStream() {
		return toPrinter.out;
	}

	/**
	 * The bytes the service wrote; reads block until bytes come.
	 */
	public static InputStream printerIn() {
		return toPrinter.in;
	}

	/**
	 * Bytes written here are what the service reads next.
	 */
	public static OutputStream printerOut() {
		return fromPrinter.out;
	}

	/**
	 * One direction of the line: a queue of bytes.
	 */
	private static class Line {
		private final ArrayDeque<Byte> bytes = new ArrayDeque<Byte>();

		final InputStream in = new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				read(one, 0, 1);
				return one[0] & 0xFF;
			}

			@Override
			public int read(byte[] buffer, int offset, int length) throws IOException {
				if (length == 0) {
					return 0;
				}
				synchronized (bytes) {
					while (bytes.isEmpty()) {
						try {
							bytes.wait();
						} catch (InterruptedException e) {
							throw new InterruptedIOException();
						}
					}
					int count = Math.min(length, bytes.size());
					for (int i = 0; i < count; i++) {
						buffer[offset + i] = bytes.poll();
					}
					return count;
				}
			}

			@Override
			public int available() {
				synchronized (bytes) {
					return bytes.size();
				}
			}
		};

		final OutputStream out = new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] buffer, int offset, int length) {
				synchronized (bytes) {
					for (int i = 0; i < length; i++) {
						bytes.add(buffer[offset + i]);
					}
					bytes.notifyAll();
				}
			}
		};
	}
}
