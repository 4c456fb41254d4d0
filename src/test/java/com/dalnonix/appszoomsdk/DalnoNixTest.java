/*
 * Tests DalnoNix's start, fetch, availability and event queue in the host app against the ad
 * server that HostAppCase runs in its own process. The SDK's requests are judged by the lines that
 * server printed. Each test takes the current line count as a mark, calls DalnoNix, then awaits a
 * condition on DalnoNix's state or on the lines printed since the mark, because results arrive
 * asynchronously. The event-queue test stops and restarts the server and counts the events table
 * directly.
 */
package com.dalnonix.appszoomsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.util.Log;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Start, fetch and availability, and the event queue, through DalnoNix in the host app with the ad server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DalnoNixTest extends HostAppCase {

	@Test
	public void startTracksAppOpenAndFetchesAnAd() {
		// Only lines printed after this mark are counted, so lines from earlier tests cannot
		// match.
		int mark = lines.size();
		DalnoNix.start(app);
		// Awaiting both conditions keeps the assertion below from running before the app_open line
		// has been printed.
		await(() -> DalnoNix.isAdAvailable() && count(mark, "event=app_open") == 1);
		// Exactly one fetchAd line, printed with tag=- for the fetch that start made.
		assertEquals(1, count(mark, "fetchAd tag=-"));
	}

	@Test
	public void startWithAKeyFromAnotherPackageWarnsAndKeepsTheResourceKey() {
		// The package here is not one allowed to pass its own key, so appKey stays the one read
		// from the host's resources, and a WARN line is logged under the "AZ - SDK" tag.
		DalnoNix.start(app, "another-key-0123456789");
		assertEquals("example-app-key-0001", DalnoNix.appKey);
		assertTrue(ShadowLog.getLogsForTag("AZ - SDK").stream()
				.anyMatch(l -> l.type == Log.WARN && l.msg.startsWith("Warning: method not available")));
	}

	@Test
	public void startWithAKeyInThePackageAllowedToSetItStartsWithThatKey() {
		int mark = lines.size();
		// The wrapper reports a different package name and passes everything else through to app.
		DalnoNix.start(new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return "com.androidzoom.hellosdk";
			}

			/** The host's resources, looked up under the host's package. */
			@Override
			public Resources getResources() {
				// These Resources share app's assets, metrics and configuration; getIdentifier is
				// redirected to app's package, so resource names looked up under the wrapper's
				// package still resolve.
				return new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
					@Override
					public int getIdentifier(String name, String defType, String defPackage) {
						return app.getResources().getIdentifier(name, defType, app.getPackageName());
					}
				};
			}
		}, "manual-key-0123456789");
		await(() -> DalnoNix.isAdAvailable() && count(mark, "event=app_open") == 1);
		assertEquals("manual-key-0123456789", DalnoNix.appKey);
	}

	@Test
	public void aDeviceWithoutWiFiFetchesAnAd() {
		// A null NetworkInfo for TYPE_WIFI makes the device look as if it has no Wi-Fi, yet an ad
		// must still become available.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		DalnoNix.start(app);
		await(() -> DalnoNix.isAdAvailable());
	}

	@Test
	public void aTaggedFetchSkipsInstalledAppsUnlessTheActionIsTwo() throws Exception {
		install("com.example.installed");
		install("com.example.launch");
		int mark = lines.size();
		DalnoNix.start(app);
		// A one-element array lets the callback lambda set a flag that the await reads.
		boolean[] fetched = {false};
		DalnoNix.fetchAd("level_end", () -> fetched[0] = true);
		await(() -> fetched[0]);
		assertTrue(DalnoNix.isAdAvailable("level_end"));
		// No all_ads_installed line, so at least one ad still qualified despite the two installs.
		assertEquals(0, count(mark, "all_ads_installed"));

		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		DalnoNix.showAd(host, "level_end");
		// The jsonObject extra carries the chosen ad; its pkg is an installed package, which a
		// tagged fetch keeps only when the ad's action is two.
		assertEquals("com.example.launch", new JSONObject(startedIntent(host).getStringExtra("jsonObject")).getString("pkg"));
	}

	@Test
	public void allAdsInstalledIsTrackedWhenNoAdQualifies() {
		install("com.example.installed");
		int mark = lines.size();
		DalnoNix.start(app);
		boolean[] fetched = {false};
		DalnoNix.fetchAd("menu", () -> fetched[0] = true);
		// With only com.example.installed present, the menu fetch leaves no qualifying ad, so the
		// server logs all_ads_installed for that tag and none is held.
		await(() -> fetched[0] && count(mark, "event=all_ads_installed tag=menu") == 1);
		assertFalse(DalnoNix.isAdAvailable("menu"));
	}

	@Test
	public void eventsThatFailAreStoredAndSentOldestFirstOnTheNextStartEvenAfterAFlushStoppedHalfWay() throws Exception {
		// With the server down every send fails and is stored, so the counts 1, 2 and 3 follow
		// app_open and then the two tracked events.
		stopServer();
		DalnoNix.start(app);
		await(() -> storedEvents() == 1);
		DalnoNix.trackEvent(app, "one", "ad_show", null);
		await(() -> storedEvents() == 2);
		DalnoNix.trackEvent(app, "two", "ad_close", null);
		await(() -> storedEvents() == 3);
		// A flush that sent the first stored event, deleted its row and stopped
		AZEventDBAdapter adapter = new AZEventDBAdapter(app);
		adapter.openWrite();
		// Deleting row 1 leaves rows 2 and 3; getAllEvents renumbers them to 1 and 2 when the next
		// flush reads them.
		adapter.deleteEvent(1);
		adapter.close();

		startServer();
		int mark = lines.size();
		// newProcess clears appKey and isStarted, so start runs again as it would in a fresh
		// process.
		newProcess();
		DalnoNix.start(app);
		await(() -> storedEvents() == 0 && count(mark, "event=ad_close tag=two") == 1);
		List<String> sent = lines.stream().skip(mark).collect(Collectors.toList());
		assertEquals(1, count(mark, "event=ad_show tag=one"));
		assertEquals(1, count(mark, "event=app_open"));
		// Positions among the lines since the mark show the older stored event was sent first.
		assertTrue(sent.indexOf("event=ad_show tag=one") < sent.indexOf("event=ad_close tag=two"));
	}

	@Test
	public void aRequestAnsweredWithAnErrorStatusGivesNull() {
		// The server answers both urls with an error status, so each method returns null instead
		// of a body or an array.
		assertNull(AZNetworkAccess.getStringfromUrl("http://127.0.0.1:8089/sdk/eventTracking?event=app_open", app));
		assertNull(AZNetworkAccess.getJSONArrayfromURL("http://127.0.0.1:8089/sdk/fetchAd", app));
	}

	/** Counts the stored events without renumbering them, as getAllEvents would under a running flush. */
	private long storedEvents() {
		// The file and table names match AZEventDBAdapter's constants, so this opens the same
		// store the SDK writes.
		SQLiteDatabase db = app.openOrCreateDatabase("dalnonix_events.db", 0, null);
		long count = DatabaseUtils.queryNumEntries(db, "events");
		db.close();
		return count;
	}

}
