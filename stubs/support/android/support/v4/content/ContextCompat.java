/* 替身：android.support.v4 的 ContextCompat，只有 SDK 调用的方法，交给框架自己的调用；不打进 SDK 的 jar */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

	public static int checkSelfPermission(Context context, String permission) {
		// Needs API 23; the support class uses checkPermission with this process's pid and uid and
		// throws on a null permission.
		return context.checkSelfPermission(permission);
	}
}
