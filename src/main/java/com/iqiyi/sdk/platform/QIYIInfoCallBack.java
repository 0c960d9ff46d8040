/*
 * Receives the JSON result of getQIYIInfoAsync once the plugin delivers it.
 */
package com.iqiyi.sdk.platform;

import org.json.JSONObject;

public interface QIYIInfoCallBack {

	void onResult(JSONObject jsonObject);

}
