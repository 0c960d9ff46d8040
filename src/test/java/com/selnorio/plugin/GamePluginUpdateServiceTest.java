/*
 * Checks the background update path for a stored plugin. initWithStored puts a given apk in place,
 * starts game 1002 and expects initialisation to succeed at once from the local file. It then
 * waits for the ACTION_UPDATE broadcast, whose update extra lands in the update field.
 * plugin-1.apk is replaced by an apk with versionCode 2 and a plugin service action is recorded,
 * while plugin-2.apk gives "false" and records none. A separate test queries the version check for
 * game 1003 directly.
 */
package com.selnorio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.iqiyi.sdk.platform.GamePlatform;
import com.iqiyi.sdk.platform.GamePlatformTest;
import com.ppsgame.sdk.service.SDKService;
import com.selnorio.plugin.utils.GameConfigs;
import com.selnorio.plugin.utils.GamePluginDownload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GamePluginUpdateServiceTest {

	/**
	 * Volatile so that writes from broadcasts and version callbacks are seen by the polling loop
	 * in runUntil.
	 */
	private volatile String update;

	/** 已存插件 storedApk 时初始化游戏 1002 (服务器持有强制更新的 versionCode 2)，等到更新广播 */
	private Activity initWithStored(String storedApk) throws Exception {
		StubServer.start();
		Host.mountSdCard();
		Host.grantPermissions();
		// Reset so that a later nonzero value can only come from this run.
		SDKService.lastAction = 0;
		Host.storePlugin(storedApk);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				update = intent.getStringExtra("update");
			}
		}, new IntentFilter(GamePluginUpdateService.ACTION_UPDATE));
		GamePlatformTest.InitResult init = new GamePlatformTest.InitResult();
		GamePlatform.getInstance().initPlatform(activity, "1002", init);
		// Checked without waiting, because a stored plugin must report success inside initPlatform
		// itself.
		assertEquals("stored plugin loads at once", "success", init.result);
		assertTrue(Host.runUntil(() -> update != null));
		return activity;
	}

	@Test
	public void forcedUpdateReplacesPluginAndStartsPluginService() throws Exception {
		Activity activity = initWithStored("plugin-1.apk");
		assertEquals("true", update);
		assertTrue(Host.runUntil(() -> SDKService.lastAction == 19));
		// Reads the stored file's versionCode to show that the forced update overwrote it.
		assertEquals(2, activity.getPackageManager().getPackageArchiveInfo(GameConfigs.getPluginApkPath(activity), 0).versionCode);
	}

	/** 游戏 1003 的插件在 https 地址上 */
	@Test
	public void secureDownloadAddressIsOffered() throws Exception {
		StubServer.start();
		// Calls the version check directly, without initialising; the listener records the offered
		// address or "fail".
		GamePluginDownload.checkPluginVersion(RuntimeEnvironment.getApplication(), "1003", 0,
				new GamePluginDownload.PPSPluginUpdateListener() {
					public void onUpdate(String pluginUrl, String pluginVersion, String force_update) {
						update = pluginUrl;
					}

					public void onFail() {
						update = "fail";
					}
				});
		assertTrue(Host.runUntil(() -> update != null));
		assertEquals("https://mobile.game.example/plugins/plugin-1.apk", update);
	}

	@Test
	public void nothingNewerBroadcastsFalse() throws Exception {
		initWithStored("plugin-2.apk");
		assertEquals("false", update);
		// lastAction is still at its reset value, so no plugin service action was recorded.
		assertEquals(0, SDKService.lastAction);
	}
}
