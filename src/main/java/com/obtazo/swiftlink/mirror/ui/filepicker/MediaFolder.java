/*
 * Presents a set of media files as a directory to code that calls File.listFiles. Children come
 * either from a fixed collection given at construction or, when a folder path is set, from
 * MediaFileUtil.listFiles, rerun on each listing with the stored type and hidden flag. All three
 * listFiles overloads go through resolveChildren and return null rather than an empty array when
 * nothing resolves.
 */
package com.obtazo.swiftlink.mirror.ui.filepicker;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.util.MediaFileUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class MediaFolder extends File
{
    private Collection<File> mChildren;
    private String mFolderPath;
    private MediaFileUtil.MediaFileType mType;
    private boolean mShowHidden;
    public MediaFolder(Collection<File> children) {
        // With an empty path, resolveChildren finds no folder path and falls back to the given
        // collection.
        super("");
        mChildren = children;
    }

    @Nullable
    private Collection<File> resolveChildren() {
        // A non-empty path takes priority over mChildren, which the path constructor leaves null.
        if(!TextUtils.isEmpty(mFolderPath)) {
            return MediaFileUtil. listFiles(MirrorApplication.getInstance(), mFolderPath, mType, mShowHidden);
        }
        else {
            return mChildren;
        }
    }


    /**
     * The context argument is not used; listing uses the application instance instead.
     */
    public MediaFolder(Context context, String folderPath, MediaFileUtil.MediaFileType type, boolean showHidden)
    {
        super(folderPath);
        mFolderPath = folderPath;
        mType = type;
        mShowHidden = showHidden;
    }

    @Nullable
    @Override
    public File[] listFiles() {
        Collection<File> children = resolveChildren();
        // Returns null for an empty result, as File does when a listing fails.
        return children != null && !children.isEmpty() ? children.toArray(new File[0]) : null;
    }

    @Nullable
    @Override
    public File[] listFiles(FileFilter fileFilter) {
        Collection<File> children = resolveChildren();
        if (children == null || children.isEmpty()) {
            return null;
        }
        if (fileFilter != null) {
            // Rejected entries are removed from a copy, so the resolved collection is left as is.
            children = new ArrayList<>(children);
            for (Iterator<File> i = children.iterator(); i.hasNext();) {
                File file = i.next();
                if (!fileFilter.accept(file)) {
                    i.remove();
                }
            }
        }
        // If every entry is rejected, this returns an empty array, not null.
        return children.toArray(new File[0]);
    }

    @Nullable
    @Override
    public File[] listFiles(FilenameFilter filter) {
        Collection<File> children = resolveChildren();
        if (children == null || children.isEmpty()) {
            return null;
        }
        if (filter != null) {
            children = new ArrayList<>(children);
            for (Iterator<File> i = children.iterator(); i.hasNext();) {
                File file = i.next();
                // Each file's own parent is passed, so entries from a fixed collection can report
                // different directories.
                if (!filter.accept(file.getParentFile(), file.getName())) {
                    i.remove();
                }
            }
        }
        return children.toArray(new File[0]);
    }
}
