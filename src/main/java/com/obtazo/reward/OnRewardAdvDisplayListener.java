/*
 * Interface through which reportAdvDismiss tells each registered listener that a shown ad was
 * closed.
 */
package com.obtazo.reward;

/***
 *  广告展示监听器
 */
public interface  OnRewardAdvDisplayListener {

    public void onAdvDismiss();
}
