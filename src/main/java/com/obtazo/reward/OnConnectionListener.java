package com.obtazo.reward;

/**
 * Also called once at registration with the current connection state.
 */
public interface OnConnectionListener {
    /**
     * 连接回调
     * @param state 为true啧表示连接
     */
    public void onConnectionChanged(boolean state);
}
