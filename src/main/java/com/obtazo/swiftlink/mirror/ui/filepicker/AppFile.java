/*
 * Wraps an installed app's package file as a File, so a file picker can list it under the app's
 * label.
 */
package com.obtazo.swiftlink.mirror.ui.filepicker;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import java.io.File;

public class AppFile extends File {
    private String mAppName;
    public AppFile(ApplicationInfo appInfo, PackageManager packageManager)
    {
        super(appInfo.sourceDir);
        // The label is loaded once here.
        mAppName = appInfo.loadLabel(packageManager).toString();
    }

    public String getAppName() { return mAppName; }

    @Override
    public boolean isHidden() { return false; }

    @NonNull
    @Override
    public String getName() {
        // A label of Maps gives Maps.apk, while the path stays sourceDir.
        return mAppName + ".apk";
    }
}
