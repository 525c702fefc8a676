/*
 * Process-wide singleton that records event and duration lines and triggers alive reports. Log
 * writes and reports are queued on one single-thread executor, so they run one at a time in
 * submission order. start launches a named looper thread and a version-specific activity
 * collector. stop clears the running flag and stops the collector.
 */
package com.fm.openinstall.stats;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.fm.openinstall.util.FileUtil;
import com.fm.openinstall.util.Logger;
import com.fm.openinstall.util.PrefsUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class StatsCollector {
	/**
	 * Volatile so the double-checked locking in getInstance sees a fully constructed instance.
	 */
	private static volatile StatsCollector instance;

	private Logger logger = Logger.getLogger(StatsCollector.class);
	
	Context context;
	// 发送数据的时间间隔，默认是null
	private Long intervalSeconds = null;
	private CollectorBase collector;
	private Thread looperThread;
	
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	
	LinkedBlockingQueue queue = new LinkedBlockingQueue(1);
	Object lock = new Object();
	volatile boolean running = true;

	public static StatsCollector getInstance(Context context) {
		if (instance == null) {
			synchronized(StatsCollector.class) {
				if (instance == null) {
					// The first caller's context is kept; later calls ignore their argument.
					instance = new StatsCollector(context);
				}
			}
		}
		return instance;
	}

	private StatsCollector(Context context) {
		this.context = context;
		
		// 初始化循环线程
		this.looperThread = new Thread(new LooperTask(this));
		this.looperThread.setName("StatsCollector-looper");
		
		// 根据系统版本初始化数据收集器
		int sdkVersion = Build.VERSION.SDK_INT;
		// Activity lifecycle callbacks exist from Ice Cream Sandwich (API 14); older versions get
		// the legacy collector.
		if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			collector = new ActivityStatsCollector(this.context, this);
		} else {
			collector = new LegacyStatsCollector(this.context, this);
		}
	}
	
	/**
	 * 保存日志
	 */
	private void saveLog(String log) {
		LogWriteTask task = new LogWriteTask(this, log);
		executor.execute(task);
	}

	/**
	 * 是否需要发送数据
	 * @return true表示需要
	 */
	final boolean shouldReport() {
		boolean result=false;
		if (intervalSeconds != null) {
			long currentTime = System.currentTimeMillis();
			long lastTime = PrefsUtil.getLong(context, "FM_last_time", 0L);
			// True when no report time is stored or more than the interval has passed; with
			// interval 60 and the last report 61000 ms ago, 60000 < 61000 gives true. While
			// setIntervalSeconds has never been called, the result stays false.
			if (lastTime == 0 || intervalSeconds * 1000 < currentTime - lastTime) {
				result=true;
			}
		}
		return result;
	}

	/**
	 * 存活上报
	 */
	final void reportAlive() {
		ReportTask task = new ReportTask(this);
		executor.execute(task);
	}
	
	/**
	 * 启动数据收集
	 */
	public void start() {
		// Sets the flag that stop clears before the looper thread and collector start.
		running = true;
		this.looperThread.start();
		this.collector.start();
	}
	
	/**
	 * 设置数据发送间隔
	 * @param seconds 秒
	 */
	public void setIntervalSeconds(long seconds) {
		this.intervalSeconds = seconds;
	}
	
	/**
	 * 记录事件
	 * @param key 事件key，为空时不记录
	 * @param timestamp 时间戳
	 */
	public void logEvent(String key, long timestamp) {
		if (!TextUtils.isEmpty(key)) {
			StringBuilder sb = new StringBuilder();
			// Writes a line of the form key,now,timestamp; with now in milliseconds since the
			// epoch.
			sb.append(key).append(",");
			sb.append(System.currentTimeMillis()).append(",");
			sb.append(timestamp).append(";");
			saveLog(sb.toString());
		}
	}

	/**
	 * 终止数据收集
	 */
	public void stop() {
		running = false;
		this.collector.stop();
	}

	/**
	 * 记录存活时长
	 * @param duration 时长，不大于1时不记录
	 */
	public void logDuration(long duration) {
		// Durations of 0, 1 or less are dropped; kept ones are written as now,duration;.
		if (duration > 1) {
			StringBuilder sb = new StringBuilder();
			sb.append(System.currentTimeMillis()).append(",");
			sb.append(duration).append(";");
			saveLog(sb.toString());
		}
	}
	
	/**
	 * 上报存活数据
	 */
	public void report() {
		reportAlive();
	}

	/**
	 * 记录存活时长并上报
	 */
	public void reportDuration(long duration) {
		// The log line is queued before the report, so the single-thread executor writes it before
		// the report task runs.
		logDuration(duration);
		report();
	}

	public void recordAlive() {
		// Clears the alive log and stores the current time, from which shouldReport measures the
		// interval.
		FileUtil.deleteFile(context, "AliveLog.txt");
		PrefsUtil.putLong(context, "FM_last_time", System.currentTimeMillis());
	}

}
