package com.lorvivex.whistlesoundsoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player preference; the pages read the preferred player type from it.
 */
final class PodcastPreferences {
    /**
     * This key is read from the default shared preferences.
     */
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The stored player type, or STREAM when none is stored. */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
