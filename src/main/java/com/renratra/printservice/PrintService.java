/*
 * Android service that hands out the printing binder; creating it gives the shared PrintManage its
 * context before any bind can use it.
 */
package com.renratra.printservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renratra.printservice.impl.AidlPrintImpl;
import com.renratra.printservice.impl.PrintManage;

public class PrintService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		// On the main thread: PrintManage builds its Handler here
		PrintManage.getInstance().setContext(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder object on each bind; the intent is not looked at.
		return new AidlPrintImpl();
	}
}
