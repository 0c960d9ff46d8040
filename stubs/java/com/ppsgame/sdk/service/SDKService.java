/* 替身：下载的插件 apk 中的 SDKService，记下启动它的 action */
package com.ppsgame.sdk.service;

import android.app.Service;
import android.content.Intent;

import com.selnorio.plugin.GameServicePlugin;

public class SDKService implements GameServicePlugin {

	/** 最近一次启动的 action，没有时为 0 */
	public static int lastAction;

	@Override
	public void onCreate() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastAction = intent.getIntExtra("action", 0);
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
	}
}
