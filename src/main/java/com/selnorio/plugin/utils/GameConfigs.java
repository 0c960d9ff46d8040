/*
 * Holds the plugin's shared static settings and helpers used by the update and download code. The
 * static fields are set at runtime and then read when building the plugin path and the update URL.
 * The helpers cover localized messages, the update URL, SDK and plugin versions, a device
 * identifier from the IMEI or a hashed MAC address, MD5 hex encoding, and appending encoded query
 * parameters. A small preferences store remembers a modification time for each native library.
 */
package com.selnorio.plugin.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.iqiyi.sdk.platform.GamePlatformConstans;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class GameConfigs {
	public final static String VERSION = "5.9.0"; // 插件
	
	/**
	 * Empty until assigned at runtime; getUpdateUrl, getPluginApkPath and the update service read
	 * these values, so they must be set first.
	 */
	public static String GAMEID = "";
	public static String PLUGIN_FILE_NAME = "";
	public static String QIPU_ID = "";
	public static String GAME_NAME = "";
	public static String GAME_TYPE = "";		//游戏平台
	public static String OP_MODEL = "";			//游戏运营模式
	public static boolean SINGLE = false;		//是否是单机侧栏接入
	public static int SINGLE_TYPE = 0;		//单机侧栏类型
	public static final boolean LOG = false;
	/**
	 * Defaults to the class loader that loaded GameConstants.
	 */
	public static ClassLoader sPluginClassloader = GameConstants.class.getClassLoader();
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setSoLastModifiedTime(Context cxt, String soName,
			long modifiedTime) {
			// Stores the time under the library name in a multi-process preferences file; apply
			// writes asynchronously.
			SharedPreferences sp = cxt.getSharedPreferences("dynamic_load_configs", Context.MODE_MULTI_PROCESS);
				sp.edit().putLong(soName, modifiedTime).apply();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static long getSoLastModifiedTime(Context cxt, String soName) {
		SharedPreferences sp = cxt.getSharedPreferences("dynamic_load_configs", Context.MODE_MULTI_PROCESS);
			// Returns 0 when no time was ever stored for this name.
			return sp.getLong(soName, 0);
	}
	
	public static String getInitErrorString(){
		// The Taiwan setting selects the traditional-script message, and every other country gets
		// the simplified one; the three helpers below follow the same rule.
		if(GamePlatformConstans.defaultCountry == GamePlatformConstans.Country.Taiwan){
			return "初始化失敗";
		}else
			return "初始化失败";
	}
	
	public static String getLoadingString(){
		if(GamePlatformConstans.defaultCountry == GamePlatformConstans.Country.Taiwan){
			return "正在加載資源";
		}else{
			return "正在加载资源";
		}
	}
	
	public static String getSpaceErrorString(){
		if(GamePlatformConstans.defaultCountry == GamePlatformConstans.Country.Taiwan){
			return "SD卡存儲空間不足";
		}else{
			return "SD卡存储空间不足";
		}
	}
	
	public static String getUnPermissionString(){
		if(GamePlatformConstans.defaultCountry == GamePlatformConstans.Country.Taiwan){
			return "取消了授權";
		}else{
			return "取消了授权";
		}
	}

	public static String getUpdateUrl(String gameid, String sdkVersion, String pluginVersion)

	{
		// SINGLE selects the single-player endpoint, which also sends SINGLE_TYPE as sdk_type;
		// otherwise DEBUG picks between two hosts. The random parameter uses the current
		// milliseconds, so each request URL differs.
		if(SINGLE){
			return "http://mobile.game.example/api_sidebar_sdk/getSinglePlugin?game_id="+gameid+"&sdk_version="+sdkVersion+"&version="+pluginVersion
					+"&sdk_type="+SINGLE_TYPE+"&random="+System.currentTimeMillis();
		}else{
			if(GamePlatformConstans.DEBUG){
				return "http://qc.mobile.game.example/api_sidebar_sdk/getPlugin?game_id="+gameid+"&sdk_version="+sdkVersion+"&version="+pluginVersion+"&random="+System.currentTimeMillis();
			}else{
				return "http://mobile.game.example/api_sidebar_sdk/getPlugin?game_id="+gameid+"&sdk_version="+sdkVersion+"&version="+pluginVersion+"&random="+System.currentTimeMillis();
			}
		}
	}
	
	public static String getPluginApkPath(Context context){
		String path = GamePluginDownload.getPluginPath(context);
		return path+"/"+PLUGIN_FILE_NAME+".apk";
	}
	public static String getSdkVersion(){
		// Falls back to the built-in VERSION when the platform SDK version is null or empty.
		if(TextUtils.isEmpty(GamePlatformConstans.SDKVERSION)){
			return VERSION;
		}else{
			return GamePlatformConstans.SDKVERSION;
		}
	}
	
	public static String getPluginVersion(){
		return VERSION;
	}

	@SuppressWarnings({ "unused", "static-access" })
	public static String getQiYiID(Context context) {
		// Tries the IMEI first, then the MD5 of the MAC address. That digest is a 32-character hex
		// string even when no MAC is found, so "" results only if MD5 is unavailable.
		if (!TextUtils.isEmpty(getPhoneImei(context))) {
			return getPhoneImei(context);
		} else if (!TextUtils.isEmpty(getMD5MacAdress(context))) {
			return getMD5MacAdress(context);
		} else {
			return "";
		}
	}

	/* 以下两个方法为获取qiyiid */
	public static String getPhoneImei(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	@SuppressWarnings("static-access")
	public static String getMD5MacAdress(Context context) {
		WifiManager wifi = (WifiManager) context
				.getSystemService(context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String macAdress = info.getMacAddress();
		if (macAdress != null) {
			// Strips the colons and uppercases the MAC, so both formats hash alike; for example,
			// "aa:bb:cc:00:11:22" becomes "AABBCC001122".
			macAdress = macAdress.replace(":", "").toUpperCase();
		} else {
			macAdress = "";
		}
		return stringToMd5(macAdress);
	}

	public static String stringToMd5(String plainText) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(plainText.getBytes());
			byte[] b = md.digest();
			int i;
			StringBuffer buf = new StringBuffer("");
			for (int offset = 0; offset < b.length; offset++) {
				// Java bytes are signed, so adding 256 maps a negative value to 0..255; for
				// example, -1 becomes 255, which gives "ff".
				i = b[offset];
				if (i < 0)
					i += 256;
				String temp = Integer.toHexString(i);
				// Pads single-digit values so each byte yields exactly two hex characters; for
				// example, 5 becomes "05", and the full digest becomes 32 characters.
				if (i <= 0xF)
					temp = "0" + temp;
				buf.append(temp);
			}
			return buf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	public static String getUrlWithParams(String base, Map<String, String> params) {
        final String paramsEncoding = "UTF-8";
        StringBuilder encodedParams = new StringBuilder();
        // Entries with null values are skipped. Keys and values are URL-encoded, so {"k": "v w"}
        // on base "a" gives "a?k=v+w".
        if(params != null && params.size() > 0){       	
	        try {
	            for (Map.Entry<String, String> entry : params.entrySet()) {
	            	if(entry.getValue() != null){
		                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
		                encodedParams.append('=');
		                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
		                encodedParams.append('&');
	            	}
	            }
	        } catch (UnsupportedEncodingException uee) {
	            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
	        }
	        
	        // Uses "?" when the base has no query yet and "&" otherwise; the substring drops the
	        // trailing "&" left by the loop.
	        if(base.indexOf("?") == -1){
	        	base = base + "?" + encodedParams.substring(0, encodedParams.length() - 1);
	        }else{
	        	base = base + "&" + encodedParams.substring(0, encodedParams.length() - 1);
	        }
        }
        return base;
    }

}
