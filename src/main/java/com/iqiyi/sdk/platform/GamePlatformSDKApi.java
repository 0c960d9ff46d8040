/*
 * Contract that the plugin's controller class implements. GamePlatform creates the controller by
 * reflection, forwards each call to it and returns its int codes unchanged to the game.
 */
package com.iqiyi.sdk.platform;

import android.app.Activity;
import android.content.Context;

import com.iqiyi.sdk.listener.LoginListener;
import com.iqiyi.sdk.listener.PayListener;

import org.json.JSONObject;

public interface GamePlatformSDKApi {

	/**
	 * GamePlatform calls this once right after setMVersion and passes a null listener.
	 */
	public int initPlatform(Activity context, String gameId, GamePlatformInitListener listener);

	/** 创建角色 */
	public int createRole(Context mContext, String serverId);

	/** 游戏登录 */
	public int enterGame(Context mContext, String serverId);

	public int ppsLogin(Activity mActivity);

	public int ppsLogout(Activity mActivity);

	public int ppsAccountCenter(Activity mActivity);

	public int ppsPayment(Activity mActivity, String roleId, String serverId, String userData);

	public int ppsPayment(Activity mActivity, int money, String roleId, String serverId, String userData);

	public int ppsChangeAccount(Activity mActivity);

	public boolean isLogin();

	public void initSliderBar(Activity mActivity);

	public void addLoginListener(LoginListener loginListener);

	public void addPaymentListener(PayListener payListener);

	public JSONObject getQIYIInfo();

	public void initQQLogin(String appId,String unionAppId,String reserve);

	/**
	 * GamePlatform passes GameConfigs.VERSION here immediately after creating the instance.
	 */
	public void setMVersion(String sdkVersion);

	public void getQIYIInfoAsync(Activity activity, QIYIInfoCallBack cb);
	
}
