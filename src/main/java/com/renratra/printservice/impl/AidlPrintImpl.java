/*
 * Binder-side implementation of the AidlPrint interface that forwards each remote call to the
 * PrintManage singleton. Print calls are dropped without notice when the battery is low and not
 * charging, or while the printer is in firmware update mode. Status queries return placeholder
 * values in update mode. getVersion also rewrites a trailing build timestamp into a compact digit
 * form. updateFirmware passes straight through because PrintManage switches modes itself.
 */
package com.renratra.printservice.impl;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.renratra.printservice.AidlPrint;
import com.renratra.printservice.UpdateListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class AidlPrintImpl extends AidlPrint.Stub{
	
	public AidlPrintImpl(){
		
	}

	@Override
	public void printLine(int num) throws RemoteException {
		// Returns without printing; checkElectricityLow has already posted a low-battery toast.
		if(PrintManage.getInstance().checkElectricityLow()){
			return;
		}
		if(PrintManage.getInstance().getUpdateMode()){
			return;
		}
		PrintManage.getInstance().printLine(num);
	}

	@Override
	public void printText(String str) throws RemoteException {
		if(PrintManage.getInstance().checkElectricityLow()){
			return;
		}
		if(PrintManage.getInstance().getUpdateMode()){
			return;
		}
		PrintManage.getInstance().printText(str);
	}

	@Override
	public void printImg(Bitmap bitmap) throws RemoteException {
		if(PrintManage.getInstance().checkElectricityLow()){
			return;
		}
		if(PrintManage.getInstance().getUpdateMode()){
			return;
		}
		PrintManage.getInstance().printImg(bitmap);
	}

	@Override
	public boolean checkPaper() throws RemoteException {
		if(PrintManage.getInstance().getUpdateMode()){
			return false;
		}
		return PrintManage.getInstance().checkPaper();
	}

	@Override
	public String getVersion() throws RemoteException {
		if(PrintManage.getInstance().getUpdateMode()){
			return "";
		}
		String version = PrintManage.getInstance().getVersion();
		if(version != null){
			// Only a version ending in ')' carries a timestamp; an error text from PrintManage
			// such as 'Error:-1' falls through to 'unknown'.
			String suffix = version.substring(version.length()-1);
			if(suffix.equals(")")){
				String orderDate = version.substring(version.indexOf("("));
				SimpleDateFormat oldformat = new SimpleDateFormat("(MMM dd yyyy - HH:mm:ss)", Locale.ENGLISH);
				SimpleDateFormat newformat = new SimpleDateFormat("yyMMddHH", Locale.ENGLISH);
				try {
					// Turns the parenthesised '(MMM dd yyyy - HH:mm:ss)' suffix into eight digits:
					// two-digit year, month, day and hour, dropping minutes and seconds. If
					// parsing fails, the raw parenthesised text is returned instead.
					return newformat.format(oldformat.parse(orderDate));
				} catch (ParseException e) {
					e.printStackTrace();
					return orderDate;
				}
			}
		}
		return "unknown";
	}

	@Override
	public boolean updateFirmware(String filePath, UpdateListener listener)
			throws RemoteException {
		return PrintManage.getInstance().updateFirmware(filePath, listener);
	}

	@Override
	public void sendRAWData(byte[] data) throws RemoteException {
		if(PrintManage.getInstance().getUpdateMode()){
			return;
		}
		PrintManage.getInstance().sendRAWData(data);
	}
}
