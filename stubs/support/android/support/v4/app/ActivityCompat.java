/* 替身：android.support.v4 的 ActivityCompat，只有 SDK 调用的方法，交给框架自己的调用；不打进 SDK 的 jar */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

	/**
	 * Always the framework call, which needs API 23; the support class answers by itself below
	 * that.
	 */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
