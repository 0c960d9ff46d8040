/*
 * Lifecycle methods that a plugin service implements; GameProxyService calls them from its own
 * lifecycle.
 */
package com.selnorio.plugin;

import android.content.Intent;

/**
 * 插件中的Service实现此接口，由代理Service转发调用
 */
public interface GameServicePlugin {
	public void onCreate();
	public int onStartCommand(Intent intent, int flags, int startId);
	public void onDestroy();
}
