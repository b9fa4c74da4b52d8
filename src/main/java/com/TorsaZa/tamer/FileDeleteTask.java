package com.TorsaZa.tamer;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute() off the main thread, then reports on the main
 * thread whether it was deleted.
 */
@SuppressWarnings("deprecation")
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    // Told on the main thread whether the file was deleted
    interface DeleteCallback {
        void onDeleteDone(boolean deleted);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        // Must not be null, because onPostExecute calls it without a check.
        this.callback = callback;
    }

    // Delete the file
    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. A missing file or a folder that still holds files gives
        // false.
        return new File(paths[0]).delete();
    }

    // Report the result
    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteDone(deleted);
    }
}
