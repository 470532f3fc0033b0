/*
 * Plain mutable holder for a file's metadata: name, MIME type, size, access and modify times,
 * hash, and a Type that takes one of the TYPE_ constants 1 to 6.
 */
package com.obtazo.swiftlink.mirror.http;

public class UploadFileInfo {
    public static final int TYPE_CHAT = 1;
    public static final int TYPE_AVATAR = 2;
    public static final int TYPE_FEEDBACK = 3;
    public static final int TYPE_FAQ = 4;
    public static final int TYPE_PERMANENT = 5;
    public static final int TYPE_TEMPORARY = 6;

    public String Name;
    public String MimeType;
    public long Size;
    public long LastAccess;
    public long LastModify;
    public int Type;
    public String Hash;
}
