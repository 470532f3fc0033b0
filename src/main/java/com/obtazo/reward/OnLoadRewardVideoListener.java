package com.obtazo.reward;

/**
 * Receives false when a load begins, true once content is ready.
 */
public interface OnLoadRewardVideoListener {
    /** 加载状态
     * @param loaded 为true表示加载完毕
     * */
    public void onLoadRewardVideo(boolean loaded);
}
