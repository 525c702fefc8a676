package com.fm.openinstall.stats;

import android.content.Context;

/**
 * Measures how long the app is in the foreground and hands the durations to the StatsCollector.
 */
public abstract class CollectorBase {
	protected Context context;
	/**
	 * Receives the durations, in whole seconds, that subclasses measure between start and stop.
	 */
	protected StatsCollector statsCollector;

	public CollectorBase(Context context, StatsCollector statsCollector) {
		this.context = context;
		this.statsCollector = statsCollector;
	}

	public abstract void start();

	public abstract void stop();
}
