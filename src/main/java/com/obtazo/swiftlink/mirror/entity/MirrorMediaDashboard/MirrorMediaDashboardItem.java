/*
 * Describes one media dashboard entry as a name string resource, an icon resource and a type tag,
 * and builds the default dashboard. The getters and setters only store and return these fields;
 * getDashboard is the one place that decides which entries appear and in what order.
 */
package com.obtazo.swiftlink.mirror.entity.MirrorMediaDashboard;

import java.util.ArrayList;

public class MirrorMediaDashboardItem {
    private int nameResId;
    private int iconResId;

    public void setDashboardItemType(MirrorMediaDashboardItem.DashboardItemType dashboardItemType) {
        this.dashboardItemType = dashboardItemType;
    }

    public MirrorMediaDashboardItem.DashboardItemType getDashboardItemType() {

        return dashboardItemType;
    }

    private DashboardItemType dashboardItemType;

    public int getIconResId() {
        return iconResId;
    }

    public int getNameResId() {
        return nameResId;
    }

    public void setNameResId(int nameResId) {
        this.nameResId = nameResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public enum DashboardItemType {
        File,
        Photo,
        Video,
        Music,
        MirrorToPc
    }

    /**
     * Builds a new list on each call, with three entries in the order photo, video, music; no
     * entry is added for the File or MirrorToPc types.
     */
    public static ArrayList<MirrorMediaDashboardItem> getDashboard() {

        PhotoItem photo = new PhotoItem();
        VideoItem video = new VideoItem();
        MusicItem music = new MusicItem();
        ArrayList<MirrorMediaDashboardItem> dashboardItems = new ArrayList<>();
        dashboardItems.add(photo);
        dashboardItems.add(video);
        dashboardItems.add(music);
        return dashboardItems;
    }
}
