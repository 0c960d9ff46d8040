/*
 * Static helpers for request values: UTF-8 URL encoding, the device model, the OS release and the
 * channel id from the app's manifest meta-data.
 */
package com.selnorio.plugin.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GameUtils {

	public static String stringToEncode(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return str;
		}
	}

	public static String getDeviceType() {
		return Build.MODEL;
	}

	/**
	 * 渠道号，取自游戏AndroidManifest中的meta-data "qd_source"，没有时为空串
	 */
	public static String getSourceId(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get("qd_source") != null) {
				// String.valueOf keeps numeric meta-data usable, since a number in the manifest is
				// read back as a number rather than a string.
				return String.valueOf(info.metaData.get("qd_source"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// An empty string is also returned when the package lookup fails.
		return "";
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}
}
