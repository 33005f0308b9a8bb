package com.lorvivex.whistlesoundsoffline;

import android.content.Context;

/**
 * The label a page names the app by in shared text. The app has one label, its name.
 */
public final class ChannelLabels {
    private ChannelLabels() {
    }

    /**
     * Always 0, the only label there is.
     */
    public static int getLabelIndex(Context context) {
        return 0;
    }

    /**
     * The index is not read; every index gives the app's label.
     */
    public static String getLabel(Context context, int index) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
