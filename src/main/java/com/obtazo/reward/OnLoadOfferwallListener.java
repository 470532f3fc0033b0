package com.obtazo.reward;

/**
 * Receives true once the offerwall has finished loading, false otherwise.
 */
public interface OnLoadOfferwallListener {
    /** 加载状态
     * @param loaded 为true表示加载完毕
     * */
    public void onLoadOfferwall(boolean loaded);
}
