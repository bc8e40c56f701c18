package com.zenratra.keosklib;

import android.os.AsyncTask;

/**
 * Base of the library's background tasks; callers start them on AsyncTask's thread pool with
 * executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).
 */
public abstract class AsyncTaskThreadPool<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
