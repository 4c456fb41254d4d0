package com.dalnonix.appszoomsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The install referrer broadcast and the Unity bridge, in the host app with the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferrerAndUnityTest {

	private Application app;

	@BeforeClass
	public static void startServer() throws Exception {
		AdServerStandIn.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		AdServerStandIn.stop();
	}

	@Before
	public void newProcess() {
		app = RuntimeEnvironment.getApplication();
		DalnoNix.appKey = null;
	}

	@Test
	public void theReferrerBroadcastIsReportedOnce() {
		int mark = AdServerStandIn.lines.size();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=example"));
		AdServerStandIn.await(() -> AdServerStandIn.count(mark, "event=app_referrer tag=- referrer=utm_source=example") == 1);
		assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("DalnoNixInstallReferrer", null));

		DalnoNix.appKey = null;
		DalnoNix.start(app);
		AdServerStandIn.await(() -> AdServerStandIn.count(mark, "event=app_open") == 1);
		assertEquals(1, AdServerStandIn.count(mark, "event=app_referrer"));
	}

	@Test
	public void aUnityScriptStartsFetchesWithACallbackAndShows() {
		DalnoNixUnityBridge game = Robolectric.buildActivity(DalnoNixUnityBridge.class).setup().get();
		DalnoNixUnityBridge.start(game);
		DalnoNixUnityBridge.fetchAd(game, "level_end", "AdManager", "OnAdReady");
		AdServerStandIn.await(() -> ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.msg.equals("AdManager.OnAdReady(READY)")));
		assertTrue(DalnoNixUnityBridge.isAdAvailable(game, "level_end"));
		DalnoNixUnityBridge.showAd(game, "level_end");
		AdServerStandIn.await(() -> shadowOf(game).peekNextStartedActivity() != null);
		assertEquals(DalnoNixInterstitialActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}
}
