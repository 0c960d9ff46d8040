/*
 * Callback pair that reports whether platform initialisation succeeded or failed.
 */
package com.iqiyi.sdk.platform;

public interface GamePlatformInitListener {
	public void onSuccess();
	public void onFail(String errMsg);

}
