/*
 * Checks the pingback requests that StubServer receives. The pingback sent on a successful init of
 * game 1001 must carry game and SDK details. A failed download must send one with the network
 * failure type. pingback waits for the first request with a given yx_func and returns its
 * parameters.
 */
package com.selnorio.plugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.iqiyi.sdk.platform.GamePlatformTest;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PingBackControllerTest {

	private Activity activity;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// Cleared so that pingbacks from earlier tests cannot satisfy the waits.
		StubServer.requests.clear();
		Host.mountSdCard();
		Host.grantPermissions();
		// Blanks the static game details so the values asserted below must come from this init,
		// not from an earlier test.
		GameConfigs.GAME_NAME = GameConfigs.QIPU_ID = GameConfigs.GAME_TYPE = GameConfigs.OP_MODEL = "";
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private Map<String, String> pingback(final String yxFunc) throws Exception {
		assertTrue(Host.runUntil(() -> StubServer.requests.stream().anyMatch(r -> yxFunc.equals(r.get("yx_func")))));
		// Returns the first match; the wait above ensures one exists.
		return StubServer.requests.stream().filter(r -> yxFunc.equals(r.get("yx_func"))).findFirst().get();
	}

	@Test
	public void initPingbackCarriesGameInfo() throws Exception {
		assertEquals("success", GamePlatformTest.init(activity, "1001"));
		Map<String, String> pb = pingback("2");
		assertEquals("/v5/yx/yxfc", pb.get("path"));
		assertEquals("1001", pb.get("game_id2"));
		assertEquals("5.9.1", pb.get("sdk_ver"));
		assertEquals("Demo Game", pb.get("game_name"));
		assertEquals("1", pb.get("game_type"));
		assertEquals("2", pb.get("op_way"));
		assertEquals("209001", pb.get("game_id"));
	}

	@Test
	public void failedDownloadSendsFailType() throws Exception {
		final boolean[] failed = new boolean[1];
		// Downloads a missing file directly. The force_update argument "1" is expected back as
		// update_type in the failure pingback.
		GamePluginDownload.downloadPlugin(activity, "PPSGameSDK", "http://mobile.game.example/plugins/missing.apk", "3", "1",
				new GamePluginDownload.PPSPluginDownloadListener() {
					public void onSuccess(File plugin) {
					}

					public void onFail() {
						failed[0] = true;
					}
				});
		Map<String, String> pb = pingback("31");
		assertEquals(PingBackController.PB_FAIL_TYPE_NETWORK, pb.get("fail_type"));
		assertEquals("1", pb.get("update_type"));
		// The failure callback is waited for separately, after the pingback has been checked.
		assertTrue(Host.runUntil(() -> failed[0]));
	}
}
