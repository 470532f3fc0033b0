package app.filetransfer;

public interface ProgressListener {
    // uploadid : 上传数据的id标识 sizeDone : 已经上传的数据byte sum : 总的需要上传的数据byte
    // startTime : 开始上传数据的时间，对比速度数据的时候用 lastTime : 上一次上传数据开始时间，对比速度数据的时候用
    void onProgress(String uploadId, long sizeDone, long sum, long startTime, long lastTime);
}
