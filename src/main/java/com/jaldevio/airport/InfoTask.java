package com.jaldevio.airport;

import android.os.AsyncTask;

/**
 * A background fetch of a track's details, run and cancelled by the player screen while its
 * progress dialog shows. Results reach the task's listener on the main thread.
 */
abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {
}
