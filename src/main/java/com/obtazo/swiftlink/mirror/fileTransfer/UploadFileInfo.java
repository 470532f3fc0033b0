/*
 * Holds metadata for a file to upload, namely its MIME type, name, length and last-modified time,
 * plus a destination code that isToAlbum and isToFile read.
 */
package com.obtazo.swiftlink.mirror.fileTransfer;

public class UploadFileInfo{
    String mime_type;
    String name;
    long length;
    long last_modified;

    /**
     * 0 means album and 1 means file; any other value makes both checks false.
     */
    int send_file_type;

    public boolean isToAlbum(){
        return send_file_type==0;
    }
    public boolean isToFile(){
        return send_file_type==1;
    }

    @Override
    public String toString() {
        return "UploadFileInfo{" +
                "mime_type='" + mime_type + '\'' +
                ", name='" + name + '\'' +
                ", length=" + length +
                ", last_modified=" + last_modified +
                ", send_file_type=" + send_file_type +
                '}';
    }
}
