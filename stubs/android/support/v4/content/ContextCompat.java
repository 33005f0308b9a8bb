/*
 * Stand-in for the support library's ContextCompat (android.support.v4.content), which the served
 * support-v4 r7 jar lacks these members of: permission check and foreground-service start, handed on
 * to the framework.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {

	/**
	 * Needs API 23 here, unlike the library.
	 */
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}

	public static void startForegroundService(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= 26) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}
}
