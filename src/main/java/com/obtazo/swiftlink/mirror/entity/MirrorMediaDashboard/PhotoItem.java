/*
 * The constructor gives the base tile the photo title, the photo icon and type Photo, so callers
 * have nothing more to set.
 */
package com.obtazo.swiftlink.mirror.entity.MirrorMediaDashboard;

import com.obtazo.swiftlink.mirror.R;

/** The photo tile of the dashboard. */
public class PhotoItem extends MirrorMediaDashboardItem {
    public PhotoItem() {
        setNameResId(R.string.dashboard_photo);
        setIconResId(R.drawable.ic_dashboard_photo);
        setDashboardItemType(DashboardItemType.Photo);
    }
}
