package com.renratra.printservice;

import static com.renratra.printservice.Printer.bind;
import static com.renratra.printservice.Printer.read;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;

@RunWith(RobolectricTestRunner.class)
public class PrintServiceTest {

	@Test
	public void printTextSendsGbk() throws Exception {
		AidlPrint print = bind(80);
		print.printText("小票 OK");
		assertArrayEquals("小票 OK".getBytes(Charset.forName("GBK")), read(7));
	}
}
