/*
 * Long values in the default shared preferences; putLong uses apply(), which saves asynchronously,
 * though later reads in the process already see the value.
 */
package com.fm.openinstall.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Numbers kept in the app's default shared preferences.
 */
public class PrefsUtil {
	public static long getLong(Context context, String key, long defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defValue);
	}

	public static void putLong(Context context, String key, long value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).apply();
	}
}
