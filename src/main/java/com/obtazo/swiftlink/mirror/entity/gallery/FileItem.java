/*
 * Holds display fields for one file entry, built either from a size and date string pair or from a
 * File whose name is copied into mFileName. Fields are plain strings set through the setters, and
 * only isEqual looks at the underlying File.
 */
package com.obtazo.swiftlink.mirror.entity.gallery;

import android.text.TextUtils;

import java.io.File;

public class FileItem {

    private File mFile;
    private String mFileName;
    private String mFileSize;
    private String mFileDate;
    private int drawableLeftResId;
    private String mType;

    public FileItem(String size, String date) {
        mFileSize = size;
        mFileDate = date;
    }

    public FileItem(File file) {
        mFile = file;
        mFileName = file.getName();
        mType = getFileType();
    }

    public String getFileDate() {
        return mFileDate;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getFileSize() {
        return mFileSize;
    }

    public String getFileType() {
        return mType;
    }

    /**
     * Exact, case-sensitive comparison against the File's own name, not mFileName; entries built
     * from size and date never match.
     */
    public boolean isEqual(String fileName) {
        if (fileName == null)
            return false;
        if (mFile == null)
            return false;
        if (mFile.getName().equals(fileName))
            return true;
        return false;
    }

    public void setFileDate(String fileDate) {
        this.mFileDate = fileDate;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    public void setFileSize(String fileSize) {
        this.mFileSize = fileSize;
    }

    public void setFileType(String fileType) {
        this.mType = fileType;
    }

}
