/*
 * Stand-in for the Android support library's ContextCompat, which no reachable registry serves:
 * checkSelfPermission alone, answered by the context's own permission check.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
	/**
	 * A null permission is passed straight on here, while the support library's ContextCompat
	 * throws IllegalArgumentException for it.
	 */
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
