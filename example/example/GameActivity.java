/*
 * Initialises the platform with the game_id extra when created. If initialisation succeeds and the
 * play extra (default true) is set, it registers login and payment listeners and calls each
 * account, payment, game-event and info method once, logging every result. print records each line
 * in the shared printed list and echoes it, and printed(prefix) lets a waiting caller check for a
 * line. The list is static, so lines from earlier activities stay in it.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.iqiyi.sdk.listener.LoginListener;
import com.iqiyi.sdk.listener.PayListener;
import com.iqiyi.sdk.platform.GamePlatform;
import com.iqiyi.sdk.platform.GamePlatformInitListener;
import com.iqiyi.sdk.platform.GameUser;
import com.iqiyi.sdk.platform.QIYIInfoCallBack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 示例游戏：启动时初始化 SDK，成功后像游戏一样调用账号、支付、游戏事件和信息接口，每个结果打印一行
 */
public class GameActivity extends Activity {

	private final GamePlatform platform = GamePlatform.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final boolean play = getIntent().getBooleanExtra("play", true);
		platform.initPlatform(this, getIntent().getStringExtra("game_id"), new GamePlatformInitListener() {
			@Override
			public void onSuccess() {
				print("init: onSuccess");
				if (play) {
					play();
				}
			}

			@Override
			public void onFail(String errMsg) {
				print("init: onFail " + errMsg);
			}
		});
	}

	private void play() {
		platform.addLoginListener(new LoginListener() {
			@Override
			public void loginResult(int code, GameUser userData) {
				// Expects a non-null user with every login result, since its uid is read directly.
				print("LoginListener.loginResult: " + code + " uid " + userData.uid);
			}

			@Override
			public void logout() {
				print("LoginListener.logout");
			}
		});
		platform.addPaymentListener(new PayListener() {
			@Override
			public void paymentResult(int code) {
				print("PayListener.paymentResult: " + code + " (unpaid)");
			}
		});
		// Login comes first so the role, game and payment calls run with a logged-in user, and
		// logout comes last.
		print("login: " + platform.iqiyiUserLogin(this));
		print("isLogin: " + platform.isLogin());
		print("account centre: " + platform.iqiyiAccountCenter(this));
		print("change account: " + platform.iqiyiChangeAccount(this));
		print("createRole: " + platform.createRole(this, "s1"));
		print("enterGame: " + platform.enterGame(this, "s1"));
		print("payment: " + platform.iqiyiPayment(this, "role1", "s1", "order-1"));
		print("payment of 6: " + platform.iqiyiPayment(this, 6, "role1", "s1", "order-2"));
		try {
			print("getQIYIType: " + platform.getQIYIType());
		} catch (JSONException e) {
			print("getQIYIType: " + e);
		}
		platform.getQIYIInfoAsync(this, new QIYIInfoCallBack() {
			@Override
			public void onResult(JSONObject jsonObject) {
				print("getQIYIInfoAsync: " + jsonObject);
			}
		});
		print("logout: " + platform.iqiyiUserLogout(this));
	}

	/** 打印过的行 */
	static final List<String> printed = new CopyOnWriteArrayList<String>();

	/**
	 * The line is stored before it is echoed, so a waiter polling printed(...) can see it. The
	 * copy-on-write list lets that reader iterate while lines are being added.
	 */
	static void print(String line) {
		printed.add(line);
		System.out.println("[game] " + line);
	}

	/**
	 * Matches by prefix, so "init: onFail" matches whatever error message follows it; an empty log
	 * gives false.
	 */
	static boolean printed(String prefix) {
		for (String line : printed) {
			if (line.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
