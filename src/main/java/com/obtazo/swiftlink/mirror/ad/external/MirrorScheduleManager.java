/*
 * Schedules a reward-ad callback for a time stored in MirrorApplication. setEveryDayReward stores
 * a time 15 minutes from now (900,000 ms). startSchedule posts the given runnable on the given
 * handler, delayed until that stored time, and stopSchedule removes it again. Every method returns
 * early when the remote config turns reward ads off. setEveryDayReward and startSchedule also need
 * ExternalADManager to report that ads can be shown.
 */
package com.obtazo.swiftlink.mirror.ad.external;

import android.os.Handler;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.abconfig.AbTestRemoteConfig;

public class MirrorScheduleManager {
    private Handler mHandler = null;
    private Runnable mRunnable = null;

    public MirrorScheduleManager() {}

    public static void setEveryDayReward() {
        if (!AbTestRemoteConfig.getInstance().isShowRewardAdv()) {
            return;
        }
        if (ExternalADManager.getInstance().canShowAd()) {
            long nextTime = System.currentTimeMillis() + 15 * 60 * 1000;
            MirrorApplication.getInstance().setRewardAdTime(nextTime);
        }
    }

    public void startSchedule(Handler handler, Runnable runnable) {
        if (!AbTestRemoteConfig.getInstance().isShowRewardAdv()) {
            return;
        }
        if (ExternalADManager.getInstance().canShowAd()) {
            mHandler = handler;
            mRunnable = runnable;
            if (null != mHandler) {
                long future = MirrorApplication.getInstance().getRewardAdTime();
                long current = System.currentTimeMillis();
                // If the stored time has already passed, diff is negative; Handler treats a
                // negative delay as zero, so the runnable runs at once.
                long diff = future - current;
                mHandler.postDelayed(runnable, diff);
            }
        }
    }

    public void stopSchedule() {
        if (!AbTestRemoteConfig.getInstance().isShowRewardAdv()) {
            return;
        }
        // Only a runnable stored by a startSchedule call that passed both checks can be removed
        // here.
        if (null != mRunnable && null != mHandler) {
            mHandler.removeCallbacks(mRunnable);
        }
    }
}
