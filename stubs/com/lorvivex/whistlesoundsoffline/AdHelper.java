/*
 * Stand-in for the ad service: no ads are loaded, and the banner container is hidden.
 */
package com.lorvivex.whistlesoundsoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

	private AdHelper() {
	}

	public static void loadBanner(Activity activity, LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	public static void reset() {
	}
}
