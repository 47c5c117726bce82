package com.privinor.popularsong2017;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    static final String PLAYER_MODE = "player_mode";

    private PodcastPreferences() {
    }

    /**
     * The player mode saved in the default preferences; STREAM when none is saved.
     */
    static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                                                   .getString(PLAYER_MODE, PlayerMode.STREAM.name()));
    }
}
