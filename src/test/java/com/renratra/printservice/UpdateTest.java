/*
 * Runs firmware updates through the print binder against the Bootloader thread and checks the
 * frames, the flashed bytes, the progress callbacks and the port settings. Each firmware file is a
 * temporary file holding the given bytes. The failure cases are a listener that throws,
 * verification that never matches and a missing file; after each one the service must leave update
 * mode and restore the port. One test also calls PrintUpdate's single commands directly while
 * update mode is on.
 */
package com.renratra.printservice;

import static com.renratra.printservice.Printer.bind;
import static com.renratra.printservice.Printer.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.RemoteException;

import com.renratra.printservice.impl.PrintManage;
import com.renratra.printservice.impl.PrintUpdate;
import com.walktech.hardware.SerialPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	private static String firmware(byte[] data) throws Exception {
		File file = File.createTempFile("firmware", ".bin");
		// Deleted when the JVM exits, so repeated runs leave no files behind.
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file.getPath();
	}

	@Test
	public void updateFirmwareFlashesFile() throws Exception {
		AidlPrint print = bind(80);
		byte[] data = new byte[450];
		// A fixed seed gives the same 450 bytes on every run.
		new Random(1).nextBytes(data);
		final List<String> progress = new ArrayList<String>();
		Bootloader bootloader = new Bootloader();
		boolean updated = print.updateFirmware(firmware(data), new UpdateListener.Stub() {
			@Override
			public void update(boolean state, int process) {
				progress.add(state + " " + process);
			}
		});
		bootloader.end();

		assertTrue(updated);
		// The 450 bytes go in 200-byte chunks at offsets 0, 0xC8 and 0x190. The first two chunks
		// are read back to verify them, the last 50 bytes are only written, and then Go jumps to
		// the base.
		assertEquals(Arrays.asList("Start", "Erase", "Write 8000000 200", "Read 8000000 200",
				"Write 80000c8 200", "Read 80000c8 200", "Write 8000190 50", "Go 8000000"), bootloader.frames);
		assertArrayEquals(data, Arrays.copyOf(bootloader.flash, 450));
		// 44 is 200 * 100 / 450 in integer division.
		assertEquals(Arrays.asList("true 0", "true 44", "true 100"), progress);
		// The Start byte went out at 57600 with parity 2, and the port is back at 115200
		// afterwards.
		assertEquals(57600, bootloader.startBaudrate);
		assertEquals(2, bootloader.startParity);
		assertEquals(115200, SerialPort.baudrate);
		// Printing works again on the restored port.
		print.printText("ok");
		assertArrayEquals("ok".getBytes(), read(2));
	}

	@Test
	public void updateFirmwareFails() throws Exception {
		AidlPrint print = bind(80);
		Bootloader bootloader = new Bootloader();
		assertFalse(print.updateFirmware(firmware(new byte[450]), new UpdateListener.Stub() {
			@Override
			public void update(boolean state, int process) throws RemoteException {
				throw new RemoteException();
			}
		}));
		bootloader.frames.clear();
		// Every read-back now differs, so verification fails; the three Start frames show the
		// attempts made before giving up.
		bootloader.corruptReads = true;
		assertFalse(print.updateFirmware(firmware(new byte[450]), null));
		assertEquals(3, bootloader.frames.stream().filter("Start"::equals).count());
		assertFalse(print.updateFirmware("/nonexistent/firmware.bin", null));
		bootloader.end();
		// After every failure, update mode is off and the port is back at 115200.
		assertFalse(PrintManage.getInstance().getUpdateMode());
		assertEquals(115200, SerialPort.baudrate);
	}

	@Test
	public void bootloaderQueries() throws Exception {
		bind(80);
		// No PrintUpdate exists until update mode is on.
		assertNull(PrintUpdate.getInstance());
		PrintManage.getInstance().changModeToUpdate(true);
		Bootloader bootloader = new Bootloader();
		try {
			PrintUpdate update = PrintUpdate.getInstance();
			// Leaves out GetID's code 0x02, so GetID() reports it as unsupported while
			// GetID(false) asks anyway.
			bootloader.commands = new int[] { 0x00, 0x01, 0x11 };
			assertTrue(update.Get());
			assertEquals("GetVersion 3.1", update.GetVersion());
			assertEquals("Un Support", update.GetID());
			assertEquals("GetId Success, PID:0413", update.GetID(false));
			bootloader.flash[0x100] = 0x5A;
			bootloader.flash[0x101] = (byte) 0xA5;
			assertArrayEquals(new byte[] { 0x5A, (byte) 0xA5 }, update.ReadMemory(0x100, 2));
			bootloader.longReads = true;
			// One extra byte in the answer makes the read fail with null.
			assertNull(update.ReadMemory(0x100, 2));
			assertTrue(update.ReadMemory(true, 45 * 1024));
			// 45 * 1024 is 0xB400, so the last frame reads 256 bytes at the base plus that offset.
			assertEquals("Read 800b400 256", bootloader.frames.get(bootloader.frames.size() - 1));
		} finally {
			bootloader.end();
			PrintManage.getInstance().changModeToUpdate(false);
		}
	}
}
