/*
 * Keeps one instance, created on the first call while holding the class lock. getSerial returns
 * the device's Build.SERIAL.
 */
package com.talsavia.pdk.api;

import android.content.Context;
import android.os.Build;

public class DeviceIdProvider {
	private static DeviceIdProvider instance = null;

	public static synchronized DeviceIdProvider getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceIdProvider();
		}
		return instance;
	}

	public String getSerial() {
		return Build.SERIAL;
	}
}
