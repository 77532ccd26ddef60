package com.valrotra.OmarAbdullah;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread. The callback runs back on the main thread, where the
 * cache service may touch its cache and broadcast.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file is missing or cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The result is unboxed here. doInBackground never returns null.
        callback.onDeleteResult(success);
    }
}
