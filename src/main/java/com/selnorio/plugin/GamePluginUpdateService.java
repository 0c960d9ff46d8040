/*
 * Checks whether the plugin package stored on disk is out of date and, if it is, downloads a newer
 * one, all from onCreate. The version code read from the stored archive goes to the version check,
 * and its callbacks decide between downloading and finishing. Download results and the no-update
 * answer are broadcast as ACTION_UPDATE with an "update" extra, and each path shown ends in
 * stopSelf.
 */
package com.selnorio.plugin;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.widget.Toast;

import com.selnorio.plugin.utils.GameConfigs;
import com.selnorio.plugin.utils.GameLog;
import com.selnorio.plugin.utils.GamePluginDownload;

import java.io.File;

public class GamePluginUpdateService extends Service {
	public static final String ACTION_UPDATE = "action.update";

	/**
	 * Binding is not supported, so the service is only started; because the work runs in onCreate,
	 * a start while it is still alive does not check again.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		GameLog.log_i("DLPluginUpdateService onCreate");
		// 获取当前插件包的版本信息
		String pluginApkPath = GamePluginDownload.getPluginPath(this) + "/" + GameConfigs.PLUGIN_FILE_NAME + ".apk";
		PackageInfo info = getPackageManager().getPackageArchiveInfo(pluginApkPath,
				PackageManager.GET_ACTIVITIES);
		// If the archive is absent or cannot be parsed, there is no version to compare, so the
		// service ends without any broadcast.
		if (info == null) {
			stopSelf();
			return;
		}
		int pluginVersion = info.versionCode;
		GamePluginDownload.checkPluginVersion(this, GameConfigs.GAMEID, pluginVersion,
				new GamePluginDownload.PPSPluginUpdateListener() {

					@Override
					public void onUpdate(String path,String plugin_version,final String force_update) {
						GameLog.log_i("PPSGameSDK 发现新版本");
						// Low storage shows a toast and stops without a broadcast, so receivers of
						// ACTION_UPDATE hear nothing in this case.
						if (!GamePluginDownload.isAvaiableSpace()) {
							Toast.makeText(GamePluginUpdateService.this, GameConfigs.getSpaceErrorString(), Toast.LENGTH_SHORT).show();
							stopSelf();
							return;
						}
						// 下载更新
						GamePluginDownload.downloadPlugin(GamePluginUpdateService.this, GameConfigs.PLUGIN_FILE_NAME, path,
								plugin_version,force_update,
								new GamePluginDownload.PPSPluginDownloadListener() {

									@Override
									public void onSuccess(File f) {
										GameLog.log_i("更新完成");
										Intent intent = new Intent();
										intent.setAction(ACTION_UPDATE);
										// Only the value "1" marks a forced update; any other
										// value sends "false", the same as the failure paths.
										if(force_update.equals("1")){
											GameLog.log_i("send force update plugin broadcast");
											intent.putExtra("update", "true");
										}else{
											intent.putExtra("update", "false");
										}
										sendBroadcast(intent);
										stopSelf();
									}

									@Override
									public void onFail() {
										GameLog.log_i("更新失败");
										Intent intent = new Intent();
										intent.setAction(ACTION_UPDATE);
										intent.putExtra("update", "false");
										sendBroadcast(intent);
										stopSelf();
									}
								});
					}

					@Override
					public void onFail() {
						GameLog.log_i("PPSGameSDK 当前是最新版本");
						Intent intent = new Intent();
						intent.setAction(ACTION_UPDATE);
						intent.putExtra("update", "false");
						sendBroadcast(intent);
						stopSelf();
					}
				});
	}
}
