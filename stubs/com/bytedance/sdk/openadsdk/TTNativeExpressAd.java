/* Stand-in for the Pangle ad SDK (see TTAdSdk): a loaded express ad (none is ever loaded). */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.view.View;

/**
 * Describes a loaded express ad; since every TTAdSdk load in this stub fails, none is ever
 * produced.
 */
public interface TTNativeExpressAd {
    void setSlideIntervalTime(int ms);

    void setExpressInteractionListener(ExpressAdInteractionListener listener);

    void render();

    void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback);

    int getInteractionType();

    void setDownloadListener(TTAppDownloadListener listener);

    void showInteractionExpressAd(Activity activity);

    interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    interface AdInteractionListener extends ExpressAdInteractionListener {
        void onAdDismiss();
    }
}
