/*
 * Reports battery level and charger state using the Android battery service and the sticky
 * battery-changed broadcast.
 */
package com.renratra.printservice.impl.support;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

public class BatteryUtils {
	/**
	 * Percentage threshold: levels below 20 count as low, while 20 itself does not.
	 */
	private static final int LOW_ELECTRICITY = 20;// 低电量

	/**
	 * 注意：此方法仅支持API LEVEL 21
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static int getElectricity(Context context) {
		BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
		// BATTERY_PROPERTY_CAPACITY gives the remaining charge as a whole percentage.
		return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
	}

	public static boolean electricityLow(Context context) {
		return getElectricity(context) < LOW_ELECTRICITY;
	}

	public static boolean charging(Context context) {
		// Registering a null receiver returns the latest sticky battery broadcast without
		// subscribing to future ones.
		Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// The default of -1 applies when the extra is missing; it matches neither status, so the
		// result is false.
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// A full battery still counts as charging.
		return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
	}

	/**
	 * Charging is checked first, so a plugged-in device that is neither charging nor full reports
	 * 0. A plug type other than USB or AC, such as wireless, also gives 0.
	 */
	public static int queryChargingStatus(Context context) {
		int status = 0;// 0:no connect;1:ac connect;2:usb connect
		if (BatteryUtils.charging(context)) {
			Intent statusIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int chargePlug = statusIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
			boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

			if (usbCharge) {
				status = 2;
			} else if (acCharge) {
				status = 1;
			}
		}
		return status;
	}

}
