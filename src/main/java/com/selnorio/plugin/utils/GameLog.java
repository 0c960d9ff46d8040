/*
 * Writes info and debug messages under one tag, but only while GameConfigs.LOG is true; otherwise
 * messages are dropped.
 */
package com.selnorio.plugin.utils;

import android.util.Log;

public class GameLog {
	private static final String TAG = "GamePlatform";

	public static void log_i(String msg) {
		if (GameConfigs.LOG) {
			Log.i(TAG, msg);
		}
	}

	public static void log_d(String msg) {
		if (GameConfigs.LOG) {
			Log.d(TAG, msg);
		}
	}
}
