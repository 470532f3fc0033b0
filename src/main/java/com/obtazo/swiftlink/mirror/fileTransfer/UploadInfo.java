/*
 * Holds one pending upload's state: the reserved target file, the temp file receiving chunks, and
 * the init JSON metadata.
 */
package com.obtazo.swiftlink.mirror.fileTransfer;

import java.io.File;

public class UploadInfo {
    File targetFile;
    File tempFile;
    UploadFileInfo uploadFileInfo;

    @Override
    public String toString() {
        return "UploadInfo{" +
                "file=" + targetFile +
                ", tempFile=" + tempFile +
                ", mUploadFileInfo=" + uploadFileInfo +
                '}';
    }
}
