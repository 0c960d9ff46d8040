/*
 * Background service that fetches an ad configuration over HTTP for a game id, right away and then
 * hourly, and schedules one notification for the configured hour. An AdsFetchTask starts the
 * worker thread built by pushAds and waits for it. The response is parsed into the fields below,
 * and startTimer then schedules an AdsPushTask. That task fetches again and shows a notification
 * opening open_url when download_mode is 1, 2 or 3. Both timer fields refer to one Timer, so every
 * task runs on its single thread.
 */
package com.iqiyi.sdk.platform;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.selnorio.plugin.utils.GameLog;
import com.selnorio.plugin.utils.GameResourcesUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GamePushAdsService extends Service {

	private static final int PUSH_CODE = 1;
	/**
	 * These fields hold the last parsed response. They keep their earlier values when a fetch
	 * fails or reports a status other than 1.
	 */
	private int is_open;
	private int download_mode;
	/**
	 * Used as the hour argument of Date, so 20 means 20:00 local time.
	 */
	private int next_open_time;
	private String open_url;
	private String game_id;
	private String open_content ;

	@Override
	public IBinder onBind(Intent intent) {
		GameLog.log_i("PPSGamePushAdsService onBind");
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		GameLog.log_i("PPSGamePushAdsService onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		GameLog.log_i("PPSGamePushAdsService onStartCommand");
		// The id is read on every start, so a later start with another id changes what the next
		// fetch requests.
		game_id = intent.getStringExtra("game_id");
		if (fetchTimer != null) {
			if (fetchTask != null) {
				fetchTask.cancel();
				fetchTask = null;
			}
			// Cancelling the old task first stops repeated starts from stacking hourly fetches. 60
			// * 60 * 1000 = 3,600,000 ms, so fetching starts at once and then repeats every hour.
			fetchTask = new AdsFetchTask();
			fetchTimer.schedule(fetchTask, 0, 60 * 60 * 1000);
		}
		// If the process is killed, the system restarts the service with the same intent, which
		// restores game_id.
		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		GameLog.log_i("PPSGamePushAdsService onDestroy");
		// pushTimer and fetchTimer are the same Timer, so this call already stops both tasks. The
		// second cancel has no further effect.
		pushTimer.cancel();
		fetchTimer.cancel();
		super.onDestroy();
	}

	private static int year() {
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.YEAR);
	}

	private static int month() {
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.MONTH);
	}

	private static int day() {
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Does nothing unless the last response set is_open to 1. For example, next_open_time 20 at
	 * 21:30 gives today 20:00, which is already past, so the push is set for tomorrow at 20:00.
	 * day() + 1 at the end of a month rolls into the next month because Date normalises its
	 * fields.
	 */
	private void startTimer() {
		if (pushTimer != null && is_open == 1) {
			if (pushTask != null) {
				pushTask.cancel();
				pushTask = null;
			}
			pushTask = new AdsPushTask();
			GameLog.log_d("next_open_time------=" + next_open_time);
			GameLog.log_d("open_content------=" + open_content);
			// The Date constructor takes years counted from 1900, hence the subtraction.
			Date date = new Date(year() - 1900, month(), day(), next_open_time, 0, 0);
			// 今天的开放时间已过，推到明天
			if (date.before(new Date())) {
				date = new Date(year() - 1900, month(), day() + 1, next_open_time, 0, 0);
			}
			pushTimer.schedule(pushTask, date);
		}
	}

	private TimerTask pushTask;
	private Timer pushTimer = new Timer();
	private TimerTask fetchTask;
	// 拉取和推送用同一个定时线程，不会同时改写 mThread
	private Timer fetchTimer = pushTimer;
	private Thread mThread;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PUSH_CODE:
				notificationInfo((String) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Only status 1 updates anything. is_open changes only when it is present, and the other four
	 * fields are read only when is_open is 1. A missing field throws and is logged, and the fields
	 * read before it from this response stay set.
	 */
	private void notificationInfo(String json) {
		try {
			JSONObject response = new JSONObject(json);
			int status = response.getInt("status");
			if (status == 1) {
				JSONObject data = response.getJSONObject("data");
				if (data.has("is_open")) {
					is_open = data.getInt("is_open");
				}
				if (is_open == 1) {
					download_mode = data.getInt("download_mode");
					next_open_time = data.getInt("next_open_time");
					open_content = data.getString("open_content");
					open_url = data.getString("open_url");
				}
			} else {
				GameLog.log_d(response.getString("msg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only builds the worker thread and stores it in mThread. Callers must start it and then join
	 * it.
	 */
	public void pushAds(final Handler handler, final String game_id) {
		final String strUrl = "http://push.example/api_advert/getAds?type=push" + "&game_id=" + game_id;
		mThread = new Thread() {
			@Override
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet getMethod = new HttpGet(strUrl);
				try {
					HttpResponse httpResponse = httpClient.execute(getMethod);
					int responseCode = httpResponse.getStatusLine().getStatusCode();
					if (responseCode == HttpStatus.SC_OK) {
						String content = EntityUtils.toString(httpResponse.getEntity());
						Message msg = handler.obtainMessage(PUSH_CODE, content);
						// dispatchMessage runs handleMessage on this worker thread instead of
						// posting it, so the fields are already updated when join returns.
						handler.dispatchMessage(msg);
					} else {
						Log.w("Warning", "Connect failed");
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		};
	}

	/**
	 * Fetches fresh settings, then posts notification id 564. Reusing one fixed id replaces an
	 * earlier ad notification instead of adding another.
	 */
	class AdsPushTask extends TimerTask {

		@Override
		public void run() {
			pushAds(handler, game_id);
			mThread.start();
			try {
				mThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			NotificationManager nm = (NotificationManager) getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
					.setSmallIcon(GameResourcesUtil.getDrawableId(getApplicationContext(), "pps_push_ads"))
					.setLargeIcon(BitmapFactory.decodeResource(getResources(),
							GameResourcesUtil.getDrawableId(getApplicationContext(), "pps_push_ads")))
					.setContentText(open_content).setDefaults(Notification.DEFAULT_SOUND).setAutoCancel(true);
			// For any other download_mode the notification is built but never shown.
			if (download_mode == 1 || download_mode == 2 || download_mode == 3) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(open_url));
				PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
				builder.setContentIntent(pi);
				Notification n = builder.build();
				nm.notify(564, n);
			}
		}

	}

	/**
	 * Runs every hour: it refreshes the settings, then reschedules the push for the next open time
	 * and replaces any push that has not fired yet.
	 */
	class AdsFetchTask extends TimerTask {
		@Override
		public void run() {
			pushAds(handler, game_id);
			mThread.start();
			try {
				mThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			startTimer();
		}
	}
}
