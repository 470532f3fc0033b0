package ads;

import com.obtazo.swiftlink.mirror.ad.external.RewardedADListener;

/**
 * What the reward screens hear of a rewarded ad they show: every event is optional, so a screen
 * overrides only those it acts on.
 */
public interface RewardListener extends RewardedADListener {
    default void onReward() {
    }

    default void onADClose() {
    }

    default void onVideoComplete() {
    }

    default void onADLoad() {
    }

    default void onVideoCached() {
    }

    default void onADShow() {
    }

    default void onADExpose() {
    }

    default void onADClick() {
    }

    default void onError(int code, String msg) {
    }
}
