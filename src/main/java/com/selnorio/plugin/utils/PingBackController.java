/*
 * Sends analytics ping-backs for SDK init and for plugin update start, success and failure. Each
 * public event method builds a fresh parameter map with getBasicParams and adds its event fields.
 * httpRequest then runs an AsyncTask that, when any cached game detail in GameConfigs is empty,
 * first fetches them from a game-info endpoint. It appends those details and issues a GET to the
 * ping-back URL. Responses are read but not used, and failures are only printed.
 */
package com.selnorio.plugin.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.iqiyi.sdk.platform.GamePlatformConstans;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PingBackController {

    /**
     * Base URL that every ping-back is sent to, with parameters appended as a query.
     */
    private final static String PINGBACK_URL = "http://msg.example/v5/yx/yxfc";
    /**
     * Each code is sent as yx_func by one method: 2 by beginInitPB, 29 by updatePB, 30 by
     * updateSuccessPB, 31 by updateFailedPB.
     */
    private String PB_YX_FUNC_INIT = "2";
    private String PB_YX_FUNC_UPDATE = "29";
    private String PB_YX_FUNC_UPDATE_SUCCESS = "30";
    private String PB_YX_FUNC_UPDATE_FAILED = "31";
    public static PingBackController pingBackController;
    /**
     * update_type values; any input other than "1" is sent as "2", e.g. the check's default "0".
     */
    private String PB_FORCE_UPDATE = "1";
    private String PB_NON_FORCE_UPDATE = "2";
    /**
     * fail_type values that the download code passes to updateFailedPB.
     */
    public static final String PB_FAIL_TYPE_NETWORK = "2";
    public static final String PB_FAIL_TYPE_UPDATE_NON_NETWORK = "6";

    /**
     * Creates the shared instance on first use and returns it afterwards.
     */
    public static PingBackController getInstance() {
        if (pingBackController == null) {
            pingBackController = new PingBackController();
        }
        return pingBackController;
    }

    /**
     * 初始化打点
     * @param context 上下文
     */
    public void beginInitPB(Context context) {
        Map<String, String> params = getBasicParams(context, PB_YX_FUNC_INIT);
        httpRequest(params);
    }

    /**
     *
     * @param context
     * @param update_type
     *          1.强制升级,2.不强制升级
     */
    public void updatePB(Context context, String update_type) {
        // Normalises the flag so only "1" or "2" is ever sent.
        if(!PB_FORCE_UPDATE.equals(update_type)){
            update_type = PB_NON_FORCE_UPDATE;
        }
        Map<String, String> params = getBasicParams(context, PB_YX_FUNC_UPDATE);
        params.put("update_cont", "1");
        params.put("update_type", update_type);
        httpRequest(params);
    }

    /**
     *
     * @param context
     * @param update_type
     *          1.强制升级,2.不强制升级
     */
    public void updateSuccessPB(Context context, String update_type) {
        if(!PB_FORCE_UPDATE.equals(update_type)){
            update_type = PB_NON_FORCE_UPDATE;
        }
        Map<String, String> params = getBasicParams(context, PB_YX_FUNC_UPDATE_SUCCESS);
        params.put("update_cont", "1");
        params.put("update_type", update_type);
        httpRequest(params);
    }

    /**
     *
     * @param context
     * @param update_type
     *          1.强制升级,2.不强制升级
     * @param fail_type
     *          1.解析插件包失败,2.网络问题,6.非网络问题,
     *          7.签名验证失败,8.下载的插件包不完整(插件包大小不一致,MD5验证不一致)
     */
    public void updateFailedPB(Context context, String update_type, String fail_type) {
        if(!PB_FORCE_UPDATE.equals(update_type)){
            update_type = PB_NON_FORCE_UPDATE;
        }
        Map<String, String> params = getBasicParams(context, PB_YX_FUNC_UPDATE_FAILED);
        params.put("update_cont", "1");
        params.put("update_type", update_type);
        // fail_type is sent exactly as passed, with no normalising.
        params.put("fail_type", fail_type);
        httpRequest(params);
    }

    private Map<String, String> getBasicParams(Context context, String yx_func){
        // A new map for each event, so one event's extra fields never leak into another.
        Map<String, String> params = new HashMap<>();
        String qiyi_id = GameConfigs.getQiYiID(context);
        String game_id2 = GameConfigs.GAMEID;
        String sdk_ver = getSDKVersion();
        // The device model is passed through GameUtils.stringToEncode before use, unlike the other
        // values.
        params.put("devicetype", GameUtils.stringToEncode(GameUtils.getDeviceType()));
        params.put("sdk_ver", sdk_ver);
        params.put("sdk_mver", GameConfigs.VERSION);
        params.put("qd_source", GameUtils.getSourceId(context));
        params.put("device_ver", GameUtils.getOSVersion());
        params.put("terminal", "1");
        params.put("area", "1");
        params.put("yx_func", yx_func);
        params.put("game_id2", game_id2);
        params.put("qiyi_id", qiyi_id);
        // Combined key, e.g. qiyi_id "abc" and game id "123" give "abc_123".
        params.put("qy_gid", qiyi_id + "_" + game_id2);
        return params;
    }

    /**
     * 补全游戏信息，发送请求
     */
    private void httpRequest(final Map<String, String> params){
        // Game-info lookup keyed by GAMEID; it is only requested when cached details are missing.
        String qipuUrl = "http://gameapi.example/production/game.info?type=1&id="+GameConfigs.GAMEID;
        AsyncTask<String, Integer, String> pingBackTask = new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... strings) {
                String urlStr = strings[0];
                //检查是否已获取游戏基本信息
                initGameConfig(urlStr);
                //填充游戏信息
                String urlString = GameConfigs.getUrlWithParams(PINGBACK_URL, putGameInfoParams(params));
                // The ping-back reply is discarded.
                urlConnection(urlString);
                return urlStr;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
            }
        };
        pingBackTask.execute(qipuUrl);
    }

    private String urlConnection(String urlStr){
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url
                    .openConnection();
            // 10-second connect and read limits so a stalled server cannot hold the background
            // task indefinitely.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            int code = urlConnection.getResponseCode();
            // Non-200 replies, malformed URLs and I/O errors all give null; the connection is
            // always disconnected.
            if(HttpURLConnection.HTTP_OK != code){
                return null;
            }
            InputStream is = urlConnection.getInputStream();
            return inputStreamToString(is);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    private String inputStreamToString(InputStream is){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        // Stays "" if reading fails, so callers see an empty string rather than partial data.
        String jsonString = "";
        try {
            while((len = is.read(buffer)) != -1){
                baos.write(buffer, 0, len);
            }
            // Decodes with the platform default charset.
            jsonString = baos.toString();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return jsonString;
    }

    private void initGameConfig(String urlStr){
        // Skips the network once all four game fields are cached.
        if(!TextUtils.isEmpty(GameConfigs.GAME_NAME) && !TextUtils.isEmpty(GameConfigs.QIPU_ID) &&
                !TextUtils.isEmpty(GameConfigs.GAME_TYPE) && !TextUtils.isEmpty(GameConfigs.OP_MODEL)){
            return;
        }
        String s = urlConnection(urlStr);
        // A null or empty reply leaves the fields unchanged, so the next ping-back tries again.
        if(TextUtils.isEmpty(s)){
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(s);
            String ret = jsonObject.getString("ret");
            // Fields are overwritten only when ret is "200"; a missing key throws partway, and
            // fields already assigned keep their new values.
            if("200".equals(ret)){
                JSONObject data = jsonObject.getJSONObject("data");
                if(data != null){
                    GameConfigs.GAME_NAME = data.getString("game_name");
                    GameConfigs.QIPU_ID = data.getString("qipu_id");
                    GameConfigs.GAME_TYPE = data.getString("game_type");
                    GameConfigs.OP_MODEL = data.getString("op_mode");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String getSDKVersion(){
        String sdk_ver = GamePlatformConstans.SDKVERSION;
        // Drops the first character when a "v" or "V" appears, e.g. "v3.2" becomes "3.2".
        if(sdk_ver.contains("v") || sdk_ver.contains("V")){
            return sdk_ver.substring(1);
        }
        return sdk_ver;
    }

    private Map<String, String> putGameInfoParams(Map<String, String> params){
        // Adds to and returns the same map; OP_MODEL is sent as op_way and QIPU_ID as game_id.
        params.put("game_name", GameConfigs.GAME_NAME);
        params.put("game_type", GameConfigs.GAME_TYPE);
        params.put("op_way", GameConfigs.OP_MODEL);
        params.put("game_id", GameConfigs.QIPU_ID);
        return params;
    }

}
