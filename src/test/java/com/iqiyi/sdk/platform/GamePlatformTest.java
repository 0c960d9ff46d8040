/*
 * Checks GamePlatform on Robolectric against StubServer and Host. It covers the default answers
 * before a plugin exists, and the ways initialisation fails (no storage, refused permissions,
 * unknown game) or succeeds. It also checks that account, payment, game-event and info calls reach
 * the downloaded plugin. setUp starts the server, resets Host's permission answer and dialog
 * count, and builds a plain activity. init removes any stored plugin so that every run downloads
 * again, then blocks until the listener reports.
 */
package com.iqiyi.sdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.iqiyi.sdk.listener.LoginListener;
import com.iqiyi.sdk.listener.PayListener;
import com.ppsgame.sdk.controller.OpenController;
import com.selnorio.plugin.utils.GameConfigs;
import com.selnorio.plugin.utils.GamePluginDownload;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GamePlatformTest {

	/**
	 * Records the init outcome as "success" or the failure message. The field is volatile so a
	 * write from a callback is seen by the polling loop in runUntil.
	 */
	public static class InitResult implements GamePlatformInitListener {
		public volatile String result;

		public void onSuccess() {
			result = "success";
		}

		public void onFail(String errMsg) {
			result = errMsg;
		}
	}

	private final GamePlatform platform = GamePlatform.getInstance();
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// These are reset before every test because Host keeps them as static values that the
		// permission tests change and count.
		Host.userAllows = true;
		Host.permissionDialogs = 0;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** 没有已存的插件时初始化，等到结果 */
	public static String init(Activity activity, String gameId) throws Exception {
		// Deletes the stored plugin at its download path and name so initialisation cannot load a
		// local copy.
		new File(GamePluginDownload.getPluginPath(activity), GamePluginDownload.SDK_PLUGIN_NAME + ".apk").delete();
		InitResult listener = new InitResult();
		GamePlatform.getInstance().initPlatform(activity, gameId, listener);
		// runUntil gives false if no result arrives, which fails the assertion here instead of
		// returning null.
		assertTrue(Host.runUntil(() -> listener.result != null));
		return listener.result;
	}

	private void initPlugin() throws Exception {
		Host.mountSdCard();
		Host.grantPermissions();
		assertEquals("success", init(activity, "1001"));
	}

	@Test
	public void beforePluginLoadedCallsAnswerDefaults() throws Exception {
		// Clears the static api field by reflection to reach the state before any plugin loads,
		// whatever earlier tests left behind.
		Field api = GamePlatform.class.getDeclaredField("api");
		api.setAccessible(true);
		api.set(null, null);
		assertEquals(9, platform.iqiyiUserLogin(activity));
		assertEquals(9, platform.iqiyiUserLogout(activity));
		assertEquals(9, platform.iqiyiAccountCenter(activity));
		assertEquals(9, platform.iqiyiChangeAccount(activity));
		assertEquals(9, platform.iqiyiPayment(activity, "r", "s", "u"));
		assertEquals(9, platform.iqiyiPayment(activity, 6, "r", "s", "u"));
		assertEquals(9, platform.createRole(activity, "s1"));
		assertEquals(9, platform.enterGame(activity, "s1"));
		assertFalse(platform.isLogin());
		assertNull(platform.getQIYIType());
	}

	@Test
	public void initWithoutSdCardFailsWithSpaceError() throws Exception {
		// Permissions are granted but no SD card is mounted, so initialisation must stop at the
		// space check.
		Host.grantPermissions();
		assertEquals(GameConfigs.getSpaceErrorString(), init(activity, "1001"));
	}

	@Test
	public void refusedPermissionsFailInit() throws Exception {
		Host.mountSdCard();
		// Without grantPermissions the permission screen is shown, and Host refuses it; exactly
		// one dialog is expected.
		Host.userAllows = false;
		assertEquals(GameConfigs.getUnPermissionString(), init(activity, "1001"));
		assertEquals(1, Host.permissionDialogs);
	}

	@Test
	public void allowedPermissionsContinueInit() throws Exception {
		Host.mountSdCard();
		assertEquals("success", init(activity, "1001"));
		assertEquals(1, Host.permissionDialogs);
	}

	@Test
	public void initDownloadsAndLoadsPlugin() throws Exception {
		initPlugin();
		// Expects the plugin as PPSGameSDK.apk inside the app's files directory, and the SDK
		// version taken from the loaded plugin.
		File plugin = new File(GamePluginDownload.getPluginPath(activity) + "/PPSGameSDK.apk");
		assertTrue(plugin.isFile());
		assertTrue("kept in the app's own storage", plugin.getPath().startsWith(activity.getFilesDir().getPath()));
		assertEquals("5.9.1", GamePlatformConstans.SDKVERSION);
	}

	@Test
	public void unknownGameFailsInit() throws Exception {
		Host.mountSdCard();
		Host.grantPermissions();
		// Game 9999 is unknown to StubServer, so the version check fails and init reports the init
		// error string.
		assertEquals(GameConfigs.getInitErrorString(), init(activity, "9999"));
	}

	@Test
	public void loginAndLogoutReachLoginListener() throws Exception {
		initPlugin();
		final List<String> heard = new ArrayList<>();
		platform.addLoginListener(new LoginListener() {
			public void loginResult(int code, GameUser userData) {
				heard.add("login " + code + " " + userData.uid);
			}

			public void logout() {
				heard.add("logout");
			}
		});
		assertEquals(0, platform.iqiyiUserLogin(activity));
		assertTrue(platform.isLogin());
		assertEquals(0, platform.iqiyiAccountCenter(activity));
		platform.iqiyiChangeAccount(activity);
		platform.iqiyiUserLogout(activity);
		assertFalse(platform.isLogin());
		// Login names users gameId_1, gameId_2 and so on. The account centre sends no event, and
		// changing account is a logout followed by a fresh login. That is why the second login is
		// 1001_2 and the final logout comes last.
		assertEquals("[login 0 1001_1, logout, login 0 1001_2, logout]", heard.toString());
	}

	@Test
	public void paymentIsUnpaid() throws Exception {
		initPlugin();
		final List<Integer> heard = new ArrayList<>();
		platform.addPaymentListener(new PayListener() {
			public void paymentResult(int code) {
				heard.add(code);
			}
		});
		assertEquals(OpenController.PAY_UNPAID, platform.iqiyiPayment(activity, "r1", "s1", "u"));
		assertEquals(OpenController.PAY_UNPAID, platform.iqiyiPayment(activity, 6, "r1", "s1", "u"));
		// Both payment forms report PAY_UNPAID (2) to the listener, once each, because the amount
		// variant goes down the same path.
		assertEquals("[2, 2]", heard.toString());
	}

	@Test
	public void gameEventsAndInfoAnswerFromPlugin() throws Exception {
		initPlugin();
		platform.iqiyiUserLogin(activity);
		// Login comes first because createRole and enterGame return 0 only for a logged-in user.
		assertEquals(0, platform.createRole(activity, "s7"));
		assertEquals(0, platform.enterGame(activity, "s8"));
		JSONObject info = platform.getQIYIType();
		assertEquals("1001", info.getString("game_id"));
		// getQIYIType carries the server of the latest enterGame, while the async info below
		// carries the createRole server as role_server_id.
		assertEquals("s8", info.getString("server_id"));
		final JSONObject[] async = new JSONObject[1];
		platform.getQIYIInfoAsync(activity, new QIYIInfoCallBack() {
			public void onResult(JSONObject jsonObject) {
				async[0] = jsonObject;
			}
		});
		// The async callback is posted to the activity's UI thread, so the test waits for it.
		assertTrue(Host.runUntil(() -> async[0] != null));
		assertEquals("s7", async[0].getString("role_server_id"));
	}
}
