/*
 * Callback that receives two long counts named downloaded and total.
 */
package net;

public interface ProgressListener {
    void onProgress(long downloaded, long total);
}
