/*
 * execute with one path runs doInBackground on a worker thread, and onPostExecute then hands the
 * result to the callback on the main thread.
 */
package com.mivorio.dev781143.app1015996;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports on the main thread whether it
 * is gone.
 */
public class FileCheckTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileCheckCallback
    {
        void onResult(boolean success);
    }

    private final FileCheckCallback callback;

    public FileCheckTask(FileCheckCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        File file = new File(paths[0]);
        // delete fails for a file that was already missing, so the exists check counts that case
        // as success too.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onResult(success);
    }
}
