package com.obtazo.swiftlink.mirror.util;

import android.content.Context;

import java.io.File;

public class FileUtil {
    /**
     * The path of a folder with the given name inside the app's cache folder; it is not created here.
     */
    public static String getCacheDirWithName(Context context, String name) {
        return new File(context.getCacheDir(), name).getPath();
    }
}
