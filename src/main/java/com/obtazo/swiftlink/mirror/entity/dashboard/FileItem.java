/*
 * A dashboard tile for files whose constructor sets its name string, icon drawable and File type.
 */
package com.obtazo.swiftlink.mirror.entity.dashboard;

import com.obtazo.swiftlink.mirror.R;

/** The file tile of the dashboard. */
public class FileItem extends DashboardItem {
    /**
     * Each new instance is fully configured here and takes no arguments.
     */
    public FileItem() {
        setNameResId(R.string.dashboard_file);
        setIconResId(R.drawable.ic_dashboard_file);
        setDashboardItemType(DashboardItemType.File);
    }
}
