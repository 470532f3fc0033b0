/*
 * Runs AsyncTask subclasses on one shared fixed pool sized to the CPU count, with at least 3
 * threads. executeOnPool is the entry point, used instead of the default executor.
 */
package net;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

abstract class PooledAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final Executor threadPool;

    static {
        int cpuCount = Runtime.getRuntime().availableProcessors();
        threadPool = Executors.newFixedThreadPool(Math.max(cpuCount, 3));
    }

    AsyncTask<Params, Progress, Result> executeOnPool(Params... params){
        return super.executeOnExecutor(threadPool, params);
    }
}
