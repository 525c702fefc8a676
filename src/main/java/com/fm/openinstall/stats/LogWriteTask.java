/*
 * Appends one log string to AliveLog.txt while holding the collector's lock, so the write cannot
 * interleave with ReportTask reading and sending the file.
 */
package com.fm.openinstall.stats;

import com.fm.openinstall.util.FileUtil;

/**
 * Appends one record to AliveLog.txt.
 */
class LogWriteTask implements Runnable {
	private final StatsCollector collector;
	private final String log;

	LogWriteTask(StatsCollector collector, String log) {
		this.collector = collector;
		this.log = log;
	}

	@Override
	public void run() {
		synchronized (collector.lock) {
			FileUtil.append(collector.context, "AliveLog.txt", log);
		}
	}
}
