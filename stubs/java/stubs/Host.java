/*
 * 替身：Android 宿主（设备和系统）在 Robolectric 之外的一份：SD 卡和空间、时钟 (时区)、权限、用户在权限页面上的回答，
 * 启动 SDK 请求的 Activity 和 Service，空转主线程。示例和测试都用它。
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.selnorio.plugin.utils.GameConfigs;
import com.selnorio.plugin.utils.GamePluginDownload;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.res.android.ApkAssetsCache;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Every requested permission gets the same answer at once, taken from userAllows, and a second
 * dialog is counted only when the activity asks again after that answer. A real device instead
 * waits for the user, who may answer each permission separately.
 */
public class Host {

	public static final String[] PERMISSIONS = { Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE };
	/** 用户在权限页面上是否允许 */
	public static boolean userAllows = true;
	/** 设备显示过的权限对话框数 */
	public static int permissionDialogs;

	/** 插上 SD 卡，可用空间 256MB */
	public static void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 65536, 65536, 65536);
	}

	/** 设备时钟：把默认时区设成本地时间离下一个 0 点还差 seconds 秒；TimeZone.setDefault(null) 还原 */
	public static void clockBeforeMidnight(int seconds) {
		long day = 24 * 60 * 60 * 1000L;
		// The device clock itself is not moved, only the default time zone. An offset of half a
		// day or more is taken as negative: for example, 60 seconds before midnight at a UTC
		// midnight gives -60000 ms, so local time reads 23:59.
		long offset = (day - seconds * 1000L - System.currentTimeMillis() % day) % day;
		TimeZone.setDefault(new SimpleTimeZone((int) (offset >= day / 2 ? offset - day : offset), "Host"));
	}

	public static void grantPermissions() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
	}

	/** 设备上已存的插件：把构建出的 target/apk 放到 SDK 存插件的位置 */
	public static void storePlugin(String apk) throws Exception {
		GameConfigs.PLUGIN_FILE_NAME = GamePluginDownload.SDK_PLUGIN_NAME;
		Files.copy(Paths.get("target", apk), Paths.get(GameConfigs.getPluginApkPath(RuntimeEnvironment.getApplication())), StandardCopyOption.REPLACE_EXISTING);
		forgetApks();
	}

	/** Robolectric 按路径缓存读过的 apk；设备上改写过的文件会被重新读取，所以忘掉这个缓存 */
	private static void forgetApks() throws Exception {
		Field cache = ApkAssetsCache.class.getDeclaredField("cachedApkAssetsPtrs");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/** 空转主线程并运行被启动的组件，直到 done 成立；最多等 30 秒 */
	public static boolean runUntil(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			forgetApks();
			shadowOf(Looper.getMainLooper()).idle();
			runStarted();
			Thread.sleep(20);
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private static void runStarted() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			Class<?> c = Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService((Class<? extends Service>) c, intent).create().startCommand(0, 1);
		}
		while ((intent = app.getNextStartedActivity()) != null) {
			if (intent.getComponent() == null) {
				continue; // 系统的权限对话框，下面直接回答
			}
			Class<?> c = Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) c, intent).setup();
			Activity activity = controller.get();
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			if (request != null) {
				permissionDialogs++;
				controller.pause(); // 对话框盖住页面
				int[] results = new int[request.requestedPermissions.length];
				Arrays.fill(results, userAllows ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
				if (userAllows) {
					grantPermissions();
				}
				activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
				controller.resume(); // 对话框关闭，页面回到前台
				if (shadowOf(activity).getLastRequestedPermission() != request) {
					permissionDialogs++;
				}
			}
		}
	}
}
