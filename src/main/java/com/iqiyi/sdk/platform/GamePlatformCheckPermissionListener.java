/*
 * Receives the user's answer on the permission screen: allowed or denied.
 */
package com.iqiyi.sdk.platform;

public interface GamePlatformCheckPermissionListener {
	public void onAllow();
	public void onDeny();
}
