/*
 * Callback receiving the NetRequestResult when a network request finishes.
 */
package com.obtazo.swiftlink.mirror.http;

public interface NetRequestListener {
    void onNetRequestResult(NetRequestResult result);
}
