/*
 * Runs a Task and returns its result; marked for worker threads.
 */
package app.worker;

import androidx.annotation.WorkerThread;

@WorkerThread
public interface TaskExecutor {
    <T> T runTask(Task<T> task);

    interface Task<T> {
        T execute();

    }


}
