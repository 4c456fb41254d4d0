/*
 * Drives the SDK inside the host app against the ad server, checking that an install referrer
 * broadcast becomes exactly one reported event and that the Unity bridge's start, fetch,
 * availability check and show work in that order.
 */
package com.dalnonix.appszoomsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The install referrer broadcast and the Unity bridge, in the host app with the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferrerAndUnityTest extends HostAppCase {

	@Test
	public void theReferrerBroadcastIsReportedOnce() {
		// Events are counted from this mark on, so lines logged before this test don't count.
		int mark = lines.size();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=example"));
		await(() -> count(mark, "event=app_referrer tag=- referrer=utm_source=example") == 1);
		// Once reported, no referrer is left stored to be reported again later.
		assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("DalnoNixInstallReferrer", null));

		// The app opens in the process the broadcast started
		DalnoNix.start(app);
		await(() -> count(mark, "event=app_open") == 1);
		// Starting the app must not report the referrer a second time.
		assertEquals(1, count(mark, "event=app_referrer"));
	}

	@Test
	public void aUnityScriptStartsFetchesWithACallbackAndShows() {
		DalnoNixUnityBridge game = Robolectric.buildActivity(DalnoNixUnityBridge.class).setup().get();
		DalnoNixUnityBridge.start(game);
		DalnoNixUnityBridge.fetchAd(game, "level_end", "AdManager", "OnAdReady");
		await(() -> ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.msg.equals("AdManager.OnAdReady(READY)")));
		assertTrue(DalnoNixUnityBridge.isAdAvailable(game, "level_end"));
		DalnoNixUnityBridge.showAd(game, "level_end");
		startedIntent(game);
	}
}
