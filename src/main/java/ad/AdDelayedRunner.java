/*
 * Posts a task on a Handler to run at the reward ad time held by the application, but only while
 * the A/B flag allows rewards and the ad manager allows ads; cancel removes the task posted last.
 */
package ad;

import android.os.Handler;

import app.abtest.AbTestConfig;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.ad.external.ExternalADManager;

public class AdDelayedRunner {

    private Handler handler = null;
    private Runnable task = null;

    public void scheduleDelayed(Handler handler, Runnable task){
        if(!AbTestConfig.getInstance().getShowRewards()){
            return;
        }
        if (!ExternalADManager.getInstance().canShowAd()) {
            return;
        }
        this.handler = handler;
        this.task = task;
        if(this.handler != null){
            // The delay is target minus now; for example, a reward time 5000 ms ahead posts the
            // task 5000 ms later.
            long diff = MirrorApplication.getInstance().getRewardAdTime() - System.currentTimeMillis();
            this.handler.postDelayed(task, diff);
        }
    }

    public void cancel(){

        if(!AbTestConfig.getInstance().getShowRewards()){
            return;
        }
        if(this.task == null || this.handler == null){
            return;
        }

        this.handler.removeCallbacks(this.task);
    }
}
