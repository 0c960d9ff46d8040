/*
 * Single callback that receives an activity and the URL of an available update.
 */
package com.iqiyi.sdk.platform;

import android.app.Activity;

public interface GamePlatformUpdateApi {
	public void onUpdate(Activity activity, String updateUrl);
}
