/*
 * Callback receiving an action's success flag, error and untyped result data.
 */
package com.obtazo.lib.dlna.entity;

public interface DLNAActionCallback {
    void onResult(boolean success, DLNAError error, Object data);
}
