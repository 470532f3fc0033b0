/*
 * Single-method callback taking a boolean when a task finishes.
 */
package app.util;

public interface TaskFinishedListener {
    public void TaskFinished(boolean isCleanRecentQueue);
}
