/*
 * Plain holder for a file's Uri, name, size, last-modified time and readability.
 */
package com.obtazo.swiftlink.mirror.entity;

import android.net.Uri;

public class FileInfoWithUri {
    public boolean canRead;
    public long lastModified;
    public String name;
    public long size;
    public Uri uri;
}
