package com.renratra.printservice;

import com.walktech.hardware.SerialPort;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the printer MCU's bootloader (AN3155) at the serial stand-in's printer end: ACKs each frame,
 * keeps what Write Memory writes and answers Read Memory with it.
 */
class Bootloader extends Thread {
	/**
	 * Acknowledge byte, sent after every accepted frame and after every finished step.
	 */
	static final int ACK = 0x79;
	/**
	 * Memory image indexed by offset from the flash base; address plus count must stay inside its
	 * 64 KiB.
	 */
	final byte[] flash = new byte[64 * 1024];
	/**
	 * Each handled command in arrival order, with its absolute hex address and byte count, for
	 * tests to compare.
	 */
	final List<String> frames = new ArrayList<String>();
	/**
	 * Command codes listed in the Get answer; a test may replace them before it queries.
	 */
	int[] commands = { 0x00, 0x01, 0x02, 0x11, 0x21, 0x31, 0x43 };
	/**
	 * corruptReads bumps the first byte of every read so verification fails; longReads sends one
	 * byte too many.
	 */
	boolean corruptReads, longReads;
	/**
	 * Port settings in force when the Start byte arrived.
	 */
	int startBaudrate, startParity;
	private final DataInputStream in = new DataInputStream(SerialPort.printerIn());

	/**
	 * Starts itself, and as a daemon it never keeps the JVM alive if a test skips end().
	 */
	Bootloader() {
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		try {
			while (true) {
				int command = in.readUnsignedByte();
				// Start is the only single-byte frame, so it is handled before the complement
				// check.
				if (command == 0x7F) {
					startBaudrate = SerialPort.baudrate;
					startParity = SerialPort.parity;
					frames.add("Start");
					Printer.answer(ACK);
					continue;
				}
				// Every other frame is a command and its complement, e.g. 0x31 then 0xCE, whose
				// XOR is 0xFF; a bad pair gets a non-ACK byte and no further reply.
				if ((in.readUnsignedByte() ^ command) != 0xFF) {
					Printer.answer(0x1F);
					continue;
				}
				Printer.answer(ACK);
				switch (command) {
				case 0x00:
					// The count byte is one less than the number of bytes that follow: the version
					// byte plus one byte for each command code.
					Printer.answer(ACK, commands.length, 0x31);
					Printer.answer(commands);
					Printer.answer(ACK);
					break;
				case 0x01:
					Printer.answer(0x31, 0x00, 0x00, ACK);
					break;
				case 0x02:
					Printer.answer(0x01, 0x04, 0x13, ACK);
					break;
				case 0x11: {
					int address = address();
					Printer.answer(ACK);
					// The count byte holds N - 1, so 0xC7 asks for 200 bytes; its complement is
					// read and ignored.
					int count = in.readUnsignedByte() + 1;
					in.readUnsignedByte();
					frames.add("Read " + Integer.toHexString(address + 0x08000000) + " " + count);
					byte[] data = new byte[count];
					System.arraycopy(flash, address, data, 0, count);
					if (corruptReads) {
						data[0]++;
					}
					Printer.answer(ACK);
					Printer.answer(longReads ? Arrays.copyOf(data, count + 1) : data);
					break;
				}
				case 0x21:
					frames.add("Go " + Integer.toHexString(address() + 0x08000000));
					Printer.answer(ACK);
					break;
				case 0x31: {
					int address = address();
					Printer.answer(ACK);
					int count = in.readUnsignedByte() + 1;
					// Data lands straight in the image; the checksum byte after it is not checked.
					in.readFully(flash, address, count);
					in.readUnsignedByte();
					frames.add("Write " + Integer.toHexString(address + 0x08000000) + " " + count);
					Printer.answer(ACK);
					break;
				}
				case 0x43:
					// Only the global-erase pair FF 00 is logged as a plain erase.
					frames.add(in.readUnsignedByte() == 0xFF && in.readUnsignedByte() == 0x00 ? "Erase" : "Erase?");
					Printer.answer(ACK);
					break;
				}
			}
		} catch (IOException e) {
			// interrupted: the test is done with the bootloader
		}
	}

	/**
	 * Four address bytes and their XOR; the offset from flash base 0x08000000.
	 */
	private int address() throws IOException {
		// The address is big-endian, e.g. 0x080000C8 gives offset 200; the XOR byte after it is
		// skipped.
		int address = in.readInt();
		in.readUnsignedByte();
		return address - 0x08000000;
	}

	void end() throws InterruptedException {
		// The interrupt wakes the blocked read, which ends run; join then makes frames and flash
		// safe to read.
		interrupt();
		join();
	}
}
