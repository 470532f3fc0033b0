/* Stand-in for Google Mobile Ads (AdMob; see MobileAds): a rewarded ad. Its load never fills, so show finds no ad: it fails to show and grants nothing. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class RewardedAd {
    private final Handler main = new Handler(Looper.getMainLooper());

    public RewardedAd(Context context, String unitId) {
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        main.post(() -> callback.onRewardedAdFailedToLoad(new LoadAdError(AdError.ERROR_CODE_NO_FILL, "No fill.")));
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        main.post(() -> callback.onRewardedAdFailedToShow(new AdError(4, "The ad is not ready.")));
    }
}
