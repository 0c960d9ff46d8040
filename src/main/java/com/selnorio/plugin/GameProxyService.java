/*
 * Declared in the manifest in place of a service that lives in a plugin apk. On the first start
 * command it reads the plugin package and class from the intent extras, loads that class through
 * the package's class loader, attaches it and calls its onCreate. Every start command is then
 * passed to the plugin, and so is onDestroy. The package must already be loaded in
 * GamePluginManager; otherwise the lookup fails and the service stops itself.
 */
package com.selnorio.plugin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.selnorio.plugin.internal.GamePluginManager;
import com.selnorio.plugin.internal.GamePluginPackage;
import com.selnorio.plugin.internal.GameServiceAttachable;
import com.selnorio.plugin.utils.GameConstants;
import com.selnorio.plugin.utils.GameLog;

/**
 * 代理Service：用插件的ClassLoader加载插件Service，并转发调用
 */
public class GameProxyService extends Service implements GameServiceAttachable {

	private GameServicePlugin mRemoteService;
	private GamePluginManager mPluginManager;

	@Override
	public void attach(GameServicePlugin plugin, GamePluginManager manager) {
		mRemoteService = plugin;
		mPluginManager = manager;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service works only when started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Loading happens once per service instance; later commands reuse the attached plugin and
		// ignore the extras.
		if (mRemoteService == null) {
			String packageName = intent.getStringExtra(GameConstants.EXTRA_PACKAGE);
			String className = intent.getStringExtra(GameConstants.EXTRA_CLASS);
			GamePluginManager manager = GamePluginManager.getInstance(this);
			GamePluginPackage pluginPackage = manager.getPackage(packageName);
			try {
				Class<?> c = pluginPackage.classLoader.loadClass(className);
				attach((GameServicePlugin) c.newInstance(), manager);
			} catch (Exception e) {
				GameLog.log_i("load plugin service fail : " + className);
				e.printStackTrace();
				stopSelf();
				return START_NOT_STICKY;
			}
			// onCreate is passed on only after a successful attach, so the plugin sees onCreate
			// before its first start command.
			mRemoteService.onCreate();
		}
		return mRemoteService.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (mRemoteService != null) {
			mRemoteService.onDestroy();
		}
		super.onDestroy();
	}
}
