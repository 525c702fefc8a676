package com.fm.openinstall.stats;

import java.util.concurrent.TimeUnit;

/**
 * The looper thread: reports each duration put into the queue, until stop() clears running.
 */
class LooperTask implements Runnable {
	private final StatsCollector collector;

	LooperTask(StatsCollector collector) {
		this.collector = collector;
	}

	@Override
	public void run() {
		while (collector.running) {
			try {
				// The timeout lets the loop notice running cleared within about a second, even
				// while the queue stays empty.
				Object duration = collector.queue.poll(1, TimeUnit.SECONDS);
				if (duration != null) {
					collector.reportDuration((Long) duration);
				}
			} catch (InterruptedException e) {
				// An interrupt ends the thread at once, whatever running holds.
				return;
			}
		}
	}
}
