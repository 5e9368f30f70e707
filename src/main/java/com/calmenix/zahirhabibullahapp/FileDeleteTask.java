/*
 * Runs the deletions off the UI thread and hands one combined result to the listener, if there is
 * one.
 */
package com.calmenix.zahirhabibullahapp;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background and reports on the UI thread whether
 * every one of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteResultListener {
        void onResult(boolean success);
    }

    private final FileDeleteResultListener listener;

    public FileDeleteTask(FileDeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= keeps deleting after a failure. One missing or undeletable file makes the result
            // false, and an empty path list gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null)
            listener.onResult(success);
    }
}
