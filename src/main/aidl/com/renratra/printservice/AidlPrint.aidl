package com.renratra.printservice;

import android.graphics.Bitmap;
import com.renratra.printservice.UpdateListener;

interface AidlPrint {
	void printLine(int num);
	void printText(String str);
	void printImg(in Bitmap bitmap);
	boolean checkPaper();
	String getVersion();
	boolean updateFirmware(String filePath, UpdateListener listener);
	void sendRAWData(in byte[] data);
}
