package app.filetransfer;

/** What the upload init request describes for one file, and where it stands in its batch. */
class UploadInfo {
    String mimeType;
    String name;
    long length;
    long lastModified;
    long finishedSize;
    long totalSize;
    long fileIndex;
    long fileCount;
    FileSendType sendFileType;
}
