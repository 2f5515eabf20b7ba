/*
 * Runs tasks on the shared thread pool from Honeycomb onward, so several tasks run in parallel
 * instead of queueing on the default serial executor. On older releases it falls back to plain
 * execute.
 */
package com.syvador.util;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

public abstract class MyAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void executeAsyncTask(Params... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			execute(params);
		}
	}
	
}
