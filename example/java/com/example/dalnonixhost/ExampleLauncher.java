/*
 * Drives the example host app under Robolectric through one whole ad flow and prints each step.
 * First it grants the manifest's permissions and creates ExampleActivity. It then waits for the
 * SDK to ask for the interstitial, builds it from that intent, waits for its creative and presses
 * close. Next it plays a Unity script's calls on DalnoNixUnityBridge and reads the callback from
 * the "Unity" log tag. waitFor and runFor pace every wait the same way: each 20 ms slice moves the
 * paused main looper's clock on by 20 ms, then sleeps 20 ms of real time.
 */
package com.example.dalnonixhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalnonix.appszoomsdk.DalnoNixInterstitialActivity;
import com.dalnonix.appszoomsdk.DalnoNixUnityBridge;

import java.time.Duration;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example host app under Robolectric, doing only what Android and Unity would do, with the ad
 * server stand-in running (see the README). Not one of the tests: run it with -Dtest=ExampleLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	@Test
	public void run() throws Exception {
		// Frames come as the clock goes on, so the loader's endless spin can't hold up the main looper
		ShadowChoreographer.setPaused(true);
		Application app = RuntimeEnvironment.getApplication();
		step("granting the manifest's permissions");
		// Every permission the manifest requests, read through GET_PERMISSIONS, is granted, so the
		// SDK runs holding all of them.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

		step("creating ExampleActivity, which calls DalnoNix.start(this) and DalnoNix.showAd(this)");
		// setup() runs create, start and resume, so both SDK calls in onCreate have been made when
		// get() returns; the started intent is polled for below rather than read at once.
		ExampleActivity example = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		step("running the main looper while the ad is fetched");
		// getNextStartedActivity stays null until a start is recorded, which keeps waitFor
		// polling; it also takes the intent off the shadow's queue.
		Intent intent = waitFor(() -> shadowOf(example).getNextStartedActivity());
		step("starting " + intent.getComponent().getShortClassName() + ", as the SDK asked");
		// Robolectric records a started activity but never launches it, so the interstitial is
		// built by hand from the SDK's intent.
		DalnoNixInterstitialActivity interstitial = Robolectric.buildActivity(DalnoNixInterstitialActivity.class, intent).setup().get();
		// The creative counts as shown only once the view with id 7777 holds a drawable; returning
		// null until then keeps the poll going.
		ImageView creative = waitFor(() -> {
			ImageView view = interstitial.findViewById(7777);
			return view.getDrawable() != null ? view : null;
		});
		step("the creative shows");
		runFor(1000);
		step("pressing the close button");
		((ViewGroup) creative.getParent()).getChildAt(1).performClick();
		step("the interstitial is finishing: " + interstitial.isFinishing());

		step("creating the Unity game's DalnoNixUnityBridge activity");
		DalnoNixUnityBridge game = Robolectric.buildActivity(DalnoNixUnityBridge.class).setup().get();
		step("Unity script: DalnoNixUnityBridge.start(activity)");
		DalnoNixUnityBridge.start(game);
		step("Unity script: DalnoNixUnityBridge.fetchAd(activity, \"level_end\", \"AdManager\", \"OnAdReady\")");
		DalnoNixUnityBridge.fetchAd(game, "level_end", "AdManager", "OnAdReady");
		// The first message logged under the "Unity" tag is taken as what reached the named Unity
		// object; null until one is logged.
		String message = waitFor(() -> ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).findFirst().orElse(null));
		step("UnitySendMessage received " + message);
		step("Unity script: DalnoNixUnityBridge.isAdAvailable(activity, \"level_end\") = " + DalnoNixUnityBridge.isAdAvailable(game, "level_end"));
		step("Unity script: DalnoNixUnityBridge.showAd(activity, \"level_end\")");
		DalnoNixUnityBridge.showAd(game, "level_end");
		// Unlike the first flow, this interstitial is only requested and named, never built.
		Intent unityIntent = waitFor(() -> shadowOf(game).getNextStartedActivity());
		step("the SDK asked to start " + unityIntent.getComponent().getShortClassName());
		step("letting the SDK's last requests go out");
		// Two more seconds of looper time and real time, so requests the SDK sends after the show
		// can complete before the run ends.
		runFor(2000);
		step("done");
	}

	private static void step(String text) {
		System.out.println("example: " + text);
	}

	/** Runs the main looper, its clock going on as time passes, until the value is there. */
	private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
		// 1000 slices of 20 ms bound the wait to 20 seconds of looper time, plus the real time the
		// polls take; a value that appears after 300 ms is returned on the 15th pass.
		for (int waited = 0; waited < 20000; waited += 20) {
			runFor(20);
			T result = value.get();
			if (result != null) {
				return result;
			}
		}
		throw new AssertionError("timed out; is the ad server stand-in running?");
	}

	/**
	 * millis rounds up to whole 20 ms slices: runFor(30) runs two slices, 40 ms, and runFor(0)
	 * runs none.
	 */
	private static void runFor(int millis) throws InterruptedException {
		for (int passed = 0; passed < millis; passed += 20) {
			// idleFor only runs work that falls due on the looper's own clock, so the sleep gives
			// threads outside the looper real time to progress alongside it.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}
}
