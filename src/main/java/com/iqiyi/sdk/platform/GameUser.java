/*
 * Plain holder for the user data passed to GamePlatformListener.loginResult.
 */
package com.iqiyi.sdk.platform;

public class GameUser {
	public String uid;
	public String name;
	public String nickName;
	public String sign;
	public int timestamp;
	public String isAdult;
	public String phone;
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("uid => ").append(uid).append("\n");
		buf.append("name => ").append(name).append("\n");
		buf.append("nickName => ").append(nickName);
		return buf.toString();
	}
}
