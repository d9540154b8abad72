package com.dorvirex.kshlibinfatica.util;

import android.app.Activity;

/**
 * Runs doInBackground on a worker thread, then onPostExecute on the activity's main thread.
 */
public abstract class BackgroundTask {

    private final Activity activity;

    public BackgroundTask(Activity activity) {
        this.activity = activity;
    }

    public void execute() {
        new Thread(() -> {
            doInBackground();
            activity.runOnUiThread(this::onPostExecute);
        }).start();
    }

    public abstract void doInBackground();

    public abstract void onPostExecute();
}
