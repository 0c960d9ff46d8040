/*
 * Checks for and downloads plugin APKs into the app's private plugin folder. checkPluginVersion
 * asks the update endpoint built by GameConfigs.getUpdateUrl for the latest plugin. It stores the
 * returned md5 and mobile_sdk_version in the "game_plugin" SharedPreferences and hands the
 * download URL, version and force flag to a PPSPluginUpdateListener on the main thread.
 * downloadPlugin writes that URL to temp.apk, renames it to the plugin name and passes the File to
 * a PPSPluginDownloadListener, sending ping-backs for start, success and failure. Each flow keeps
 * one static AsyncTask, and a call made while that task is RUNNING returns at once without any
 * callback.
 */
package com.selnorio.plugin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.iqiyi.sdk.platform.GamePlatformConstans;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏插件下载工具类
 */
public class GamePluginDownload {

	/* 插件路径，在应用私有目录下，其他应用不能改写 */
	private final static String PLUGIN_PATH = "/selnorio/.plugin";
	/* 游戏平台主插件名称 */
	public static final String SDK_PLUGIN_NAME = "PPSGameSDK";
	public static final String SDK_PLUGIN_NAME_TW = "PPSGameSDK_tw";
	/* 游戏平台假3A单机和广告插件名称 */
	public static final String SINGLE_SDK_PLUGIN = "PPSGameSingleSDK";
	public static final String SINGLE_AD_SDK_PLUGIN = "PPSGameSingleAdSDK";
	/* 可用空间需大于20MB */
	public final static int FREE_MB = 20;

	/**
	 * Latest check task; it is only read to refuse a new check while its status is RUNNING, and
	 * being static the guard covers every caller in the process.
	 */
	private static AsyncTask<String, Integer, String> checkTask;
	/**
	 * Latest download task, guarded the same way; once it is FINISHED a new download may start.
	 */
	private static AsyncTask<String, Integer, File> downloadTask;

	/**
	 * 监测可用空间，大于20mb
	 */
	public static boolean isAvaiableSpace(){
		// Stays false when external storage is not mounted.
		boolean hasSpace = false;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			String sdcard = Environment.getExternalStorageDirectory().getPath();
			StatFs statFs = new StatFs(sdcard);
			long blockSize = statFs.getBlockSize();
			long blocks = statFs.getAvailableBlocks();
			// The multiply is done in long before integer division, e.g. 10,000 blocks × 4096
			// bytes = 40,960,000 bytes / 1,048,576 = 39 MB, which passes; 20.9 MB truncates to 20
			// and fails the strict > test.
			long availableSpace = (blocks * blockSize)/(1024 * 1024);
			if(availableSpace > FREE_MB){
				hasSpace = true;
			}
		}
		return hasSpace;
	}
	
	
	/**
	 * 保存最新插件md5码
	 * @param context 上下文
	 * @param md5 插件md5码
	 * @param sdkVersion 渠道版本
	 */
	public static void savePluginMd5(Context context, String md5, String sdkVersion){
		// An empty md5 leaves both stored values untouched, so sdkVersion is not saved either.
		if(TextUtils.isEmpty(md5)){
			return;
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences("game_plugin", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putString("md5", md5);
		edit.putString("sdkVersion", sdkVersion);
		// commit writes synchronously; the check calls this from doInBackground, so the write
		// stays off the main thread.
		edit.commit();
	}

	/**
	 * 返回插件目录路径，不存在时创建
	 * @param context 上下文
	 * @return 插件目录路径
	 */
	public static String getPluginPath(Context context){
		// Yields <filesDir>/selnorio/.plugin/<VERSION>, or .../test when DEBUG is on, so debug and
		// release builds keep plugins in separate folders.
		String path = context.getFilesDir() + PLUGIN_PATH + "/" + GameConfigs.VERSION;
		if (GamePlatformConstans.DEBUG) {
			path = context.getFilesDir() + PLUGIN_PATH + "/" + "test";
		}
		File file = new File(path);
		// Created on demand so callers can write straight into the returned path.
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}
	
	/**
	 * 获取当前sdk版本的md5码
	 * @param context 上下文
	 * @return md5码
	 */
	public static String getPluginMd5(Context context){
		SharedPreferences sharedPreferences = context.getSharedPreferences("game_plugin", Context.MODE_PRIVATE);
		// Empty string when no check has saved a value yet.
		return sharedPreferences.getString("md5", "");
	}
	
	/**
	 * 获取当前分化版本
	 * @param context 上下文
	 * @return 保存的sdkVersion，没有时为空串
	 */
	public static String getPluginSdkVersion(Context context){
		SharedPreferences sharedPreferences = context.getSharedPreferences("game_plugin", Context.MODE_PRIVATE);
		return sharedPreferences.getString("sdkVersion", "");
	}

	/**
	 * 检查插件版本，获取下载地址
	 * 该方法已放置子线程，不会对主线程阻塞,回调中处理后续操作
	 * @param context 上下文
	 * @param gameid 游戏id
	 * @param versionCode 游戏版本号
	 */
	public static void checkPluginVersion(final Context context, String gameid, int versionCode, final PPSPluginUpdateListener callListener){
		GameLog.log_i("checkPluginVersion");
		// A second check while one is running is dropped and its listener is never called.
		if(checkTask != null && checkTask.getStatus() == AsyncTask.Status.RUNNING){
			return;
		}
		checkTask = new AsyncTask<String, Integer, String>() {

			@Override
			protected String doInBackground(String... params) {
				// params arrive in the order given to execute at the end of this method: game id,
				// GameConfigs.VERSION, version code as text.
				String url = GameConfigs.getUpdateUrl(params[0], params[1], params[2]);
				HttpGet getMethod = new HttpGet(url);
				HttpClient httpClient = new DefaultHttpClient();
				try {
					HttpResponse response = httpClient.execute(getMethod);
					// Any non-200 reply yields null, which onPostExecute turns into onFail.
					if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
						return null;
					}
					String result = EntityUtils.toString(response.getEntity(), "utf-8");
					JSONObject json = new JSONObject(result);
					// The body's own status field must equal 1; a missing data key or field below
					// throws JSONException, which is caught and also yields null.
					if(1 != json.getInt("status")){
						return null;
					}
					String downloadUrl = json.getJSONObject("data").getString("download_url").trim();
					String md5 = json.getJSONObject("data").getString("md5");
					String sdkVersion = json.getJSONObject("data").getString("mobile_sdk_version");
					String pluginVersion = json.getJSONObject("data").getString("sdk_version");
					// force_update falls back to "0" when the key is absent or its value is empty.
					String force_update = "0";
					if(json.getJSONObject("data").has("force_update")){
						force_update = json.getJSONObject("data").getString("force_update");
					}
					if(TextUtils.isEmpty(force_update)){
						force_update = "0";
					}
					// Saved before the URL is validated, so an unusable download_url still
					// replaces the stored md5 and version.
					savePluginMd5(context, md5, sdkVersion);
					// isNetworkUrl accepts only http and https URLs.
					if(!URLUtil.isNetworkUrl(downloadUrl)){
						return null;
					}
					return downloadUrl + "∑" + pluginVersion + "∑" + force_update;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Runs on the main thread; a null result from any failure path reaches onFail.
				if(!TextUtils.isEmpty(result)){
					if (callListener != null) {
						String[] temp = result.split("∑");
						String plugin_url = temp[0];
						String plugin_version = temp[1];
						String force_update = temp[2];
						callListener.onUpdate(plugin_url, plugin_version, force_update);
					}
				}else{
					if (callListener != null) {
						callListener.onFail();
					}
				}
			}
		};
		checkTask.execute(gameid, GameConfigs.VERSION, String.valueOf(versionCode));
	}

	/**
	 * 下载插件apk
	 * 该方法会在子线程中执行，不会阻塞主线程，主动过程在回调中完成
	 * @param context 上下文
	 * @param pluginName 插件名称,pluginName不带后缀
	 * @param pluginUrl 插件下载地址
	 * @param pluginVersion 最新版本号
	 * @param force_update 是否强制升级
	 * @param callListener 操作监听
	 */
	public static void downloadPlugin(final Context context, String pluginName, String pluginUrl
			, final String pluginVersion, final String force_update, final PPSPluginDownloadListener callListener){
		GameLog.log_i("downloadPlugin");
		// Sent before the running-task guard, so a dropped duplicate call still records an
		// update-start event.
		PingBackController.getInstance().updatePB(context, force_update);
		if(downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING){
			return;
		}
		downloadTask = new AsyncTask<String, Integer, File>() {

			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				// The success ping-back and onSuccess fire only when doInBackground returned the
				// renamed plugin file.
				if (null == result) {
					if (callListener != null) {
						callListener.onFail();
					}
				}else{
					PingBackController.getInstance().updateSuccessPB(context, force_update);
					if (callListener != null) {
						callListener.onSuccess(result);
					}
				}
			}

			@Override
			protected File doInBackground(String... params) {
				// Order matches the execute call below: URL, plugin name, plugin version.
				String url = params[0];
				String fileName = params[1];
				String plugin_version = params[2];
				InputStream in = null;
				FileOutputStream out = null;
				HttpGet getMethod = new HttpGet(url);
				HttpParams httpParams = new BasicHttpParams();
				// 30-second limit on establishing the connection.
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
				DefaultHttpClient defaultHttpClient = new DefaultHttpClient(httpParams);
				// Keeps the URI reached through redirects so failure paths can report its host via
				// sendLog.
				GameRedirectHandler redirectHandler = new GameRedirectHandler();
				defaultHttpClient.setRedirectHandler(redirectHandler);
				try {
					HttpResponse response = defaultHttpClient.execute(getMethod);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						File tempFile = new File(getPluginPath(context) + "/" + "temp" + ".apk");
						// A leftover temp.apk is renamed with a millisecond suffix and then
						// deleted, so the new download starts from an empty file.
						if (tempFile.exists()) {
							File to = new File(tempFile.getAbsolutePath() + System.currentTimeMillis());
							tempFile.renameTo(to);
							to.delete();
						}
						tempFile.createNewFile();
						HttpEntity entity = response.getEntity();
						in = entity.getContent();
						out = new FileOutputStream(tempFile);
						byte[] buffer = new byte[1024];
						int length = -1;
						// Copies the body in 1 KB chunks until end of stream.
						while ((length = in.read(buffer)) != -1) {
							out.write(buffer, 0, length);
						}
						// The final name is the plugin name plus ".apk", e.g. "PPSGameSDK" becomes
						// PPSGameSDK.apk; an older copy is cleared with the same
						// rename-then-delete step.
						File pluginFile = new File(getPluginPath(context) + "/" + fileName + ".apk");
						if (pluginFile.exists()) {
							File to = new File(pluginFile.getAbsolutePath() + System.currentTimeMillis());
							pluginFile.renameTo(to);
							to.delete();
						}
						// If this rename fails, control falls through to return null and the
						// listener gets onFail.
						if(tempFile.renameTo(pluginFile)){
							return pluginFile;
						}
					}else{
						// A non-200 status is reported as a network failure (type "2").
						PingBackController.getInstance().updateFailedPB(context, force_update, PingBackController.PB_FAIL_TYPE_NETWORK);
						if(redirectHandler.getURI() != null){
							sendLog(redirectHandler.getURI().getHost(), plugin_version);
						}
					}
				} catch (SocketException e){
					e.printStackTrace();
					PingBackController.getInstance().updateFailedPB(context, force_update, PingBackController.PB_FAIL_TYPE_NETWORK);
				}catch (ClientProtocolException e) {
					e.printStackTrace();
					PingBackController.getInstance().updateFailedPB(context, force_update, PingBackController.PB_FAIL_TYPE_UPDATE_NON_NETWORK);
					if(redirectHandler.getURI() != null){
						sendLog(redirectHandler.getURI().getHost(), plugin_version);
					}
				} catch (IOException e) {
					e.printStackTrace();
					PingBackController.getInstance().updateFailedPB(context, force_update, PingBackController.PB_FAIL_TYPE_UPDATE_NON_NETWORK);
					if(redirectHandler.getURI() != null){
						sendLog(redirectHandler.getURI().getHost(), plugin_version);
					}
				} finally {
					try {
						if (in != null) {
							in.close();
						}
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
		};
		downloadTask.execute(pluginUrl, pluginName, pluginVersion);
	}
	
	/**
	 * Called from doInBackground, so the blocking request runs on the download thread; an empty
	 * host sends nothing.
	 */
	private static void sendLog(String host, String pluginVersion){
		if(TextUtils.isEmpty(host)){
			return;
		}
		// The query carries the redirect host as c_ip, game id and SDK version joined by "_", and
		// the plugin version.
		String url = "http://msg.example/v5/yx/e_cdn?c_ip="+host+"&sdk_ver="+GameConfigs.GAMEID+"_"+GameConfigs.VERSION
				+"&plugin=" + pluginVersion;
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		DefaultHttpClient defaultHttpClient = new DefaultHttpClient(httpParams);
		HttpGet get = new HttpGet(url);
		try {
			// The response is ignored; failures are only printed.
			defaultHttpClient.execute(get);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * SD卡是否存在
	 * @return 已挂载时为true
	 */
	public static boolean isInstallSDCard() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}
		return false;
	}

	public static String getFileMD5(File file) {
		// Returns null for a missing path or a directory.
		if (!file.isFile()) {
			return null;
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// MD5 gives 16 bytes, so the result is 32 lowercase hex characters.
		byte[] messageDigest = digest.digest();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < messageDigest.length; i++) {
			// Masking undoes Java's signed bytes, e.g. byte -1 becomes 255 and prints as "ff".
			int temp = 0xFF & messageDigest[i];
			String s = Integer.toHexString(temp);
			// Pads single digits so every byte takes two characters, e.g. 0x0a prints "a" and
			// becomes "0a".
			if (temp <= 0x0F) {
				s = "0" + s;
			}
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * 文件拷贝
	 * @param fromFile 源文件
	 * @param toFile 目标文件
	 * @return 拷贝成功时为true
	 */
	public static boolean fileCopy(File fromFile, File toFile) {
		FileInputStream fi = null;
		FileOutputStream fo = null;
		FileChannel in = null;
		FileChannel out = null;
		try {
			fi = new FileInputStream(fromFile);
			// FileOutputStream creates the target or truncates an existing one before copying.
			fo = new FileOutputStream(toFile);
			in = fi.getChannel();// 得到对应的文件通道
			out = fo.getChannel();// 得到对应的文件通道
			// Copies from position 0 for the source's full size in one transferTo call.
			in.transferTo(0, in.size(), out);// 连接两个通道，并且从in通道读取，然后写入out通道
			// The finally block still closes all four streams before this value is returned.
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fi != null) fi.close();
				if (in != null) in.close();
				if (fo != null) fo.close();
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return false;
	}

	/**
	 * 游戏插件更新监听
	 */
	public interface PPSPluginUpdateListener {
		/**
		 * Receives the three values split from the check result; force_update is "0" when the
		 * server gave none.
		 */
		public void onUpdate(String pluginUrl, String pluginVersion, String force_update);
		public void onFail();
	}

	/**
	 * 游戏插件下载监听
	 */
	public interface PPSPluginDownloadListener {
		/**
		 * Receives the file already renamed to <pluginName>.apk inside the plugin folder.
		 */
		public void onSuccess(File plugin);
		public void onFail();
	}
}
