/*
 * Reads the player setting from the default shared preferences.
 */
package com.mivorio.dev781143.app1015996;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type stored by name under PLAYER_TYPE; STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored name matches no PlayerType
        // constant, so a renamed constant breaks stored settings.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
