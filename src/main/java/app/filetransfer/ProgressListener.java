package app.filetransfer;

public interface ProgressListener {
    // key : the uploading device's key; fileIndex, fileCount : the file's place in its batch;
    // sentSize, totalSize : bytes sent so far and in total across the batch
    void onProgress(String key, long fileIndex, long fileCount, long sentSize, long totalSize);
}
