/*
 * Shares the initialisation steps of a platform whose features come from a downloaded plugin apk.
 * handleDownload loads a stored plugin at once and starts GamePluginUpdateService to look for a
 * newer one. Otherwise it checks free space, asks the server for the plugin, downloads it under a
 * progress dialog and loads it. Each path ends in a result call on the static listener, which must
 * be set before these methods run. startPermissionsActivity puts a permission screen first and
 * continues with handleDownload once the user allows.
 */
package com.selnorio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.iqiyi.sdk.platform.GamePlatformCheckPermissionListener;
import com.iqiyi.sdk.platform.GamePlatformInitListener;
import com.iqiyi.sdk.platform.PermissionCheckActivity;
import com.selnorio.plugin.GamePluginUpdateService;
import com.selnorio.plugin.utils.GameConfigs;
import com.selnorio.plugin.utils.GameLog;
import com.selnorio.plugin.utils.GamePluginDownload;

import java.io.File;

public abstract class BasePlatform {

	/**
	 * Being static, this is shared by all instances and holds the listener of the latest
	 * initialisation; if it is null, every result call throws.
	 */
	protected static GamePlatformInitListener listener;

	/**
	 * 加载插件，成功时返回true
	 */
	protected abstract boolean loadPlugin(Activity activity, String gameid, File pluginFile);

	/**
	 * 已有插件时直接加载并后台检查更新，否则检查版本、下载插件后加载
	 */
	protected void handleDownload(final Activity act, final String gameid) {
		File pluginFile = new File(GameConfigs.getPluginApkPath(act));
		if (pluginFile.exists()) {
			GameLog.log_i("load local plugin");
			// The local plugin's result is reported before the update check starts, so the game
			// does not wait on the network.
			initResult(loadPlugin(act, gameid, pluginFile));
			act.startService(new Intent(act, GamePluginUpdateService.class));
			return;
		}
		// Space is checked only on the download path; a stored plugin loads even when space is
		// short.
		if (!GamePluginDownload.isAvaiableSpace()) {
			listener.onFail(GameConfigs.getSpaceErrorString());
			return;
		}
		// Every callback below dismisses the dialog before reporting, so the dialog does not
		// outlive the result.
		final ProgressDialog dialog = ProgressDialog.show(act, null, GameConfigs.getLoadingString());
		GamePluginDownload.checkPluginVersion(act, gameid, 0, new GamePluginDownload.PPSPluginUpdateListener() {

			@Override
			public void onUpdate(String pluginUrl, String pluginVersion, String force_update) {
				GamePluginDownload.downloadPlugin(act, GameConfigs.PLUGIN_FILE_NAME, pluginUrl, pluginVersion,
						force_update, new GamePluginDownload.PPSPluginDownloadListener() {

							@Override
							public void onSuccess(File plugin) {
								dialog.dismiss();
								initResult(loadPlugin(act, gameid, plugin));
							}

							@Override
							public void onFail() {
								dialog.dismiss();
								initResult(false);
							}
						});
			}

			@Override
			public void onFail() {
				dialog.dismiss();
				initResult(false);
			}
		});
	}

	/**
	 * Maps the load outcome to the listener: true gives onSuccess, and false gives onFail with the
	 * init error string.
	 */
	private void initResult(boolean loaded) {
		if (loaded) {
			listener.onSuccess();
		} else {
			listener.onFail(GameConfigs.getInitErrorString());
		}
	}

	/**
	 * 打开权限申请页面，允许后继续初始化
	 */
	protected void startPermissionsActivity(final Activity act) {
		// The permission listener is set before the screen starts so that the screen can report to
		// it. onAllow reads GameConfigs.GAMEID rather than a passed id, so that field must already
		// hold the game id.
		PermissionCheckActivity.setPermissionListener(new GamePlatformCheckPermissionListener() {

			@Override
			public void onAllow() {
				handleDownload(act, GameConfigs.GAMEID);
			}

			@Override
			public void onDeny() {
				listener.onFail(GameConfigs.getUnPermissionString());
			}
		});
		act.startActivity(new Intent(act, PermissionCheckActivity.class));
	}
}
