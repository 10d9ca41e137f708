package com.prisaria.app;

import android.os.AsyncTask;

/**
 * Common type of the track info workers (AssetTrackLoader, TrackInfoLoader, TrackUrlResolver), so
 * the activity can keep and cancel whichever one is running.
 */
abstract class TrackLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
