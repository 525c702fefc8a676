package com.fm.openinstall.stats;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * Counts the started activities: from 0 to 1 the app came to the foreground, back to 0 it left,
 * and the seconds in between go to the looper thread through the StatsCollector's queue.
 */
@TargetApi(14)
class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
	private final ActivityStatsCollector collector;
	private long foregroundSince;

	ActivityCallbacks(ActivityStatsCollector collector) {
		this.collector = collector;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// Post-increment compares the count before this start, so only the first started activity
		// sets the time.
		if (collector.activityCount++ == 0) {
			foregroundSince = SystemClock.elapsedRealtime();
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Pre-decrement: only the stop that leaves no started activity queues a duration.
		if (--collector.activityCount == 0) {
			// Whole seconds with the fraction dropped (5.9 s gives 5); the boxed Long is what
			// LooperTask casts back.
			collector.statsCollector.queue.offer((SystemClock.elapsedRealtime() - foregroundSince) / 1000);
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
