package com.dalnonix.appszoomsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/**
 * A test in the host app against the ad server stand-in (stubs/adserver), which runs in its own process,
 * as the README runs it, and whose printed lines are kept; the host app's az_server points at it. Each
 * test begins as a new process would: DalnoNix's static key unset and not started.
 */
abstract class HostAppCase {

	/** The lines printed, by every run. */
	static final List<String> lines = new CopyOnWriteArrayList<String>();

	/** The process. */
	private static Process process;

	/** The host app. */
	Application app;

	@BeforeClass
	public static void startServer() throws IOException {
		// Runs the server's source file with the same JDK. Errors are merged into the output, so
		// every printed line is kept.
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/adserver/AdServer.java")
				.redirectErrorStream(true).start();
		final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line = reader.readLine();
		// Blocks until the "listening" line, so no test sends anything before the server accepts.
		while (line != null && !line.contains("listening")) {
			lines.add(line);
			line = reader.readLine();
		}
		// Output ending before that line means the process has exited.
		if (line == null) {
			fail("the stand-in did not start: " + lines);
		}
		// Reads the rest of the output in the background. lines is copy-on-write, so tests can
		// read it while this thread adds to it.
		new Thread() {
			public void run() {
				try {
					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						lines.add(line);
					}
				} catch (IOException e) {
				}
			}
		}.start();
	}

	@AfterClass
	public static void stopServer() throws InterruptedException {
		// Waits for the exit, so a later startServer never runs alongside this process.
		process.destroy();
		process.waitFor();
	}

	@Before
	public void newProcess() {
		app = RuntimeEnvironment.getApplication();
		// These statics outlive each test in the same JVM. Clearing them makes start take its full
		// path again.
		DalnoNix.appKey = null;
		DalnoNix.isStarted = false;
	}

	/**
	 * Waits for the SDK's background requests and loads to end, so that none reaches the next test.
	 */
	@After
	public void settle() {
		// Waits until no other thread has a frame in DalnoNix or an AZ class, so no request from
		// this test prints into the next test's lines.
		await(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> thread.getKey() != Thread.currentThread()
				&& Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().matches("com\\.dalnonix\\.appszoomsdk\\.(DalnoNix|AZ).*"))));
	}

	/**
	 * Counts the lines printed since a mark that contain a text.
	 *
	 * @param mark the number of lines before
	 * @param text the text
	 * @return the count
	 */
	static long count(int mark, String text) {
		// Lines before the mark are skipped, so a count sees only what was printed since the mark.
		return lines.stream().skip(mark).filter(l -> l.contains(text)).count();
	}

	/**
	 * Runs the main looper, its clock going on as time passes, until a condition holds, failing after 15
	 * seconds.
	 *
	 * @param condition the condition
	 */
	static void await(BooleanSupplier condition) {
		// 15 s of wall time. The looper clock also moves 20 ms per round.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out; the stand-in printed " + lines);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Waits for the interstitial that an activity was asked to start.
	 *
	 * @param activity the activity
	 * @return the intent that starts the interstitial
	 */
	static Intent startedIntent(Activity activity) {
		// Peeks first, so the intent is taken only once it exists.
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(DalnoNixInterstitialActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Marks a package as installed.
	 *
	 * @param packageName the package
	 */
	void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// Only the package manager learns of the package; no activity is added for it.
		shadowOf(app.getPackageManager()).installPackage(info);
	}
}
