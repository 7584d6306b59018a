/*
 * Drives a serial-attached printer through a lazily created singleton. It opens the serial port,
 * powers the printer through GPIO shell writes once setContext supplies a Context, and runs each
 * printer exchange on one single-thread executor, with public calls blocking on the result through
 * ExeUtils. Paper checks and bitmap printing wait for the printer's busy and continue status
 * bytes. For firmware updates the port is closed, the printer is power-cycled with a different pin
 * level and the port is handed to PrintUpdate; the steps are then reversed.
 */
package com.renratra.printservice.impl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.sdkservice.support.ExeUtils;
import com.android.sdkservice.support.L;
import com.android.sdkservice.support.PosUtils;
import com.android.sdkservice.support.Transform;
import com.renratra.printservice.R;
import com.renratra.printservice.UpdateListener;
import com.renratra.printservice.impl.support.AutoUpdate;
import com.renratra.printservice.impl.support.BatteryUtils;
import com.renratra.printservice.impl.support.SerialPortUtil;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PrintManage {
	
	// 打印机电源
	private static boolean mPowerIsOn = false;
	// 打印机纸张状态
	public static boolean mHavePaper = true;

	/**
	 * Static flag read by AidlPrintImpl to reject calls; it is set before the power switch starts,
	 * so calls made during the switch are refused too.
	 */
	private static boolean mIsUpdateMode = false;
	
	public boolean getUpdateMode(){
		return mIsUpdateMode;
	}

	/**
	 * Single worker thread; serialising tasks here keeps each request and its reply paired on the
	 * shared serial port.
	 */
	private ExecutorService exec;

	// GPIO
	private final static String GPIO_19 = "2147483667",
			 				    GPIO_91 = "2147483739",
			 					GPIO_60 = "2147483708";
	
	// Dialog
	private static final int DIALOG_SHOW = 1,DIALOG_HIDE = 2;
	private Dialog mDialog;

	// While busy (0x13), wait at most this many one-second receives for 0x11
	private static final int BUSY_TRIES = 10;
	
	// Context
	public Context mContext;
	
	private Toast mToast;
	
	/**
	 * Opens the serial port at once, but the printer stays unpowered until setContext calls
	 * powerOn.
	 */
	private PrintManage(){
		exec = Executors.newSingleThreadExecutor();
		openSerial();
	}

	// SingleTon
	private static PrintManage instance;

	public static PrintManage getInstance() {
		if (instance == null) {
			instance = new PrintManage();
		}
		return instance;
	}
	
	/**
	 * Must run before checkElectricityLow or the paper dialog are used, since both need mContext
	 * and the toast is created here.
	 */
	public void setContext(Context context){
		mContext = context;
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
		try {
			powerOn();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	private void openSerial(){
		SerialPortUtil.open(115200, 0, 8, 1);
	}
	
	private void closeSerial(){
		SerialPortUtil.close();
	}
	
	/**
	 * The port is closed and the printer powered off, then a 500 ms pause follows. The printer is
	 * powered in the requested mode and the matching serial owner opens the port, with 200 ms
	 * before use. Returns false if a power call throws, leaving mIsUpdateMode at the requested
	 * value.
	 */
	public boolean changModeToUpdate(boolean isUpdate){
		mIsUpdateMode = isUpdate;
		try {
			closeSerial();
			powerOff();
			PosUtils.sleep(500);
			if(mIsUpdateMode){
				L.d("_func", "--- switch update mode ---");
				powerOnUpdate();
				PrintUpdate.getInstance().openSerial();
				PosUtils.sleep(200);
			}else{
				L.d("_func", "--- switch print mode ---");
				powerOn();
				openSerial();
				PosUtils.sleep(200);
			}
			return true;
		} catch (RemoteException e) {
			L.e("_func", e.toString());
			return false;
		}
		
	}
	
	private void powerOn() throws RemoteException{
		PosUtils.setExe("echo -wdout "+GPIO_60+" 0 > /sys/class/misc/mtgpio/pin");
		PosUtils.sleep(100);
		PosUtils.setExe("echo -wdout "+GPIO_91+" 1 > /sys/class/misc/mtgpio/pin");
		PosUtils.sleep(100);
		PosUtils.setExe("echo -wdout "+GPIO_19+" 1 > /sys/class/misc/mtgpio/pin");
		PosUtils.sleep(100);
		mPowerIsOn = true;
	}
	
	/**
	 * Matches powerOn except that GPIO_60 is driven high.
	 */
	private void powerOnUpdate() throws RemoteException{
		PosUtils.setExe("echo -wdout "+GPIO_60+" 1 > /sys/class/misc/mtgpio/pin");
		PosUtils.sleep(100);
		PosUtils.setExe("echo -wdout "+GPIO_91+" 1 > /sys/class/misc/mtgpio/pin");
		PosUtils.sleep(100);
		PosUtils.setExe("echo -wdout "+GPIO_19+" 1 > /sys/class/misc/mtgpio/pin");
		PosUtils.sleep(100);
		mPowerIsOn = true;
	}
	
	public void powerOff() throws RemoteException{
		PosUtils.setExe("echo -wdout "+GPIO_91+" 0 > /sys/class/misc/mtgpio/pin");
		PosUtils.setExe("echo -wdout "+GPIO_60+" 0 > /sys/class/misc/mtgpio/pin");
		PosUtils.setExe("echo -wdout "+GPIO_19+" 0 > /sys/class/misc/mtgpio/pin");
		PosUtils.sleep(100);
		mPowerIsOn = false;
	}
	
	private Handler mUiHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case DIALOG_SHOW:
				showLayoutDialog();
				break;
			}
		};
	};
	
	private void showLayoutDialog(){
		View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_yalayout, null);
		RelativeLayout dialogBtnConfirm = dialogView.findViewById(R.id.btn_layout_yes);
		AlertDialog.Builder layoutDialog = new AlertDialog.Builder(mContext);
		layoutDialog.setView(dialogView);
		mDialog = layoutDialog.create();
		dialogBtnConfirm.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				mDialog.dismiss();
			}
		});
		
		// The system-alert window type lets the dialog appear from a service context that has no
		// activity window.
		mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		mDialog.show();
	}

	/**
	 * Returns true only when the battery is low and the charging status is not 1, so a low battery
	 * while charging still allows printing. The toast is posted to the UI handler because callers
	 * arrive on binder threads.
	 */
	public boolean checkElectricityLow(){
		if(BatteryUtils.electricityLow(mContext)){
			if(BatteryUtils.queryChargingStatus(mContext) == 1){
				return false;
			}else{
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						if(mToast != null){
							mToast.setText(R.string.str_electricity_low);
						}
						mToast.show();
					}
				});
				return true;
			}
		}
		return false;
	}

	/**
	 * Waits up to 2000 ms for a reply. A negative length becomes 'Error:' plus the code and zero
	 * becomes null; AidlPrintImpl maps both to 'unknown'.
	 */
	public String getVersion(){
		Future<String> task = exec.submit(new Callable<String>() {
			
			@Override
			public String call() {
				byte[] receive = new byte[1024];
				int receiveLength = SerialPortUtil.sendReceive(CMD.Version, receive, 2000);
				if(receiveLength < 0){
					return "Error:"+receiveLength;
				}else if(receiveLength > 0){
					return Transform.Bytes2String(Transform.getArray(receive, receiveLength));
				}else{
					return null;
				}
			}
		});
		return ExeUtils.returnString(task);
	}
	
	/**
	 * Tries AutoUpdate.start up to three times, stopping at the first success; the empty branches
	 * only end the chain. Print mode is restored on success, after three failures and on a
	 * RemoteException.
	 */
	public boolean updateFirmware(final String filePath, final UpdateListener listener){
		changModeToUpdate(true);
		try{
			if(AutoUpdate.start(mContext, filePath, listener)){
			}else if(AutoUpdate.start(mContext, filePath, listener)){
			}else if(AutoUpdate.start(mContext, filePath, listener)){
			}else{
				changModeToUpdate(false);
				return false;
			}
		}catch(RemoteException e){
			L.e("_func", e.toString());
			changModeToUpdate(false);
			return false;
		}
		changModeToUpdate(false);
		return true;
	}
	
	public boolean checkPaper(){
		Future<Boolean> task = exec.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return checkPaperImpl();
			}
		});
		return ExeUtils.returnBoolean(task);
	}
	
	/**
	 * Either the first or the last reply byte may report paper. A failed query is retried once. A
	 * second failure clears mHavePaper and, unless the dialog is already showing, asks the UI
	 * handler to show it.
	 */
	private boolean checkPaperImpl(){
		byte[] receive = new byte[1024];
		int receiveLength = SerialPortUtil.sendReceive(CMD.CheckPaper, receive, 2000);
		if (receiveLength > 0 && 
				(havePaper(receive[0]) || havePaper(receive[receiveLength - 1]))) {
			mHavePaper = true;
			return true;
		} else {
			L.d("_func", "re-check");
			receiveLength = SerialPortUtil.sendReceive(CMD.CheckPaper, receive, 2000);
			if (receiveLength > 0 && 
					(havePaper(receive[0]) || havePaper(receive[receiveLength - 1]))) {
				mHavePaper = true;
				return true;
			}else {
				if(mDialog == null || !mDialog.isShowing()){
					L.d("_func", "empty");
					mUiHandler.sendEmptyMessage(DIALOG_SHOW);
				}
				mHavePaper = false;
				return false;
			}
		}
		
	}

	/*
	 * 0x13 使用中
	 * 0x11 继续打印
	 * 0x12 有纸
	 */
	private boolean havePaper(byte state) {
		// When busy, up to BUSY_TRIES one-second receives wait for 0x11, and the paper query is
		// repeated once whether or not 0x11 arrived. Only a fresh 0x12 counts as paper; otherwise
		// the check below returns false, because state is 0x13.
		if (state == 0x13) {
			byte[] receive = new byte[1024];
			int receiveLength = 0;
			int tries = 0;
			// 等待打印机发出 0x11 后重新查询纸张状态
			do {
				receiveLength = SerialPortUtil.receive(receive, 1000);
			} while ((receiveLength <= 0 || receive[0] != 0x11) && ++tries < BUSY_TRIES);
			L.d("_func", "print go on 0x11");
			receiveLength = SerialPortUtil.sendReceive(CMD.CheckPaper, receive, 1000);
			if( receiveLength > 0 && receive[0] == 0x12){
				return true;
			}
		}
		
		if (state == 0x12) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds num newlines, and any num of 1 or less still yields one. For num 3 the loop runs
	 * twice, giving three.
	 */
	public void printLine(int num){
		String line = "\n";
		for(int i=0; i<num-1; i++){
			line = line + "\n";
		}
		printText(line);
	}
	
	public void sendRAWData(final byte[] data) {
		Future<Void> task = exec.submit(new Callable<Void>() {
			@Override
			public Void call() {
				SerialPortUtil.send(data);
				return null;
			}
		});
		
		ExeUtils.returnVoid(task);
	}
	
	public void printText(final String str) {
		Future<Void> task = exec.submit(new Callable<Void>() {
			@Override
			public Void call() {
				SerialPortUtil.send(PosUtils.exchangeUTF8(str));
				return null;
			}
		});
		
		ExeUtils.returnVoid(task);
	}
	
	
	public void printImg(final Bitmap bitmap) {
		Future<Void> task = exec.submit(new Callable<Void>() {
			@Override
			public Void call() {
				printBitmapGrating(PosUtils.sendBWImage(bitmap), bitmap.getWidth(), bitmap.getHeight());
				return null;
			}
		});
		
		ExeUtils.returnVoid(task);
	}
	
	private void printBitmapGrating(byte[] databuffer, int width, int height) {
		// Header bytes 4 to 7 hold bytes per row and row count, low byte first. A 384-pixel-wide,
		// 300-row image gives 48 and 0, then 44 and 1. Only the executor thread calls this, so
		// rewriting the shared array per image stays consistent.
		CMD.BitmapGrating[4] = Transform.IntToBytes(width / 8 % 256)[0];
		CMD.BitmapGrating[5] = Transform.IntToBytes(width / 8 / 256)[0];
		CMD.BitmapGrating[6] = Transform.IntToBytes(height % 256)[0];
		CMD.BitmapGrating[7] = Transform.IntToBytes(height / 256)[0];
		sendData(CMD.BitmapGrating);

		// Each 48-byte chunk is preceded by a busy check; 100 bytes become two full chunks and a
		// 4-byte tail.
		int printBufferSize = 48;
		int count = databuffer.length / printBufferSize;
		int tail = databuffer.length % printBufferSize;
		byte[] buffer = new byte[printBufferSize];
		for (int i = 0; i < count; i++) {
			Arrays.fill(buffer, (byte) 0);
			System.arraycopy(databuffer, i*printBufferSize, buffer, 0, printBufferSize);
			sendData(buffer);
		}
		if (tail > 0) {
			buffer = new byte[tail];
			Arrays.fill(buffer, (byte) 0);
			System.arraycopy(databuffer, databuffer.length - tail, buffer, 0, tail);
			sendData(buffer);
		}
	}

	private void sendData(byte[] buffer) {
		checkBusy();
		SerialPortUtil.send(buffer);
	}


	/**
	 * A 5 ms receive looks for a pending 0x13. If the printer is busy, checkFree runs up to
	 * BUSY_TRIES times until it sees 0x11, and the data is sent afterwards even if 0x11 never
	 * came.
	 */
	private void checkBusy() {
		byte[] receive = new byte[1024];
		int receiveLength = SerialPortUtil.receive(receive, 5);
		if (receiveLength > 0 && receive[0] == 0x13) {
			L.d("_func", "打印忙 0x13");
			for (int tries = 0; tries < BUSY_TRIES && checkFree(); tries++) {}
		}
	}

	/*
	 * return true 睡眠等待
	 * return false 唤醒打印
	 */
	private boolean checkFree() {
		byte[] receive = new byte[1024];
		int receiveLength = SerialPortUtil.receive(receive, 1000);
		if (receiveLength > 0 && receive[0] == 0x11) {
			L.d("_func", "打印继续 0x11");
			return false;
		} else {
			return true;
		}
	}
	
}
