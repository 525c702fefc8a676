/*
 * Runs the stats collector under Robolectric against a local HTTP server that records the reports
 * posted to it. Each test resets the collector singleton and AppActivity.instance, so it starts as
 * a fresh process would, then polls for the work that the collector's background threads do.
 */
package com.fm.openinstall.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fm.openinstall.util.FileUtil;
import com.fm.openinstall.util.PrefsUtil;
import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.lua.AppActivity;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StatsCollectorTest {
	private static HttpServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start(StandInServer.PORT);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/** Each test is a fresh process: no collector yet, and AppActivity not yet created. */
	@Before
	public void freshProcess() throws Exception {
		// Reflection clears the private singleton, so getInstance builds a new collector and
		// AppActivity's first onCreate starts it again.
		Field instance = StatsCollector.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		AppActivity.instance = null;
		StandInServer.reports.clear();
	}

	private String aliveLog() {
		return FileUtil.read(app, "AliveLog.txt");
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, then asserts once more, so a timeout
		// fails with the condition still false.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void foregroundSecondsAreLoggedWhenTheAppLeaves() throws Exception {
		ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
		// Robolectric's clock moves on 5 seconds, so stopping the only activity logs a record
		// ending in a duration of 5.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		app.pause().stop();
		await(() -> !aliveLog().isEmpty());
		assertTrue(aliveLog(), aliveLog().matches("\\d+,5;"));
	}

	@Test
	public void eventWithEmptyKeyIsNotLogged() throws Exception {
		StatsCollector stats = StatsCollector.getInstance(app);
		// An empty key writes nothing, so the only record is the level_up one.
		stats.logEvent("", 1);
		stats.logEvent("level_up", 1700000000L);
		await(() -> !aliveLog().isEmpty());
		assertTrue(aliveLog(), aliveLog().matches("level_up,\\d+,1700000000;"));
	}

	@Test
	public void reportSendsTheLogOnceTheIntervalHasPassed() throws Exception {
		StatsCollector stats = StatsCollector.getInstance(app);
		stats.setIntervalSeconds(60);
		// The last report is set 90 seconds back, past the 60-second interval, so this report is
		// due.
		PrefsUtil.putLong(app, "FM_last_time", System.currentTimeMillis() - 90000);
		stats.logDuration(8);
		stats.report();
		await(() -> !StandInServer.reports.isEmpty());
		assertTrue(StandInServer.reports.get(0).matches("\\d+,8;"));
		await(() -> aliveLog().isEmpty());
		// After a successful post, FM_last_time is moved to about the current time.
		assertTrue(System.currentTimeMillis() - PrefsUtil.getLong(app, "FM_last_time", 0) < 10000);
	}

	@Test
	public void reportSendsNothingWithoutIntervalOrBeforeItHasPassed() throws Exception {
		StatsCollector stats = StatsCollector.getInstance(app);
		stats.logDuration(8);
		stats.report();
		// The first report ran with no interval set; the second runs only 10 seconds after the
		// last one, inside the 60-second interval.
		PrefsUtil.putLong(app, "FM_last_time", System.currentTimeMillis() - 10000);
		stats.setIntervalSeconds(60);
		stats.report();
		// the single executor runs in order: once this record is written, both reports have run
		stats.logDuration(9);
		await(() -> aliveLog().endsWith(",9;"));
		assertEquals(0, StandInServer.reports.size());
	}
}
