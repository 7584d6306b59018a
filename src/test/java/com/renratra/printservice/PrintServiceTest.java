/*
 * Drives the print binder against a scripted printer line. Each test queues the printer's answers,
 * calls the service, then checks the exact bytes written and the result. Busy and paper answers
 * use the codes named in the comments, and helper threads time a delayed reply. Battery level,
 * charging state and update mode are set before a call to check that printing is refused and the
 * user is told.
 */
package com.renratra.printservice;

import static com.renratra.printservice.Printer.answer;
import static com.renratra.printservice.Printer.assertNothingSent;
import static com.renratra.printservice.Printer.bind;
import static com.renratra.printservice.Printer.charging;
import static com.renratra.printservice.Printer.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;

import com.renratra.printservice.impl.PrintManage;
import com.walktech.hardware.SerialPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;

@RunWith(RobolectricTestRunner.class)
public class PrintServiceTest {

	@Test
	public void printTextSendsGbk() throws Exception {
		AidlPrint print = bind(80);
		print.printText("小票 OK");
		// Seven bytes: each of the two Chinese characters takes two bytes in GBK, plus one each
		// for the space, O and K.
		assertArrayEquals("小票 OK".getBytes(Charset.forName("GBK")), read(7));
	}

	@Test
	public void printLineFeedsLines() throws Exception {
		bind(80).printLine(3);
		assertArrayEquals(new byte[] { '\n', '\n', '\n' }, read(3));
	}

	@Test
	public void sendRawDataAsGiven() throws Exception {
		// 0xFF and 0x00 check that raw bytes pass with no translation and no cut at a zero byte.
		byte[] data = { 0x1B, 0x40, (byte) 0xFF, 0x00 };
		bind(80).sendRAWData(data);
		assertArrayEquals(data, read(4));
	}

	/**
	 * A 16 x 2 bitmap whose left eight pixels are black and right eight are white in both rows.
	 */
	private static Bitmap halfBlack() {
		Bitmap bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 2; y++) {
			for (int x = 0; x < 16; x++) {
				bitmap.setPixel(x, y, x < 8 ? Color.BLACK : Color.WHITE);
			}
		}
		return bitmap;
	}

	/**
	 * GS v 0 in mode 0, then xL 2 (16 / 8 bytes a row) and yL 2 rows, then for each row 0xFF for
	 * eight dark pixels and 0x00 for eight light ones.
	 */
	private static final byte[] HALF_BLACK_RASTER = { 0x1D, 0x76, 0x30, 0x00, 0x02, 0x00, 0x02, 0x00,
			(byte) 0xFF, 0x00, (byte) 0xFF, 0x00 };

	@Test
	public void printImgSendsRaster() throws Exception {
		bind(80).printImg(halfBlack());
		assertArrayEquals(HALF_BLACK_RASTER, read(12));
	}

	@Test
	public void printImgWaitsWhileBusy() throws Exception {
		AidlPrint print = bind(80);
		// An array so the thread can hand back a value; -1 means it never checked.
		final int[] sentWhileBusy = { -1 };
		Thread printer = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(300);
					// Bytes the service had written 300 ms into the busy wait; 0 shows the raster
					// was held back.
					sentWhileBusy[0] = SerialPort.printerIn().available();
					answer(0x11);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		// Busy is queued before the call, so the service meets it at once.
		answer(0x13);
		printer.start();
		print.printImg(halfBlack());
		printer.join();
		assertEquals(0, sentWhileBusy[0]);
		assertArrayEquals(HALF_BLACK_RASTER, read(12));

		// Busy and never go on: the wait ends and the raster still goes
		answer(0x13);
		print.printImg(halfBlack());
		assertArrayEquals(HALF_BLACK_RASTER, read(12));
	}

	@Test
	public void checkPaperAnswers() throws Exception {
		AidlPrint print = bind(80);
		// Queued ahead, so the answer is already waiting when the query goes out.
		answer(0x12);
		assertTrue(print.checkPaper());
		assertArrayEquals(new byte[] { 0x1B, 0x76 }, read(2));

		// Busy, then go on, then paper present to the new query
		answer(0x13);
		Thread printer = new Thread() {
			@Override
			public void run() {
				try {
					// Takes the first query off the line before answering go on, so the later
					// read(2) sees only the re-sent query.
					read(2);
					Thread.sleep(300);
					answer(0x11);
					read(2);
					answer(0x12);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		printer.start();
		assertTrue(print.checkPaper());
		printer.join();

		// Busy and never go on: the wait ends and the check fails
		answer(0x13);
		assertFalse(print.checkPaper());
	}

	@Test
	public void checkPaperWithoutAnswerShowsDialog() throws Exception {
		assertFalse(bind(80).checkPaper());
		// The dialog is posted to the main looper; idle runs it so that it can be found.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btn_layout_yes).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void getVersionGivesBuildDate() throws Exception {
		AidlPrint print = bind(80);
		answer("V1.02(Dec 16 2026 - 10:20:30)".getBytes());
		assertEquals("26121610", print.getVersion());
		assertArrayEquals(new byte[] { 0x1D, 0x49, 0x41 }, read(3));
		// Nothing is queued now, so the same call gives the fallback text.
		assertEquals("unknown", print.getVersion());
	}

	@Test
	public void lowBatteryPrintsOnlyOnAcPower() throws Exception {
		// A capacity of 10 percent is low enough that printing depends on the charger.
		AidlPrint print = bind(10);
		// A sticky broadcast, so the battery state stays visible to later queries.
		charging(BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		print.printText("x");
		assertNothingSent();
		// The toast is shown from the main looper, so it appears only after idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_electricity_low),
				ShadowToast.getTextOfLatestToast());

		charging(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
		print.printText("x");
		assertArrayEquals(new byte[] { 'x' }, read(1));
	}

	@Test
	public void updateModeBlocksPrintCalls() throws Exception {
		AidlPrint print = bind(80);
		// PrintManage is one shared instance, so update mode must be switched off in finally or it
		// would block later tests.
		PrintManage.getInstance().changModeToUpdate(true);
		try {
			print.printText("x");
			assertNothingSent();
			assertFalse(print.checkPaper());
			assertEquals("", print.getVersion());
		} finally {
			PrintManage.getInstance().changModeToUpdate(false);
		}
	}
}
