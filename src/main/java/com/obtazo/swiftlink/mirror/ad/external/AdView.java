/*
 * A minimal ad contract: show into an activity, then destroy to free it.
 */
package com.obtazo.swiftlink.mirror.ad.external;

import android.app.Activity;

public interface AdView {
    void show(Activity activity);

    void destroy();
}
