/*
 * Wraps one native express ad view as an ADView for listeners; getView returns the same SDK view
 * that the handler places in the container, and destroy releases it.
 */
package com.obtazo.swiftlink.mirror.ad.external.tencent;

import android.view.View;

import com.obtazo.swiftlink.mirror.ad.external.ADView;
import com.qq.e.ads.nativ.NativeExpressADView;

class TencentNativeADView implements ADView {
    private NativeExpressADView mNativeExpressADView;
    TencentNativeADView(NativeExpressADView nativeExpressADView) {
        mNativeExpressADView = nativeExpressADView;
    }

    @Override
    public void destroy() {
        mNativeExpressADView.destroy();
    }

    @Override
    public View getView() {
        return mNativeExpressADView;
    }
}
