package com.prinerel.lagunarutolengkapmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports on the main thread whether it
 * was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onComplete(boolean deleted);
    }

    private final Callback callback;


    public FileDeleteTask(Callback callback)
    {
        this.callback = callback;
    }


    @Override
    protected Boolean doInBackground(String... paths)
    {
        return new File(paths[0]).delete();
    }


    @Override
    protected void onPostExecute(Boolean deleted)
    {
        if (this.callback != null)
        {
            this.callback.onComplete(deleted);
        }
    }
}
