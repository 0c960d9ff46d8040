/*
 * Loads a separately downloaded plugin APK and then forwards the game's calls to it. initPlatform
 * stores the game id and listener, checks runtime permissions, and starts the download through
 * handleDownload, which also launches GamePushAdsService. loadPlugin overrides the base-class
 * hook: it loads the APK, creates the plugin's controller by reflection and keeps it in the static
 * api field. Until api is set, each wrapper returns 9, false or null, or does nothing. Calls made
 * before the plugin is loaded therefore have no effect.
 */
package com.iqiyi.sdk.platform;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.iqiyi.sdk.listener.LoginListener;
import com.iqiyi.sdk.listener.PayListener;
import com.selnorio.BasePlatform;
import com.selnorio.plugin.GamePluginUpdateService;
import com.selnorio.plugin.internal.GameIntent;
import com.selnorio.plugin.internal.GamePluginManager;
import com.selnorio.plugin.internal.GamePluginPackage;
import com.selnorio.plugin.utils.GameConfigs;
import com.selnorio.plugin.utils.GameLog;
import com.selnorio.plugin.utils.GamePluginDownload;
import com.selnorio.plugin.utils.PingBackController;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class GamePlatform extends BasePlatform {

	private static final String PLUGIN_PACKAGE_NAME = "com.ppsgame.sdk";
	private static final String PLUGIN_CLASS_NAME = "com.ppsgame.sdk.controller.OpenController";
	private static final String PLUGIN_SERVICE_CLASS_NAME = "com.ppsgame.sdk.service.SDKService";

	/**
	 * This singleton is created on the first getInstance call. The private constructor makes
	 * getInstance the only way to get an instance.
	 */
	private static GamePlatform ppsPlatform;
	/**
	 * This is the plugin controller that every wrapper method uses. It stays null until loadPlugin
	 * succeeds and is replaced if loadPlugin succeeds again.
	 */
	private static GamePlatformSDKApi api;

	protected static String type = "-1";
	protected static String level = "-1";

	public static GamePlatform getInstance() {
		if (ppsPlatform == null) {
			ppsPlatform = new GamePlatform();
		}
		return ppsPlatform;
	}

	/**
	 * This runs once per singleton and sets China as the default country in the shared constants
	 * before any other setup.
	 */
	private GamePlatform() {
		GamePlatformConstans.defaultCountry = GamePlatformConstans.Country.China;
	}

	/**
	 * The push-ads service starts with the game id before the base download runs, so ad fetching
	 * does not depend on the plugin download.
	 */
	@Override
	protected void handleDownload(Activity act, String gameid) {
		// 开启Push AD Service
		Intent pushIntent = new Intent(act, GamePushAdsService.class);
		pushIntent.putExtra("game_id", gameid);
		act.startService(pushIntent);
		// 调用底层method
		super.handleDownload(act, gameid);
	}

	/**
	 * Returns true only after the package is found, the controller is created and initialised, and
	 * the update receiver is registered. A missing package or a reflection failure returns false.
	 */
	@Override
	protected boolean loadPlugin(Activity activity, String gameid, File pluginFile) {

		GamePluginManager.getInstance(activity).loadApk(pluginFile.getAbsolutePath());
		try {

			// The lookup key is PLUGIN_PACKAGE_NAME, not the file path. The APK loaded just before
			// must declare that package, or this returns null.
			final GamePluginPackage pluginPackage = GamePluginManager.getInstance(activity)
					.getPackage(PLUGIN_PACKAGE_NAME);
			if(pluginPackage == null){
				return false;
			}
			/**
			 *初始化IQIYI SDK
			 */
			GamePlatformConstans.SDKVERSION = pluginPackage.packageInfo.versionName;
			PingBackController.getInstance().beginInitPB(activity);

			// The class is loaded through the plugin package's own class loader. newInstance needs
			// an accessible no-argument constructor, and the cast needs the class to implement
			// GamePlatformSDKApi.
			Class<?> c = pluginPackage.classLoader.loadClass(PLUGIN_CLASS_NAME);

			api = (GamePlatformSDKApi) c.newInstance();
			api.setMVersion(GameConfigs.VERSION);
			// The plugin is initialised with a null listener, so its init callbacks do not come
			// back through this call.
			api.initPlatform(activity, gameid, null);

			IntentFilter filter = new IntentFilter();
			filter.addAction(GamePluginUpdateService.ACTION_UPDATE);
			// Only an "update" extra equal to "true" starts the plugin service, with action 19.
			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.hasExtra("update")) {
						if (intent.getStringExtra("update").equals("true")) {
							try {
								Class<?> class1 = pluginPackage.classLoader.loadClass(PLUGIN_SERVICE_CLASS_NAME);
								GamePluginManager pluginManager = GamePluginManager.getInstance(activity);
								GameIntent dlIntent = new GameIntent(PLUGIN_PACKAGE_NAME, class1);
								dlIntent.putExtra("action", 19);
								pluginManager.startPluginService(activity, dlIntent);
							} catch (ClassNotFoundException e1) {
								e1.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Unregistering sits outside the update check. The first ACTION_UPDATE
					// broadcast therefore uses up the receiver, even when the extra is missing or
					// not "true".
					context.unregisterReceiver(this);
				}
			};
			activity.registerReceiver(receiver, filter);
			return true;

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * On Android 6.0 and above, a missing permission opens the permission screen instead of
	 * starting the download at once. It returns 10 on every path, so the return value does not
	 * show whether the plugin loaded.
	 */
	public int initPlatform(Activity activity, String gameId, GamePlatformInitListener listener) {

		GameLog.log_i("SDK VERSION : " + GameConfigs.VERSION);
		GamePlatform.listener = listener;
		GameConfigs.GAMEID = gameId;
		GameConfigs.PLUGIN_FILE_NAME = GamePluginDownload.SDK_PLUGIN_NAME;


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (PermissionCheckActivity.checkPermission(activity)) {
				handleDownload(activity, gameId);
			} else {
				startPermissionsActivity(activity);
			}
		} else {
			handleDownload(activity, gameId);
		}

		return 10;
	}

	/**
	 * Every wrapper below follows the same pattern: it forwards to api when api is set, and
	 * otherwise returns 9, false or null, or does nothing.
	 */
	public void initQQLogin(String appId, String unionAppId, String reserve) {
		if (api != null) {
			api.initQQLogin(appId, unionAppId, reserve);
		}
	}

	public int createRole(Context mContext, String serverId) {
		if (api != null) {
			return api.createRole(mContext, serverId);
		}
		return 9;
	}

	public int enterGame(Context mContext, String serverId) {
		if (api != null) {
			return api.enterGame(mContext, serverId);
		}
		return 9;
	}

	public String getSDKVersion() {
		return GameConfigs.VERSION;
	}

	public int iqiyiUserLogin(Activity mActivity) {
		if (api != null) {
			return api.ppsLogin(mActivity);
		}

		return 9;
	}

	public int iqiyiUserLogout(Activity mActivity) {
		if (api != null) {
			return api.ppsLogout(mActivity);
		}

		return 9;
	}

	public int iqiyiAccountCenter(Activity mActivity) {
		if (api != null) {
			return api.ppsAccountCenter(mActivity);
		}

		return 9;
	}

	public int iqiyiPayment(Activity mActivity, String roleId, String serverId, String userData) {
		if (api != null) {
			return api.ppsPayment(mActivity, roleId, serverId, userData);
		}

		return 9;
	}

	/**
	 * This overload also forwards an explicit money value to the plugin.
	 */
	public int iqiyiPayment(Activity mActivity, int money, String roleId, String serverId, String userData) {
		if (api != null) {
			return api.ppsPayment(mActivity, money, roleId, serverId, userData);
		}
		return 9;
	}

	public int iqiyiChangeAccount(Activity mActivity) {
		if (api != null) {
			return api.ppsChangeAccount(mActivity);
		}

		return 9;
	}

	public boolean isLogin() {
		if (api != null) {
			return api.isLogin();
		}
		return false;
	}

	public void initSliderBar(Activity mActivity) {
		if (api != null) {
			api.initSliderBar(mActivity);
		}
	}

	public void addLoginListener(LoginListener loginListener) {
		if (api != null) {
			api.addLoginListener(loginListener);
		}
	}

	public void addPaymentListener(PayListener payListener) {
		if (api != null) {
			api.addPaymentListener(payListener);

		}
	}

	/**
	 * Returns the plugin's getQIYIInfo object directly, or null before the plugin is loaded.
	 */
	public JSONObject getQIYIType() throws JSONException {

		if (api != null) {
			return api.getQIYIInfo();
		}
		return null;
	}


	/**
	 * If the plugin is not loaded yet, nothing is forwarded and cb is never called.
	 */
	public void getQIYIInfoAsync(Activity activity, QIYIInfoCallBack cb) {
		if (api != null) {
			api.getQIYIInfoAsync(activity,  cb);
		}
	}


}
