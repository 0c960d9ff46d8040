/*
 * Keeps one process-wide registry of loaded plugin packages keyed by package name. loadApk parses
 * an apk and builds its class loader, and getPackage finds it later. startPluginService redirects
 * a GameIntent to GameProxyService, which looks the package up here. A package must therefore be
 * loaded before its service is started.
 */
package com.selnorio.plugin.internal;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.selnorio.plugin.GameProxyService;
import com.selnorio.plugin.utils.GameLog;

import dalvik.system.DexClassLoader;

import java.util.HashMap;

/**
 * 插件管理：加载插件apk，启动插件Service
 */
public class GamePluginManager {

	private static GamePluginManager sInstance;
	private Context mContext;
	private final HashMap<String, GamePluginPackage> mPackagesHolder = new HashMap<String, GamePluginPackage>();

	/**
	 * Lazy singleton without locking. Every call replaces the stored context with the caller's
	 * application context, so the instance never holds an activity.
	 */
	public static GamePluginManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GamePluginManager();
		}
		sInstance.mContext = context.getApplicationContext();
		return sInstance;
	}

	/**
	 * 读取插件apk的包信息，创建它的ClassLoader
	 * @param dexPath 插件apk路径
	 * @return 插件包，无法解析时为null
	 */
	public GamePluginPackage loadApk(String dexPath) {
		PackageInfo packageInfo = mContext.getPackageManager().getPackageArchiveInfo(dexPath, 0);
		if (packageInfo == null) {
			GameLog.log_i("loadApk fail : " + dexPath);
			return null;
		}
		// Optimised dex goes to the app's private dex directory. The host's class loader is the
		// parent, so classes found there resolve to the host's copies first.
		String dexOutputPath = mContext.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath();
		DexClassLoader classLoader = new DexClassLoader(dexPath, dexOutputPath, null, mContext.getClassLoader());
		GamePluginPackage pluginPackage = new GamePluginPackage(packageInfo, classLoader);
		// Loading the same package again replaces the earlier entry and its class loader.
		mPackagesHolder.put(packageInfo.packageName, pluginPackage);
		return pluginPackage;
	}

	public GamePluginPackage getPackage(String packageName) {
		return mPackagesHolder.get(packageName);
	}

	/**
	 * 通过代理Service启动插件中的Service
	 */
	public void startPluginService(Context context, GameIntent intent) {
		// Replaces any target already on the intent; the plugin class travels only in the extras.
		intent.setClass(context, GameProxyService.class);
		context.startService(intent);
	}
}
