/*
 * Removes one file on AsyncTask's background thread and passes File.delete's result to the
 * callback on the main thread; only the first path counts, and a file that was already absent
 * yields false.
 */
package com.cynelia.burdahmp3offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread, then tells the callback on
 * the main thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String,Void,Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
