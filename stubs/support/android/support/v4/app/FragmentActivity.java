/* 替身：android.support.v4 的 FragmentActivity，只是框架的 Activity；不打进 SDK 的 jar */
package android.support.v4.app;

import android.app.Activity;

/**
 * Unlike the support class, there is no support fragment manager, so permission results reach only
 * this Activity.
 */
public class FragmentActivity extends Activity {
}
