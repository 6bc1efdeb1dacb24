/*
 * The delete runs on the AsyncTask worker thread, and the outcome goes to an optional callback on
 * the main thread.
 */
package com.jaldevio.airport;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean succeeded);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // A missing, null or empty path counts as a failure and never touches the disk.
        if (paths.length == 0 || paths[0] == null || paths[0].length() == 0)
            return false;
        File file = new File(paths[0]);
        // Also reports success when the file was already gone, so deleting a missing file gives
        // true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        if (callback != null)
            callback.onResult(succeeded);
    }
}
