/*
 * Drives a firmware update over the printer serial link as a series of command-and-reply
 * exchanges. Each operation sends a command from CMD.Update and treats a first reply byte of 0x79
 * as acknowledgement. After that it sends follow-up packets, such as a 5-byte address with an XOR
 * checksum, or a count byte followed by data. Get records a version byte and the list of supported
 * command bytes. The checkSupport variants of the other operations consult that list, so Get must
 * succeed first or every checked call is refused. The single instance opens the port when it is
 * first created and is handed out only in update mode.
 */
package com.renratra.printservice.impl;

import com.android.sdkservice.support.L;
import com.android.sdkservice.support.Transform;
import com.renratra.printservice.impl.support.SerialPortUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PrintUpdate {
	/**
	 * Created lazily by getInstance; creating it opens the serial port as a side effect.
	 */
	private static PrintUpdate instance;
	private ExecutorService exec;
	/**
	 * Set by Get from reply byte 2; stays 0 until a Get succeeds.
	 */
	private byte mVersion = 0;
	/**
	 * MSB and LSB hold reply bytes 2 and 3 of the last acknowledged GetID.
	 */
	private byte MSB = 0;
	private byte LSB = 0;
	/**
	 * First bytes of the commands reported by Get. It is emptied at the start of each Get, so a
	 * failed Get leaves it empty and isSupport then refuses every command.
	 */
	private List<Byte> mSupportCMD = new ArrayList<Byte>();
	/**
	 * Reply timeout in milliseconds passed to SerialPortUtil. Its receive polls every 5 ms, so
	 * 2000 allows 400 polls for the first byte.
	 */
	private int Delay = 2000;

	private PrintUpdate() {
		exec = Executors.newSingleThreadExecutor();
		openSerial();
	}

	public static PrintUpdate getInstance() {
		// Returns null outside update mode, so callers must enter that mode first; once made, the
		// instance is kept.
		if (PrintManage.getInstance().getUpdateMode()) {
			if (instance == null) {
				instance = new PrintUpdate();
			}
			return instance;
		} else {
			L.e("_func", "current is not update mode, permission denied");
			return null;
		}
	}

	public void openSerial() {
		// Opens the shared port at 57600 baud with parity argument 2, 8 data bits and 1 stop bit;
		// the constructor relies on this call.
		SerialPortUtil.open(57600, 2, 8, 1);

	}

	private void closeSerial() {
		SerialPortUtil.close();
	}

	/**
	 * Compares only cmd[0] with the recorded bytes, so a command counts as supported if its first
	 * byte was reported by Get.
	 */
	private boolean isSupport(byte[] cmd) {
		for (byte support : mSupportCMD) {
			if (support == cmd[0]) {
				return true;
			}
		}
		L.e("_func", "un-support this cmd");
		return false;
	}

	private boolean isACK(byte data) {
		return data == 0x79;
	}

	/**
	 * Zero, and the negative results from the serial helper (-1 timeout, -2 write failure), all
	 * count as no ACK.
	 */
	private boolean isACK(byte[] receive, int receiveLen) {
		return receiveLen>0 && isACK(receive[0]);
	}

	private byte[] create(int length) {
		byte[] buffer = new byte[length];
		Arrays.fill(buffer, (byte) 0x00);
		return buffer;
	}

	private int sendReceive(byte[] cmd, byte[] receive) {
		return SerialPortUtil.sendReceive(cmd, receive, Delay);
	}

	/**
	 * Appends the new bytes after receiveLen. A timeout, or more bytes than receive has room left
	 * for, leaves the length unchanged.
	 */
	private int receiveAgain(byte[] receive, int receiveLen) {
		// The scratch buffer is sized to the free space left in receive. For example, a 1024-byte
		// receive already holding 2 bytes reads up to 1022 more and copies them in from index 2.
		String msg = "数据长度不足，再次获取。原始长度:" + receiveLen;
		byte[] buffer = create(receive.length - receiveLen);
		int bufferLen = SerialPortUtil.receive(buffer, Delay);
		if (bufferLen > 0) {
			System.arraycopy(buffer, 0, receive, receiveLen, bufferLen);
			receiveLen += bufferLen;
		}
		msg += ", 增加至：" + receiveLen;
		L.d("_func", msg);
		return receiveLen;
	}

	public boolean Start() {
		byte[] receive = create(1024);
		// Success means only that the first reply byte is the ACK; nothing else in the reply is
		// checked.
		int receiveLen = sendReceive(CMD.Update.Start, receive);
		return isACK(receive, receiveLen);
	}

	public boolean Get() {
		mSupportCMD.clear();
		byte[] receive = create(1024);
		int receiveLen = sendReceive(CMD.Update.Get, receive);

		if (isACK(receive, receiveLen)) {
			L.d("_func", "收到ACK");
			// The reply counts as complete when it has at least 4 bytes and ends with an ACK.
			// Because receive returns after a short quiet spell, a reply can arrive split, so up
			// to two further reads are tried before giving up.
			if (receiveLen < 4 || !isACK(receive[receiveLen - 1])) { // 长度不够
				receiveLen = receiveAgain(receive, receiveLen);
				if (receiveLen < 4 || !isACK(receive[receiveLen - 1])) {
					receiveLen = receiveAgain(receive, receiveLen);
					if (receiveLen < 4 || !isACK(receive[receiveLen - 1])) {
						L.d("_func", "命令长度不足，失败");
						return false;
					}
				}
			}
			// Byte 1 is the count N, byte 2 the version, and bytes 3 to 3+N-1 the command bytes.
			// For example, 79 02 31 00 02 79 records version 0x31 and commands 0x00 and 0x02.
			mVersion = receive[2];
			L.d("_func", "自举程序版本0x" + Transform.Bytes2HexString(new byte[] { mVersion }));
			for (int i = 0; i < receive[1]; i++) {
				mSupportCMD.add(receive[i + 3]);
			}
			return true;
		}
		return false;
	}

	public String GetVersion() {
		return GetVersion(true);
	}

	public String GetVersion(boolean checkSupport) {
		// Passing false skips the list check, which is needed whenever Get has not run.
		if (checkSupport && !isSupport(CMD.Update.GetVersion_ReadProtetionStatus)) return "Un Support";
		byte[] receive = create(1024);
		int receiveLen = sendReceive(CMD.Update.GetVersion_ReadProtetionStatus, receive);
		if (isACK(receive, receiveLen)) {
			// The two hex digits of reply byte 1 become major.minor, so if the hex text is "31"
			// the result is "GetVersion 3.1".
			String version = Transform.Bytes2HexString(new byte[] { receive[1] });
			L.d("_func", "自举程序版本0x" + version);
			return "GetVersion " + version.substring(0, 1) + "." + version.substring(1, 2);
		}
		return "GetVersion fail";
	}

	public String GetID() {
		return GetID(true);
	}
	public String GetID(boolean checkSupport) {
		if (checkSupport && !isSupport(CMD.Update.GetID)) return "Un Support";
		byte[] receive = create(1024);
		int receiveLen = sendReceive(CMD.Update.GetID, receive);
		if (isACK(receive, receiveLen)) {
			MSB = receive[2];
			LSB = receive[3];
			L.d("_func", "PID字节：MSB=" + Transform.Bytes2HexString(new byte[] { MSB }) + "， LSB="
					+ Transform.Bytes2HexString(new byte[] { LSB }));
			// When each byte gives two hex digits, characters 4 to 7 are reply bytes 2 and 3, the
			// same bytes stored in MSB and LSB.
			return "GetId Success, PID:" + Transform.Bytes2HexString(receive).substring(4, 8);
		}
		return "GetID fail";
	}

	public boolean Go() {
		return Go(true);
	}
	public boolean Go(boolean checkSupport) {
		if (checkSupport && !isSupport(CMD.Update.Go)) return false;

		byte[] receive = create(1024);
		int receiveLen = sendReceive(CMD.Update.Go, receive);
		if (isACK(receive, receiveLen)) {
			// Byte 0 is 0x08, bytes 1 to 3 are zero, and byte 4 is the XOR of bytes 0 to 3, giving
			// the packet 08 00 00 00 08.
			byte[] address = new byte[5];
			Arrays.fill(address, (byte) 0x00);
			address[0] = (byte) (address[0] + 0x08);
			for (int i = 0; i < 4; i++) {
				address[4] ^= address[i];
			}
			receiveLen = sendReceive(address, receive);
			if (isACK(receive, receiveLen) && isACK(receive, receiveLen)) {
				return true;
			}
		}
		return false;
	}

	public byte[] ReadMemory(int startAddress, int readSize) {
		return ReadMemory(true, startAddress, readSize);
	}
	public byte[] ReadMemory(boolean checkSupport, int startAddress, int readSize) {
		// Splits the address big-endian, so 0x00000200 gives 00 00 02 00.
		byte[] start = new byte[4];
		start[0] = (byte) ((startAddress >> 24) & 0xff); // 高8位
		start[1] = (byte) ((startAddress >> 16) & 0xff); // 中高8位
		start[2] = (byte) ((startAddress >> 8) & 0xff); // 中低8位
		start[3] = (byte) (startAddress & 0xff); // 低位
		if (checkSupport && !isSupport(CMD.Update.ReadMemory)) return null;

		byte[] receive = create(1024);
		int receiveLen = sendReceive(CMD.Update.ReadMemory, receive);
		if (isACK(receive, receiveLen)) {
			L.d("_func", "接收到ACK，回复待读取address:" + Transform.Bytes2HexString(start));
			byte[] address = create(5);
			// Adds 0x08 to the top byte, then appends the XOR of the four address bytes. For
			// 0x00000200 the packet is 08 00 02 00 0A, since 08^00^02^00 = 0A.
			System.arraycopy(start, 0, address, 4 - start.length, start.length);
			address[0] = (byte) (address[0] + 0x08);
			for (int i = 0; i < 4; i++) {
				address[4] ^= address[i];
			}
			receiveLen = sendReceive(address, receive);
			if (isACK(receive, receiveLen)) {
				L.d("_func", "接收到ACK，回复待读取" + readSize + "字节");

				// One call reads at most 256 bytes, and sizes of 0 or less become 1. The device is
				// sent the count minus one, so readSize 200 gives readN 199 and readSize 300 gives
				// 255.
				int readN = 256;
				if (readSize < 256) {
					readN = readSize % 256;
				}
				if (readN <= 0) {
					readN = 1;
				}
				readN = readN - 1;
				byte[] size = create(2);
				size[0] = Transform.IntToBytes(readN)[0];
				// The second count byte is the first XORed with 0xFF, i.e. its complement.
				size[1] = (byte) (size[0] ^ 0xFF);
				// The buffer is sized for exactly the ACK plus readN+1 data bytes. A longer reply
				// makes the serial helper return -1, and a shorter one fails the length test
				// below.
				receive = create(readN + 2);
				receiveLen = sendReceive(size, receive);
				if (isACK(receive, receiveLen) && receiveLen == readN + 2) {
					byte[] result = create(readN + 1);
					// Drops the leading ACK, so readSize 200 yields the 200 bytes that follow it.
					System.arraycopy(receive, 1, result, 0, readN + 1);
					return result;
				}
			}
		}
		return null;
	}
	/**
	 * Walks memory from startAddress by calling itself with the address raised by 256, logging
	 * each block instead of returning it. The chain stops once the address passes 45 KB (46080):
	 * starting at 0, 181 steps run before the 182nd call stops. The result reflects only this
	 * step's acknowledgements.
	 */
	public boolean ReadMemory(boolean checkSupport, int startAddress) {
		int MAX = 45;
		if(startAddress > MAX * 1024){
			L.d("_func", "成功接收" + MAX + "K数据，退出");
			return false;
		}
		// The address bytes come from Transform.IntToBytes and are placed right-aligned in the
		// first four packet bytes before the 0x08 and the checksum are applied.
		byte[] start = Transform.IntToBytes(startAddress);
		if (checkSupport && !isSupport(CMD.Update.ReadMemory)) return false;

		byte[] receive = create(1024);
		int receiveLen = sendReceive(CMD.Update.ReadMemory, receive);
		if (isACK(receive, receiveLen)) {
			L.d("_func", "接收到ACK，回复待读取address");
			byte[] address = new byte[5];
			Arrays.fill(address, (byte) 0x00);
			System.arraycopy(start, 0, address, 4 - start.length, start.length);
			address[0] = (byte) (address[0] + 0x08);
			for (int i = 0; i < 4; i++) {
				address[4] ^= address[i];
			}
			receiveLen = sendReceive(address, receive);
			if (isACK(receive, receiveLen)) {
				L.d("_func", "接收到ACK，回复待读取255（0xFF）字节");

				// 读取256字节
				receiveLen = sendReceive(CMD.Update.FF, receive);
				// The count step sends the shared CMD.Update.FF packet, the same one EraseMemory
				// sends after its command.
				if (isACK(receive, receiveLen)) {
					L.d("_func", "读出地址 0x" + Transform.Bytes2HexString(address).substring(0, 8) + "， "
							+ Transform.Bytes2HexString(receive).substring(2, receiveLen));
					// Each step adds one level of recursion, and the deeper result is not used, so
					// this step reports true even if a later one fails.
					ReadMemory(checkSupport, startAddress + 256);
					return true;
				}
			}
		}
		return false;
	}

	public boolean WriteMemory(int startAddress, byte[] data) {
		return WriteMemory(true, startAddress, data);
	}
	/**
	 * Three exchanges must each be acknowledged: the command, the 5-byte address packet, then the
	 * data packet.
	 */
	public boolean WriteMemory(boolean checkSupport, int startAddress, byte[] data) {
		byte[] start = Transform.IntToBytes(startAddress);

		if (checkSupport && !isSupport(CMD.Update.WriteMemory)) return false;

		byte[] receive = create(1024);
		int receiveLen = sendReceive(CMD.Update.WriteMemory, receive);
		if (isACK(receive, receiveLen)) {
			byte[] address = new byte[5];
			Arrays.fill(address, (byte) 0x00);
			System.arraycopy(start, 0, address, 4 - start.length, start.length);
			address[0] = (byte) (address[0] + 0x08);
			for (int i = 0; i < 4; i++) {
				address[4] ^= address[i];
			}
			receiveLen = sendReceive(address, receive);
			if (isACK(receive, receiveLen)) {
				// The packet is one count byte (the first byte of Transform.IntToBytes(data.length
				// - 1)), the data, then the checksum. For example, 200 data bytes make a 202-byte
				// packet whose last byte is the XOR of bytes 0 to 200.
				byte[] buffer = new byte[data.length + 2];
				Arrays.fill(buffer, (byte) 0x0);
				buffer[0] = Transform.IntToBytes(data.length - 1)[0];
				System.arraycopy(data, 0, buffer, 1, data.length);
				int check = data.length + 1;// 校验数据为除校验字节外所有字节的异或结果
				for (int i = 0; i < check; i++) {
					buffer[check] ^= buffer[i];
				}
				receiveLen = sendReceive(buffer, receive);
				if (isACK(receive, receiveLen)) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	public boolean EraseMemory() {
		return EraseMemory(true);
	}
	/**
	 * Sends the erase command and, after its ACK, the CMD.Update.FF packet; both must be
	 * acknowledged.
	 */
	public boolean EraseMemory(boolean checkSupport) {
		if (checkSupport && !isSupport(CMD.Update.Erase)) return false;
		byte[] receive = create(1024);
		int receiveLen = sendReceive(CMD.Update.Erase, receive);
		if (isACK(receive, receiveLen)) {
			receiveLen = sendReceive(CMD.Update.FF, receive);
			if (isACK(receive, receiveLen)) {
				L.d("_func", "擦除成功");
				return true;
			}
		}
		return false;
	}
}
