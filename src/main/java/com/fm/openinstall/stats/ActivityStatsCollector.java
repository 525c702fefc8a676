/*
 * Watches activity lifecycle through Application callbacks on behalf of StatsCollector, which
 * picks this collector on API level 14 and above.
 */
package com.fm.openinstall.stats;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.fm.openinstall.util.Logger;

public class ActivityStatsCollector extends CollectorBase {
	private Application application;
	private Application.ActivityLifecycleCallbacks callbacks;
	private Logger logger = Logger.getLogger(ActivityStatsCollector.class);
	int activityCount;
	
	public ActivityStatsCollector(Context context, StatsCollector statsCollector) {
		super(context, statsCollector);
		// Only an Application or an Activity context yields an application; any other context
		// leaves it null, and start and stop then do nothing.
		if (context instanceof Application) {
			application = (Application)context;
		} else if (context instanceof Activity) {
			application = ((Activity)context).getApplication();
		}
	}

	@TargetApi(14)
	@Override
	public void start() {
		if (application != null) {
			// 初始化activity计数
			activityCount = 0;
			
			// A fresh callback object is built on each start and linked to this collector.
			callbacks = new ActivityCallbacks(this);
			application.registerActivityLifecycleCallbacks(callbacks);
		}
	}

	@TargetApi(14)
	@Override
	public void stop() {
		if (application != null) {
			// 重置activity计数
			activityCount = 0;
			
			// Clearing callbacks after unregistering makes a repeated stop skip the unregister
			// call.
			if (callbacks != null) {
				application.unregisterActivityLifecycleCallbacks(callbacks);
				callbacks = null;
			}
		}
	}
}
