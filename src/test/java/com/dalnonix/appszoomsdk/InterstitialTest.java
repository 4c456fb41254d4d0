/*
 * Tests the interstitial screen through a plain host Activity that DalnoNix is asked to show ads
 * in. Robolectric never launches the activity the host requests, so each
 * DalnoNixInterstitialActivity is built from that recorded intent. The helpers locate the creative
 * as the ImageView with id 7777, the close button as its second sibling and the WebView as the
 * first child of the screen's root. They move the paused main looper on in 17 ms frames so that
 * animations end. The tests cover closing by button, back key, swipe and timeout, taps that lead
 * to the web view, the store or an installed app, a creative that fails to load, a missing ad and
 * the background colour. Events are checked as ad_show or ad_close lines the server printed after
 * a mark.
 */
package com.dalnonix.appszoomsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Show, the interstitial screen and setAdBackground, through DalnoNix.showAd and the activity it starts,
 * in the host app with the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest extends HostAppCase {

	private Activity host;

	@Before
	public void openHost() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// useCache is static and the test that denies the permission ends with it false, so it is
		// set back to true before every test.
		DalnoNix.useCache = true;
		// Frames only as the clock is moved on, so the loader's endless spin can't hold up the looper
		ShadowChoreographer.setPaused(true);
		// A plain Activity serves as the host; it only records the intents it is asked to start.
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void showAdBeforeTheFetchShowsTheAdWhenItArrivesThenTheNextAdAtOnceWithTheCache() {
		showAdBeforeAndAfterTheFetch();
	}

	@Test
	public void showAdBeforeTheFetchShowsTheAdWhenItArrivesThenTheNextAdAtOnceWithoutTheCache() {
		// With external storage denied, the same flow must still show both ads, and the SDK turns
		// useCache off.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		showAdBeforeAndAfterTheFetch();
		assertFalse(DalnoNix.useCache);
	}

	@Test
	public void theCloseButtonTheBackKeyAndASwipeEachCloseItWithAdClose() {
		int mark = lines.size();
		DalnoNix.start(app);
		await(() -> DalnoNix.isAdAvailable());
		DalnoNix.showAd(host);
		Intent intent = startedIntent(host);

		// The one intent builds three separate screens, each closed a different way.
		DalnoNixInterstitialActivity byButton = shown(intent);
		closeButton(byButton).performClick();
		assertTrue(byButton.isFinishing());

		DalnoNixInterstitialActivity byBack = shown(intent);
		// onKeyUp is called directly with a back-key event, as the system would deliver it.
		byBack.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(byBack.isFinishing());

		DalnoNixInterstitialActivity bySwipe = shown(intent);
		swipe(creative(bySwipe));
		assertTrue(bySwipe.isFinishing());
		// Each of the three ways sends its own ad_close.
		await(() -> count(mark, "event=ad_close") == 3);
	}

	@Test
	public void nothingClosesItWhileTheCreativeLoadsButItClosesItselfAfterTenSeconds() throws Exception {
		// A loopback socket that never accepts or answers, so the creative's request waits and the
		// load does not finish while the test runs; try-with-resources closes it at the end.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			int mark = lines.size();
			DalnoNix.start(app);
			// The ad is put straight into the intent as JSON, with its image pointing at the
			// silent port, so no fetch is involved.
			DalnoNixInterstitialActivity ad = Robolectric.buildActivity(DalnoNixInterstitialActivity.class, new Intent(app, DalnoNixInterstitialActivity.class)
					.putExtra("jsonObject", "{\"impr_id\":\"slow\",\"pkg\":\"com.example.slow\",\"click_url\":\"https://www.example.com/slow\","
							+ "\"img_vert\":{\"url\":\"http://127.0.0.1:" + silent.getLocalPort() + "/slow.png\",\"w\":320,\"h\":480}}")).setup().get();
			closeButton(ad).performClick();
			ad.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			swipe(creative(ad));
			creative(ad).performClick();
			// The close button, the back key, a swipe and a tap on the creative were all tried
			// while the load was pending, and none of them finished the screen.
			assertFalse(ad.isFinishing());

			// Moving the looper's clock on 10 seconds lets the screen's own timeout finish it, and
			// that close sends no ad_close.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			assertTrue(ad.isFinishing());
			assertEquals(0, count(mark, "event=ad_close"));
		}
	}

	@Test
	public void aTapOpensTheClickUrlInTheWebViewAndStoreLinksGoToTheStore() {
		DalnoNix.start(app);
		await(() -> DalnoNix.isAdAvailable());
		DalnoNix.showAd(host);
		DalnoNixInterstitialActivity ad = shown(startedIntent(host));
		creative(ad).performClick();
		WebView webView = webView(ad);
		assertEquals("https://www.example.com/puzzle", shadowOf(webView).getLastLoadedUrl());
		// The page sends the user on to the store
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://play.google.com/store/apps/details?id=com.example.puzzle"));
		assertEquals("market://details?id=com.example.puzzle", shadowOf(ad).getNextStartedActivity().getDataString());
		assertTrue(ad.isFinishing());

		// The "store" tag's ad goes straight to the store on a tap, without the WebView.
		DalnoNix.fetchAd("store");
		await(() -> DalnoNix.isAdAvailable("store"));
		DalnoNix.showAd(host, "store");
		DalnoNixInterstitialActivity store = shown(startedIntent(host));
		creative(store).performClick();
		assertEquals("market://details?id=com.example.store", shadowOf(store).getNextStartedActivity().getDataString());
		assertTrue(store.isFinishing());

		// Without a store app, the store's web page
		shadowOf(app).checkActivities(true);
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("https");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
		DalnoNix.fetchAd("store");
		await(() -> DalnoNix.isAdAvailable("store"));
		DalnoNix.showAd(host, "store");
		store = shown(startedIntent(host));
		creative(store).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.example.store", shadowOf(store).getNextStartedActivity().getDataString());
		assertTrue(store.isFinishing());
	}

	@Test
	public void aTapOnAnAdWithActionTwoLaunchesTheInstalledApp() {
		install("com.example.installed");
		install("com.example.launch");
		// A MAIN/LAUNCHER activity is registered for com.example.launch, so the tap's launch
		// intent resolves to it.
		ComponentName launcher = new ComponentName("com.example.launch", "com.example.launch.MainActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		DalnoNix.start(app);
		DalnoNix.fetchAd("level_end");
		await(() -> DalnoNix.isAdAvailable("level_end"));
		DalnoNix.showAd(host, "level_end");
		DalnoNixInterstitialActivity ad = shown(startedIntent(host));
		creative(ad).performClick();
		assertEquals(launcher, shadowOf(ad).getNextStartedActivity().getComponent());
		assertTrue(ad.isFinishing());
	}

	@Test
	public void aCreativeThatCannotBeLoadedClosesTheScreen() {
		DalnoNix.start(app);
		DalnoNix.fetchAd("broken");
		await(() -> DalnoNix.isAdAvailable("broken"));
		DalnoNix.showAd(host, "broken");
		// Built directly from the started intent, without shown(), since shown() would wait for a
		// drawable that never arrives.
		DalnoNixInterstitialActivity ad = Robolectric.buildActivity(DalnoNixInterstitialActivity.class, startedIntent(host)).setup().get();
		// The failure arrives through the looper, so the finish is awaited rather than checked at
		// once.
		await(() -> ad.isFinishing());
	}

	@Test
	public void anIntentWithoutAnAdFinishesTheScreen() {
		// Only create() runs; an intent without the jsonObject extra makes onCreate finish the
		// screen.
		DalnoNixInterstitialActivity ad = Robolectric.buildActivity(DalnoNixInterstitialActivity.class, new Intent(app, DalnoNixInterstitialActivity.class)).create().get();
		assertTrue(ad.isFinishing());
	}

	@Test
	public void setAdBackgroundTakesTheHostsColour() {
		DalnoNix.start(app);
		await(() -> DalnoNix.isAdAvailable());
		DalnoNix.showAd(host);
		Intent intent = startedIntent(host);
		// Set after the intent was made but before the screen is built, so the background is
		// picked up when the screen is created.
		DalnoNix.setAdBackground("ad_background");
		try {
			DalnoNixInterstitialActivity ad = Robolectric.buildActivity(DalnoNixInterstitialActivity.class, intent).setup().get();
			// The screen's root is the first child of the content frame.
			View root = ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals(0xFF203040, ((ColorDrawable) root.getBackground()).getColor());
		} finally {
			// Reset in finally so the static background does not carry over into other tests.
			DalnoNix.setAdBackground(null);
		}
	}

	/**
	 * Shows an ad asked for before the fetch, then one held, each with its creative and ad_show.
	 */
	private void showAdBeforeAndAfterTheFetch() {
		int mark = lines.size();
		DalnoNix.start(app);
		// showAd is called before any ad is available; the screen it requests must still show once
		// the ad arrives.
		DalnoNix.showAd(host);
		shown(startedIntent(host));
		await(() -> DalnoNix.isAdAvailable());
		DalnoNix.showAd(host);
		shown(startedIntent(host));
		// One ad_show for each of the two screens.
		await(() -> count(mark, "event=ad_show") == 2);
	}

	/** The interstitial of an intent, once its creative shows and its animations have ended. */
	private static DalnoNixInterstitialActivity shown(Intent intent) {
		DalnoNixInterstitialActivity ad = Robolectric.buildActivity(DalnoNixInterstitialActivity.class, intent).setup().get();
		await(() -> creative(ad).getDrawable() != null);
		runFrames();
		// A screen that closed itself while loading fails here.
		assertFalse(ad.isFinishing());
		return ad;
	}

	/** Lets a second go by, frame by frame, for the animations to run. */
	private static void runFrames() {
		// 60 frames of 17 ms make 1020 ms of looper time; with the Choreographer paused, frames
		// come only as idleFor moves the clock.
		for (int frame = 0; frame < 60; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
		}
	}

	private static ImageView creative(Activity ad) {
		return (ImageView) ad.findViewById(7777);
	}

	private static View closeButton(Activity ad) {
		return ((ViewGroup) creative(ad).getParent()).getChildAt(1);
	}

	private static WebView webView(Activity ad) {
		return (WebView) ((ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	/** Drags a view sideways by 200 pixels and lets the animation run. */
	private static void swipe(View view) {
		long now = SystemClock.uptimeMillis();
		// DOWN at x 40, then MOVEs to 140 and 240 and UP at 240 make a 200 px drag. By
		// AZSwipeDismissTouchListener's rule that dismisses only a view narrower than 600 px,
		// since the drag must pass a third of the width; a shorter drag slides back.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 140, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 240, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 240, 100, 0));
		// The frames let the slide-out animation end and its end action run.
		runFrames();
	}

}
