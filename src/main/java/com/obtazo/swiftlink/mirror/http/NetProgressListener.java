/*
 * Callback reporting bytes transferred so far against the total size.
 */
package com.obtazo.swiftlink.mirror.http;

public interface NetProgressListener {
    void onProgress(long transferedSize,long totalSize);

}
