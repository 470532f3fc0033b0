/*
 * A centered, non-cancelable dialog that offers the user a rewarded ad. It also receives the ad's
 * state callbacks through AdStateListener. show builds the dialog and requests an ad. The Get
 * button shows the loaded ad, or a toast if none has loaded, and each attempt requests a fresh ad.
 * onADLoad marks an ad as ready. onAdTimeout sets rewardEarned, which onADClose then uses to
 * choose the activity it starts before closing the dialog. clickLocked prevents repeated Get taps
 * while an ad is being shown.
 */
package app.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import ad.AdController;
import ad.AdStateListener;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.BrowserMirrorActivity;
import com.obtazo.swiftlink.mirror.activity.MainActivity;
import com.obtazo.swiftlink.mirror.activity.TeslaMirrorActivity;
import com.obtazo.swiftlink.mirror.ad.external.ExternalADManager;
import com.obtazo.swiftlink.mirror.util.ToastUtil;

public class RewardAdDialog implements View.OnClickListener, AdStateListener {
    private AlertDialog dialog;
    private Activity activity;
    private boolean adLoaded;
    /**
     * Requested when the object is built; loadAd in show and each Get attempt replace it.
     */
    private AdController rewardAd = ExternalADManager.getInstance().loadRewarded(activity, ExternalADManager.PositionRewarded.Common, this);

    /**
     * Set only by onAdTimeout in this class; onADClose reads it to choose which activity to start.
     */
    private boolean rewardEarned = false;
    /**
     * Set once the Get button starts an ad; cleared by onADClose, onAdTimeout or onAdError.
     */
    private boolean clickLocked;

    /**
     * "tesla" and "browser" select those mirror activities in onADClose; any other value leads to
     * MainActivity.
     */
    private String targetPage = "";

    private void loadAd(Activity activity) {
        rewardAd = ExternalADManager.getInstance().loadRewarded(activity, ExternalADManager.PositionRewarded.Common, this);
    }

    /**
     * A timeout counts as an earned reward: the current time is recorded as the reward time and
     * Get is unlocked.
     */
    @Override
    public void onAdTimeout() {
        rewardEarned = true;
        MirrorApplication.getInstance().setRewardAdTime(System.currentTimeMillis());
        clickLocked = false;
    }

    /**
     * The ad is shown only if one has loaded and the reference is set. Either way, a new ad is
     * requested afterwards and replaces the reference.
     */
    void showRewardAd() {
        if (adLoaded && null != rewardAd) {
            rewardAd.show();
        } else {
            ToastUtil.getInstance().showLongResource(R.string.launcher_no_ad_tips);
        }
        rewardAd = ExternalADManager.getInstance().loadRewarded(activity, ExternalADManager.PositionRewarded.Common, this);
    }

    /**
     * The activity is saved here because onADClose uses it to start activities.
     */
    public void show(Activity activity) {
        this.activity = activity;
        dialog = new AlertDialog.Builder(activity, R.style.RewardAdDialogTheme).create();
        dialog.show();
        // Non-cancelable, so back and outside taps do not close it; only Cancel or the end of an
        // ad does.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.view_reward_ad_dialog);
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Assigning rather than OR-ing leaves the window with only the dim-behind flag.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            layoutParams.dimAmount = 0.35f;
            window.setAttributes(layoutParams);
            Button get = window.findViewById(R.id.btnGet);
            loadAd(activity);
            get.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Locks only when an ad can actually be shown. For example, if no ad has
                    // loaded, the lock stays false, a toast appears and the next tap tries again.
                    if (!clickLocked) {
                        clickLocked = adLoaded && null != rewardAd;
                        showRewardAd();
                    }
                }
            });
            TextView cancel = window.findViewById(R.id.tvCancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Uses cancel(), which also runs any cancel listener before the dialog is dismissed; a null
     * dialog (before show) is ignored.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.cancel();
        }
    }

    @Override
    public void onClick(View v) {
    }


    @Override
    public void onADClick() {
    }

    @Override
    public void onADLoad() {
        adLoaded = true;
    }

    /**
     * Unlocks Get, starts the chosen activity and then closes this dialog. Without an earned
     * reward it always opens MainActivity.
     */
    @Override
    public void onADClose() {
        clickLocked = false;
        if (rewardEarned) {
            if (targetPage.equals("tesla")) {
                Intent intent = new Intent(activity, TeslaMirrorActivity.class);
                activity.startActivity(intent);
            } else if (targetPage.equals("browser")) {
                Intent intent = new Intent(activity, BrowserMirrorActivity.class);
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent(activity, MainActivity.class);
                activity.startActivity(intent);
            }
        } else {
            Intent intent = new Intent(activity, MainActivity.class);
            activity.startActivity(intent);
        }
        dismiss();
    }

    @Override
    public void onADShow() {
    }

    @Override
    public void onVideoCached() {
    }

    /**
     * Unlocks Get so the user can retry, and shows the same no-ad toast as showRewardAd.
     */
    @Override
    public void onAdError(int code, String message) {
        Log.d("ads", "ToastUtil.getInstance().showLongToast,5555");
        Log.e("ads", "onError: " + code + "\nerror message" + "\n" + message);
        clickLocked = false;
        ToastUtil.getInstance().showLongResource(R.string.launcher_no_ad_tips);
    }
}
