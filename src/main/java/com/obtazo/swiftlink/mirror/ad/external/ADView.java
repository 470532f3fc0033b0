package com.obtazo.swiftlink.mirror.ad.external;

import android.view.View;

/**
 * A loaded native or banner ad: the view to place and the way to release it.
 */
public interface ADView {
    View getView();

    void destroy();
}
