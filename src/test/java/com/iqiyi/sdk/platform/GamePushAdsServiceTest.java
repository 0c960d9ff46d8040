/*
 * Checks that GamePushAdsService posts a game's push ad only at its open hour, and posts nothing
 * for a game without ads. startFor starts the service for a game id and waits until StubServer has
 * received the ads request for that id, so the checks after it run once the service has asked. It
 * returns the shadow notification manager so the test can inspect posted notifications.
 */
package com.iqiyi.sdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.Host;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GamePushAdsServiceTest {

	private ShadowNotificationManager startFor(final String gameId) throws Exception {
		StubServer.start();
		// Cleared so the wait below can match only the request from this start.
		StubServer.requests.clear();
		Context app = RuntimeEnvironment.getApplication();
		Robolectric.buildService(GamePushAdsService.class, new Intent(app, GamePushAdsService.class).putExtra("game_id", gameId))
				.create().startCommand(0, 1);
		assertTrue(Host.runUntil(() -> StubServer.requests.stream()
				.anyMatch(r -> "/api_advert/getAds".equals(r.get("path")) && gameId.equals(r.get("game_id")))));
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** 本地时间 23:59:55 时开放时间 0 点今天已过：通知等到明天 0 点才发 */
	@Test
	public void gameWithAdsPostsNotificationAtOpenHour() throws Exception {
		// Puts the device clock five seconds before midnight; the finally block resets the default
		// time zone afterwards.
		Host.clockBeforeMidnight(5);
		Notification n;
		try {
			final ShadowNotificationManager nm = startFor("1002");
			// One second in, the clock is still before 0:00, so no notification may exist yet; the
			// following wait covers the remaining seconds.
			Thread.sleep(1000);
			assertEquals("not before the open hour", 0, nm.getAllNotifications().size());
			assertTrue(Host.runUntil(() -> !nm.getAllNotifications().isEmpty()));
			n = nm.getAllNotifications().get(0);
		} finally {
			TimeZone.setDefault(null);
		}
		assertNotNull(n.getSmallIcon());
		assertEquals("Demo Game 2 new season starts today", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping must open the ad's address with ACTION_VIEW.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals("http://push.example/demo2", tap.getDataString());
	}

	@Test
	public void gameWithoutAdsPostsNone() throws Exception {
		ShadowNotificationManager nm = startFor("1001");
		// Waits a fixed second after the request so that a late notification would still be
		// caught.
		Thread.sleep(1000);
		assertEquals(0, nm.getAllNotifications().size());
	}
}
