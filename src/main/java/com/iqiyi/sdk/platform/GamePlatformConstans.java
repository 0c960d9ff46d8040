/*
 * Holds process-wide mutable settings: a debug flag, the loaded plugin's version and the default
 * country.
 */
package com.iqiyi.sdk.platform;

public class GamePlatformConstans {
	public static boolean DEBUG = false;
	/* 插件版本，加载插件后为插件的versionName */
	public static String SDKVERSION = "";
	public static Country defaultCountry = Country.China;

	public enum Country {
		China, Taiwan
	}
}
