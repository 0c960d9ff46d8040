/*
 * Drives the example game through four scenes on Robolectric. Each scene builds GameActivity with
 * a game id and a play flag, then pumps Host.runUntil until something shows the scene has
 * finished: a printed line, a service action, a notification or a server request. All scenes share
 * one application, one StubServer and the static GameActivity.printed log, so their order matters.
 * The first scene deletes the stored plugin, which forces a download. The second relies on the
 * plugin that download left behind, and the last deletes it again.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ppsgame.sdk.service.SDKService;
import com.selnorio.plugin.GamePluginUpdateService;
import com.selnorio.plugin.utils.GameConfigs;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;
import stubs.StubServer;

/**
 * 示例：在 Robolectric 上运行 GameActivity；宿主的部分 (存储、权限、启动 SDK 请求的组件) 由 stubs.Host 来做，
 * 服务器由 stubs.StubServer 来做。运行：mvn -q test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StubServer.start();
		Host.mountSdCard();
		// Removing the stored plugin apk makes game 1001 start as it would on a new device, with
		// nothing local to load.
		new File(GameConfigs.getPluginApkPath(app)).delete();
		System.out.println("== game 1001 on a new device: permission screen, plugin download, calls forwarded ==");
		startGame("1001", true);
		Host.runUntil(() -> GameActivity.printed("logout"));

		System.out.println("== game 1002 with the plugin stored: loaded at once, a newer one found in the background ==");
		// The receiver is registered before game 1002 starts, so the update broadcast from the
		// background check is caught when it arrives.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				GameActivity.print("update broadcast: update=" + intent.getStringExtra("update"));
			}
		}, new IntentFilter(GamePluginUpdateService.ACTION_UPDATE));
		Host.clockBeforeMidnight(10); // 设备时钟离推送广告的开放时间 (0 点) 还差 10 秒
		startGame("1002", false);
		// SDKService.lastAction starts at 0, so this waits until some action has been recorded
		// before printing it.
		Host.runUntil(() -> SDKService.lastAction != 0);
		GameActivity.print("plugin service started with action: " + SDKService.lastAction);

		System.out.println("== push ad of game 1002, posted at its open hour (0:00 on the device's clock) ==");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is expected only at the open hour, ten seconds of device time after
		// clockBeforeMidnight(10), so this waits instead of reading at once.
		Host.runUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			GameActivity.print("notification: " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | icon pps_push_ads "
					+ (n.getLargeIcon() != null ? "shown" : "missing") + " | tap opens "
					+ shadowOf(n.contentIntent).getSavedIntent().getData());
		}

		System.out.println("== pingbacks the server received ==");
		// Listing waits for a request with yx_func 30, so the list includes it; requests whose
		// path is outside /v5/yx/ are skipped below.
		Host.runUntil(() -> StubServer.requests.stream().anyMatch(p -> "30".equals(p.get("yx_func"))));
		for (Map<String, String> p : StubServer.requests) {
			if (!p.get("path").startsWith("/v5/yx/")) {
				continue;
			}
			GameActivity.print("pingback " + p.get("path") + " yx_func=" + p.get("yx_func") + " game_id2=" + p.get("game_id2")
					+ " game_name=" + p.get("game_name") + " game_type=" + p.get("game_type") + " op_way=" + p.get("op_way")
					+ " game_id=" + p.get("game_id") + (p.containsKey("update_type") ? " update_type=" + p.get("update_type") : ""));
		}

		System.out.println("== game 9999, unknown to the server, on a new device ==");
		// The plugin is deleted again so game 9999 must ask the server for one; the wait ends only
		// when a line starting with init: onFail is printed.
		new File(GameConfigs.getPluginApkPath(app)).delete();
		startGame("9999", false);
		Host.runUntil(() -> GameActivity.printed("init: onFail"));
	}

	/**
	 * setup() runs the activity through its lifecycle, so onCreate starts initialisation; the play
	 * extra decides whether a success goes on to call the game methods.
	 */
	private static void startGame(String gameId, boolean play) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
		Robolectric.buildActivity(GameActivity.class, intent.putExtra("game_id", gameId).putExtra("play", play)).setup();
	}
}
