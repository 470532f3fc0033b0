/*
 * AsyncTask base that runs tasks on one shared fixed thread pool, so several requests can run at
 * once.
 */
package com.obtazo.swiftlink.mirror.http;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

abstract class AdaptiveAsyncTask<Params,Progress,Result> extends AsyncTask<Params,Progress,Result> {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();//cpu核心数

    /**
     * Pool size is the CPU count but at least 3: two cores give 3 threads, eight give 8. Being
     * static, the pool is shared by every subclass.
     */
    private static final Executor FIX_EXECUTORS = Executors.newFixedThreadPool(Math.max(CPU_COUNT, 3));

    AsyncTask<Params,Progress,Result> executeTask(final Params... params){
        // executeOnExecutor does not exist before Honeycomb, so plain execute is used there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return super.execute(params);
        } else {
            return super.executeOnExecutor(FIX_EXECUTORS,params);//用于方便管理并发的executors
        }
    }
}
