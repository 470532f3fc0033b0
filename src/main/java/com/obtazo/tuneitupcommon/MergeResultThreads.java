/*
 * Runs a batch of list-producing tasks in parallel and hands their combined list to a callback.
 * Tasks are queued with submit; execute then starts them all on a fixed pool sized to the
 * processor count. It also adds one more job that waits on each future in submission order and
 * appends the results. An instance can run only once: isRunning is never cleared and execute shuts
 * the pool down.
 */
package com.obtazo.tuneitupcommon;

import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

public class MergeResultThreads<T extends List> {
    private final BlockingQueue<Callable<T>> taskQueue;
    private final BlockingQueue<Future<T>> futureQueue;
    private CountDownLatch countDownLatch;
    private ExecutorService mExecutor;
    private OnGetMergedResult onGetMergedResult;
    private boolean isRunning = false;

    public MergeResultThreads(OnGetMergedResult onGetMergedResult) {
        taskQueue = new LinkedBlockingQueue<>();
        futureQueue = new LinkedBlockingQueue<>();
        mExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        this.onGetMergedResult = onGetMergedResult;
    }

    public void submit(Callable callable) {
        // Tasks submitted after execute has started are ignored.
        if (isRunning) return;
        taskQueue.add(callable);
    }

    public void execute() {
        if (isRunning) return;
        isRunning = true;
        countDownLatch = new CountDownLatch(taskQueue.size());
        Future<T> future = null;
        for (Callable<T> callable : taskQueue) {
            future = mExecutor.submit(callable);
            futureQueue.add(future);
        }
        getResult();
        // Shutdown only blocks new work; the submitted tasks and the collector still run to
        // completion.
        mExecutor.shutdown();
    }

    private void getResult() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The first successful result list becomes the merged list and later ones are
                // appended into it, so that first list is modified. Example: results [a,b], a
                // failed task and [c] give [a,b,c].
                List mergedList = null;
                Iterator<Future<T>> iterator = futureQueue.iterator();
                while (iterator.hasNext()) {
                    Future<T> future = iterator.next();
                    try {
                        T result = future.get();
                        if (mergedList == null) {
                            mergedList = result;
                        } else {
                            mergedList.addAll(result);
                        }
                    } catch (ExecutionException e) {
                        // A failed task is logged and skipped; if every task fails or none were
                        // submitted, the callback gets null.
                        Log.e("getResult : ", e.toString());
                    } catch (InterruptedException e) {
                        Log.e("getResult : ", e.toString());
                    }
                }

                // The callback runs on a pool thread, not on the thread that called execute.
                if (onGetMergedResult != null) {
                    onGetMergedResult.onFinished(mergedList);
                }
            }
        });
    }

    public interface OnGetMergedResult<T> {
        void onFinished(T result);
    }
}
