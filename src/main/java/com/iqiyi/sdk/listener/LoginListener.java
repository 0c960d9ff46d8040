/*
 * Callbacks for each login result, with its code and user, and for logout.
 */
package com.iqiyi.sdk.listener;

import com.iqiyi.sdk.platform.GameUser;

public interface LoginListener {
	public void loginResult(int code, GameUser userData);
	public void logout();
}
