package com.fm.openinstall.stats;

import android.content.Context;
import android.os.SystemClock;

/**
 * Below API 14 there are no lifecycle callbacks: the time from start to stop is logged.
 */
public class LegacyStatsCollector extends CollectorBase {
	private long startTime;

	public LegacyStatsCollector(Context context, StatsCollector statsCollector) {
		super(context, statsCollector);
	}

	@Override
	public void start() {
		startTime = SystemClock.elapsedRealtime();
	}

	@Override
	public void stop() {
		// Whole seconds with the fraction dropped; a stop before any start counts from boot, since
		// startTime is then 0.
		statsCollector.logDuration((SystemClock.elapsedRealtime() - startTime) / 1000);
	}
}
