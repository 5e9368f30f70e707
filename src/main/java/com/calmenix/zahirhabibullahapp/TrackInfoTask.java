package com.calmenix.zahirhabibullahapp;

import android.os.AsyncTask;

/**
 * A background task that gets the information the track info dialog shows: the common type of
 * {@link Fetcher}, {@link AssetInfoTask} and {@link PlaybackInfoTask}, which the screens hold
 * while the dialog "getting track info" is open and cancel when it is. Each task calls its
 * listener back on the main thread; a cancelled task calls nobody back.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
