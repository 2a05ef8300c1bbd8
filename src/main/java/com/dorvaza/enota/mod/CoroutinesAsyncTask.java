package com.dorvaza.enota.mod;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Background task in the shape of AsyncTask: onPreExecute runs on the calling thread, doInBackground on a
 * worker thread, onProgressUpdate and onPostExecute back on the main thread.
 */
public abstract class CoroutinesAsyncTask<Params, Progress, Result> {

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled = false;
    private Future<?> future;

    public CoroutinesAsyncTask() {
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final void execute(Params... params) {
        onPreExecute();
        future = executor.submit(() -> {
            final Result result;
            try {
                result = doInBackground(params);
            } catch (RuntimeException e) {
                e.printStackTrace();
                throw e;
            }
            mainHandler.post(() -> {
                if (!cancelled) onPostExecute(result);
            });
        });
    }

    @SafeVarargs
    protected final void publishProgress(Progress... values) {
        mainHandler.post(() -> {
            if (!cancelled) onProgressUpdate(values);
        });
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return future != null && future.cancel(mayInterruptIfRunning);
    }
}
