/*
 * Pairs a plugin apk's package info with the class loader built for it. GamePluginManager stores
 * these by package name, and GameProxyService loads plugin classes through classLoader.
 */
package com.selnorio.plugin.internal;

import android.content.pm.PackageInfo;

import dalvik.system.DexClassLoader;

/**
 * 已加载的插件包
 */
public class GamePluginPackage {
	public PackageInfo packageInfo;
	public DexClassLoader classLoader;

	public GamePluginPackage(PackageInfo packageInfo, DexClassLoader classLoader) {
		this.packageInfo = packageInfo;
		this.classLoader = classLoader;
	}
}
