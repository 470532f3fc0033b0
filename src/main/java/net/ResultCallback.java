package net;

/** Async network request callback */
public interface ResultCallback {
    /**
     * getAsync calls this from a pool thread, not the UI thread.
     */
    void onResult(NetResult result);
}
