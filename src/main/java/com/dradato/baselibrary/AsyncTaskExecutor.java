package com.dradato.baselibrary;

import android.os.AsyncTask;

/**
 * Starts tasks on the shared thread pool, so they run side by side instead of waiting in the
 * serial queue that AsyncTask.execute uses.
 */
public class AsyncTaskExecutor {

    @SafeVarargs
    public static <P> AsyncTask<P, ?, ?> executeConcurrently(AsyncTask<P, ?, ?> task, P... params) {
        // Like execute, this must be called on the main thread, and a task can be started only
        // once.
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
