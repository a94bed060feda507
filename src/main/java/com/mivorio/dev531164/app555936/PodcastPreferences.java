package com.mivorio.dev531164.app555936;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The audio settings kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
    /** Key of the player type, stored by PlayerType name. */
    public static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The stored player type; STREAM when none or an unknown name is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
        if (name != null) {
            for (PlayerType type : PlayerType.values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
        }
        return PlayerType.STREAM;
    }
}
