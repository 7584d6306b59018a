package com.renratra.printservice.impl;

public class CMD {
	// GS I A: the printer's version text
	public static final byte[] Version = { 0x1D, 0x49, 0x41 };
	// ESC v: paper status
	public static final byte[] CheckPaper = { 0x1B, 0x76 };
	// GS v 0: raster image header, xL xH yL yH are filled by PrintManage
	public static final byte[] BitmapGrating = { 0x1D, 0x76, 0x30, 0x00, 0x00, 0x00, 0x00, 0x00 };

	// Bootloader frames: each command byte followed by its complement
	public static class Update {
		public static final byte[] Start = { 0x7F };
		public static final byte[] Get = { 0x00, (byte) 0xFF };
		public static final byte[] GetVersion_ReadProtetionStatus = { 0x01, (byte) 0xFE };
		public static final byte[] GetID = { 0x02, (byte) 0xFD };
		public static final byte[] ReadMemory = { 0x11, (byte) 0xEE };
		public static final byte[] Go = { 0x21, (byte) 0xDE };
		public static final byte[] WriteMemory = { 0x31, (byte) 0xCE };
		public static final byte[] Erase = { 0x43, (byte) 0xBC };
		// Global erase, and the count byte for a 256-byte read
		public static final byte[] FF = { (byte) 0xFF, 0x00 };
	}
}
