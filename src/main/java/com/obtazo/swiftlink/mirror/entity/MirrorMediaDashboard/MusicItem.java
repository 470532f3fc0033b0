/*
 * The constructor gives the base tile the music title, the music icon and type Music, so callers
 * have nothing more to set.
 */
package com.obtazo.swiftlink.mirror.entity.MirrorMediaDashboard;

import com.obtazo.swiftlink.mirror.R;

/** The music tile of the dashboard. */
public class MusicItem extends MirrorMediaDashboardItem {
    public MusicItem() {
        setNameResId(R.string.dashboard_music);
        setIconResId(R.drawable.ic_dashboard_music);
        setDashboardItemType(DashboardItemType.Music);
    }
}
