/*
 * Opens GetRewardsActivity after initializing RewardPlatformManager for the application, and
 * checks that the account view shows zero coins with the progress indicator gone. It then spends
 * currency on a reward item. The result must appear as a RedeemDialog, and the app's ad-free end
 * time must be unchanged.
 */
package com.obtazo.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.obtazo.reward.dialog.RedeemDialog;
import com.obtazo.reward.entity.RewardItem;
import com.obtazo.reward.entity.RewardType;
import com.obtazo.reward.entity.TimeType;
import com.obtazo.reward.viewcontrols.RewardAccountView;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.activity.GetRewardsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rewards screen on the offer wall's stand-in (no offers, no coins). */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    /** The balance shows 0; redeeming without coins fails and buys no ad-free time. */
    @Test
    public void rewardsScreenShowsNoCoinsAndRedeemingFails() {
        MirrorApplication app = MirrorApplication.getInstance();
        RewardPlatformManager.getInstance().init(app, PlatformType.Tapjoy);
        GetRewardsActivity rewards = Robolectric.buildActivity(GetRewardsActivity.class).setup().get();
        // Balance loading reports back through the main looper; idling it lets the coin count and
        // progress visibility settle before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((RewardAccountView) rewards.findViewById(R.id.rewardAccountView)).getCoins());
        assertEquals(View.GONE, rewards.findViewById(R.id.progress).getVisibility());

        // Saved before spending, so any extension of ad-free time by the redeem would show up as a
        // difference.
        long adFreeUntil = app.getRewardAdTime();
        RewardPlatformManager.getInstance().spendCurrency(new RewardItem(30, 15, "minutes", TimeType.minutes, RewardType.redeem, R.string.redeem, 0));
        // The redeem answer is posted to the main looper, so it is idled before the dialog is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RedeemDialog);
        assertEquals(adFreeUntil, app.getRewardAdTime());
    }
}
