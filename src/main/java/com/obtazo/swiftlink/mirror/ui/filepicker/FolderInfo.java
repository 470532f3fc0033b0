/*
 * Serializable holder pairing a display name with a folder and an optional cover file.
 */
package com.obtazo.swiftlink.mirror.ui.filepicker;

import java.io.File;
import java.io.Serializable;

public class FolderInfo implements Serializable {

    public String Name;

    public File Folder;

    /**
     * Left null by the two-argument constructor.
     */
    public File CoverFile;

    public FolderInfo(String name, File folder) {
        Name = name;
        Folder = folder;
    }

    public FolderInfo(String name, File folder, File cover) {
        this(name, folder);
        CoverFile = cover;
    }
}
