package com.obtazo.swiftlink.mirror.ad.external;

/**
 * RewardedADShower sets its loaded flag from onADLoad, clears it on onADShow, and reloads after
 * onReward.
 */
public interface RewardedADListener {
    void onReward();                        // 激励视频广告触发奖励
    void onADClose();                       // 激励视频广告被关闭
    void onVideoComplete();               // 激励视频广告播放完成
    void onADLoad();                  // 激励视频广告 素材加载完成
    void onVideoCached();                   // 激励视频广告下载完成
    void onADShow();                  // 激励视频 Activity 展示
    void onADExpose();                // 激励视频广告曝光
    void onADClick();                 // 激励视频广告点击
    void onError(int code, String msg);     // 激励视频广告加载失败

}
