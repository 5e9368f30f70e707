/*
 * Reads the chosen player type from the default shared preferences.
 */
package com.calmenix.zahirhabibullahapp;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback settings, kept in its default shared preferences.
 */
public class PodcastPreferences {
	static final String KEY_PLAYER_TYPE = "player_type";

	/** The player type that is set, STREAM when none is. */
	public static PlayerType getPlayerType(Context context) {
		// valueOf throws IllegalArgumentException when the stored string names no PlayerType
		// constant; the STREAM default applies only when the key is absent.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
