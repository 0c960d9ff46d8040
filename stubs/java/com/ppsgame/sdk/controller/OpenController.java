/*
 * 替身：下载的插件 apk 中的 OpenController。账号和计费是平台的服务，这里不重建：登录即登入一个本地用户并通知
 * LoginListener，注销通知它们，支付总是未支付；创建角色、进入游戏记下区服，getQIYIInfo 用 JSON 给出这些信息。
 */
package com.ppsgame.sdk.controller;

import android.app.Activity;
import android.content.Context;

import com.iqiyi.sdk.listener.LoginListener;
import com.iqiyi.sdk.listener.PayListener;
import com.iqiyi.sdk.platform.GamePlatformInitListener;
import com.iqiyi.sdk.platform.GamePlatformSDKApi;
import com.iqiyi.sdk.platform.GameUser;
import com.iqiyi.sdk.platform.QIYIInfoCallBack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenController implements GamePlatformSDKApi {

	public static final int RESULT_OK = 0;
	public static final int RESULT_NOT_LOGIN = 1;
	/** 支付结果：未支付 */
	public static final int PAY_UNPAID = 2;

	private final List<LoginListener> loginListeners = new ArrayList<LoginListener>();
	private final List<PayListener> payListeners = new ArrayList<PayListener>();
	private GameUser user;
	private int loginCount;
	private String gameId;
	private String mVersion;
	private String roleServerId;
	private String gameServerId;

	@Override
	public int initPlatform(Activity context, String gameId, GamePlatformInitListener listener) {
		this.gameId = gameId;
		return RESULT_OK;
	}

	@Override
	public int createRole(Context mContext, String serverId) {
		roleServerId = serverId;
		return isLogin() ? RESULT_OK : RESULT_NOT_LOGIN;
	}

	@Override
	public int enterGame(Context mContext, String serverId) {
		gameServerId = serverId;
		return isLogin() ? RESULT_OK : RESULT_NOT_LOGIN;
	}

	@Override
	public int ppsLogin(Activity mActivity) {
		user = new GameUser();
		loginCount++;
		user.uid = gameId + "_" + loginCount;
		user.name = "player" + loginCount;
		user.nickName = "Player " + loginCount;
		user.timestamp = (int) (System.currentTimeMillis() / 1000);
		for (LoginListener l : loginListeners) {
			l.loginResult(RESULT_OK, user);
		}
		return RESULT_OK;
	}

	@Override
	public int ppsLogout(Activity mActivity) {
		user = null;
		for (LoginListener l : loginListeners) {
			l.logout();
		}
		return RESULT_OK;
	}

	@Override
	public int ppsAccountCenter(Activity mActivity) {
		return isLogin() ? RESULT_OK : RESULT_NOT_LOGIN;
	}

	@Override
	public int ppsPayment(Activity mActivity, String roleId, String serverId, String userData) {
		for (PayListener l : payListeners) {
			l.paymentResult(PAY_UNPAID);
		}
		return PAY_UNPAID;
	}

	@Override
	public int ppsPayment(Activity mActivity, int money, String roleId, String serverId, String userData) {
		return ppsPayment(mActivity, roleId, serverId, userData);
	}

	@Override
	public int ppsChangeAccount(Activity mActivity) {
		ppsLogout(mActivity);
		return ppsLogin(mActivity);
	}

	@Override
	public boolean isLogin() {
		return user != null;
	}

	@Override
	public void initSliderBar(Activity mActivity) {
		// 侧边栏是平台的界面，不重建
	}

	@Override
	public void addLoginListener(LoginListener loginListener) {
		loginListeners.add(loginListener);
	}

	@Override
	public void addPaymentListener(PayListener payListener) {
		payListeners.add(payListener);
	}

	@Override
	public JSONObject getQIYIInfo() {
		JSONObject info = new JSONObject();
		try {
			info.put("game_id", gameId);
			info.put("sdk_version", mVersion);
			info.put("uid", isLogin() ? user.uid : "");
			info.put("role_server_id", roleServerId);
			info.put("server_id", gameServerId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}

	@Override
	public void initQQLogin(String appId, String unionAppId, String reserve) {
		// QQ 登录是平台的服务，不重建
	}

	@Override
	public void setMVersion(String sdkVersion) {
		mVersion = sdkVersion;
	}

	@Override
	public void getQIYIInfoAsync(Activity activity, final QIYIInfoCallBack cb) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cb.onResult(getQIYIInfo());
			}
		});
	}
}
