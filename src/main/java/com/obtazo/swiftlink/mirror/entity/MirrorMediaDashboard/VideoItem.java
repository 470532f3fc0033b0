/*
 * The constructor gives the base tile the video title, the video icon and type Video, so callers
 * have nothing more to set.
 */
package com.obtazo.swiftlink.mirror.entity.MirrorMediaDashboard;

import com.obtazo.swiftlink.mirror.R;

/** The video tile of the dashboard. */
public class VideoItem extends MirrorMediaDashboardItem {
    public VideoItem() {
        setNameResId(R.string.dashboard_video);
        setIconResId(R.drawable.ic_dashboard_video);
        setDashboardItemType(DashboardItemType.Video);
    }
}
