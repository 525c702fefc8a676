/*
 * Posts the whole of AliveLog.txt to the URL in the manifest meta-data FM_STATS_URL, but only when
 * the collector says a report is due. Reading, posting and recordAlive all run under the
 * collector's lock, so no LogWriteTask can append between the read and recordAlive.
 */
package com.fm.openinstall.stats;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.fm.openinstall.util.FileUtil;
import com.fm.openinstall.util.Logger;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends AliveLog.txt to the statistics server (the manifest's meta-data FM_STATS_URL) when a
 * report is due; the log is cleared only once the server has taken it.
 */
class ReportTask implements Runnable {
	private Logger logger = Logger.getLogger(ReportTask.class);
	private final StatsCollector collector;

	ReportTask(StatsCollector collector) {
		this.collector = collector;
	}

	@Override
	public void run() {
		if (!collector.shouldReport()) {
			return;
		}
		synchronized (collector.lock) {
			String log = FileUtil.read(collector.context, "AliveLog.txt");
			if (TextUtils.isEmpty(log)) {
				return;
			}
			try {
				String url = collector.context.getPackageManager().getApplicationInfo(
						collector.context.getPackageName(), PackageManager.GET_META_DATA)
						.metaData.getString("FM_STATS_URL");
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(log.getBytes("UTF-8"));
				out.close();
				// Only a 200 answer counts as taken; any other code, or an exception on the way,
				// leaves the log for a later report.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					collector.recordAlive();
				}
				conn.disconnect();
			} catch (Exception e) {
				logger.warn("report failed, the log stays", e);
			}
		}
	}
}
