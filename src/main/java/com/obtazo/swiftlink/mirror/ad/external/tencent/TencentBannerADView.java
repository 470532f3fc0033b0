/*
 * Wraps a banner SDK view as an ADView. The handler sets the view after construction, getView
 * returns it (null until set), and destroy releases it and does nothing if no view was set.
 */
package com.obtazo.swiftlink.mirror.ad.external.tencent;

import android.view.View;

import com.obtazo.swiftlink.mirror.ad.external.ADView;
import com.qq.e.ads.banner2.UnifiedBannerView;

class TencentBannerADView implements ADView {
    private UnifiedBannerView mUnifiedBannerView;
    public void setUnifiedBannerView(UnifiedBannerView unifiedBannerView) {
        mUnifiedBannerView = unifiedBannerView;
    }

    @Override
    public void destroy() {
        if (mUnifiedBannerView != null) {
            mUnifiedBannerView.destroy();
        }
    }

    @Override
    public View getView() {
        return mUnifiedBannerView;
    }
}
