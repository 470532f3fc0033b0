/*
 * Uploads a local file or a content URI to a server in two phases: a JSON "init" POST describing
 * the file, then, when the server answers with an upload id, a run of 1 MiB POSTs each tagged with
 * a Content-Range header. The public entry points validate the source, fill an UploadInfo, open a
 * stream and hand off to uploadInitAndChunks, which reads the init reply and drives uploadChunk.
 * Cancellation is cooperative through a caller-owned AtomicBoolean checked between steps, and
 * progress goes to a ProgressListener offset by the bytes already sent in the batch. Exceptions
 * from the upload path are caught and reported as ResultCode values inside an UploadResult.
 */
package app.filetransfer;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import app.util.EncodeUtil;
import app.util.FileUtils;

import com.obtazo.swiftlink.mirror.entity.FileInfoWithUri;
import com.obtazo.swiftlink.mirror.enums.GeneralProto;
import com.obtazo.swiftlink.mirror.http.ContentType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so nothing here keeps state between uploads; the abstract modifier
 * stops direct instantiation.
 */
public abstract class  FileTransferUtil {
    private static final Logger logger = Logger.getLogger("FileTransferUtil");
    /**
     * Android log tag used for most debug output; the log4j logger above records only the
     * top-level exception caught in each public entry point.
     */
    static private String logTag = "FileTransferUtil D";

    /**
     * Outcome codes returned to callers. Local checks produce InvalidParam, FileNotExist,
     * NoPermission and EmptyFile; convertNetError produces the transport codes; the long chain at
     * the end of uploadInitAndChunks maps server GeneralError values onto the rest.
     */
    public enum ResultCode {
        Ok,
        Unknown,
        ClientNetworkFailed,
        ServerNetworkFailed,
        ServerClosed,
        Cancelled,
        FileNotExist,
        ReadFileFailed,
        WriteFileFailed,
        NotEnoughSpace,
        InvalidParam,
        NoPermission,
        FileTooLarge,
        EmptyFile,
        LackOfTraffic,
        FileExpired,
        FileExist,
        Unpaired,
        UploadFileFailed,
        CreateFileFailed,
        CreateFolderFailed,
        DeleteFileFailed,
        ParseJsonFail,
        PathNotExist,
        NetworkTimeOut
    }

    /**
     * Immutable result with private constructors, so only this class builds it. On success message
     * holds the server key or the final chunk's JSON and size holds the bytes sent; on server-side
     * failure errorCode holds the GeneralError ordinal, otherwise 0.
     */
    public static class UploadResult {
        /**
         * Code-only result: null message, size 0, errorCode 0.
         */
        private UploadResult(ResultCode code) {
            this(code, null, 0, 0);
        }

        /**
         * Failure result carrying the server message and error ordinal, with size fixed at 0.
         */
        private UploadResult(ResultCode code, String message, int errorCode) {
            this(code, message, 0, errorCode);
        }

        private UploadResult(ResultCode code, String message, long size, int errorCode) {
            this.code = code;
            this.message = message;
            this.size = size;
            this.errorCode = errorCode;
        }

        public final ResultCode code;
        public final String message;
        public final long size;
        public final int errorCode;
    }

    // ResultCode.Ok, {jsonResult, uploadedSize}
    // ResultCode.* , {message, 0} or null
    private static Pair<ResultCode, Pair<String, Long>> uploadChunk(
            String mirrorDeviceUuid,
            String url,
            Map<String, String> headers,
            InputStream inputStream,
            UploadInfo uploadInfo,
            AtomicBoolean cancelFlag,
            ProgressListener listener) {
        {
            Log.d("FileTransfer", "uploadChunk url:"+url);
            // Requests carry at most 1 MiB. A 2621440-byte file goes out as ranges 0-1048575,
            // 1048576-2097151 and 2097152-2621439, each with total 2621440.
            long chunkSize = 1024 * 1024;
            // Starts as the declared length but shrinks when the stream ends early, so the loop
            // and the Content-Range totals follow the bytes actually read.
            long inputSize = uploadInfo.length;
            long inputIndex = 0;
            // Bytes already sent for earlier files in the same batch; it is added to inputIndex so
            // the listener sees batch-wide progress rather than per-file progress.
            long finishedSize = uploadInfo.finishedSize;
            long totalSize = uploadInfo.totalSize;
            long fileIndex = uploadInfo.fileIndex;
            long fileCount = uploadInfo.fileCount;

            // Declared outside the loop so that after the last chunk its response supplies the
            // JSON result returned on success.
            NetRequestResult requestResult = null;
            while (true) {
                // Checked before every read, so a cancel stops further chunks from being sent but
                // does not interrupt a request already in flight.
                if (null != cancelFlag && cancelFlag.get()) {
                    return new Pair<>(ResultCode.Cancelled, null);
                }
                // The last chunk gets the remainder; the cast is within int range because the
                // value never exceeds chunkSize.
                int readLen = (int) Math.min(inputSize - inputIndex, chunkSize);
                try {
                    // A null or empty chunk means the stream has nothing more and ends the loop
                    // through the else branch below.
                    byte[] chunk = EncodeUtil.readFully(inputStream, readLen);
                    if (null != chunk && chunk.length > 0) {
                        // the stream ended before the expected length
                        if (chunk.length < readLen) {
                            // Example: expecting 2621440 bytes, the third read at index 2097152
                            // returns only 100000, so inputSize becomes 2197152; this chunk is
                            // sent as 2097152-2197151/2197152 and the loop then ends.
                            inputSize = inputIndex + chunk.length;
                        }
                        // The headers map is the one used for the init request and is updated in
                        // place; ranges are inclusive, hence the minus one on the end offset.
                        headers.put(
                                "Content-Range",
                                String.format("bytes %s-%s/%s",
                                        inputIndex,
                                        inputIndex + chunk.length - 1,
                                        inputSize));

                        try {
                            requestResult = NetRequestUtil.postBytes(
                                    url,
                                    headers,
                                    chunk, 0, chunk.length,
                                    1, false, true);
                        } catch (Exception ex) {
                            // A thrown request is treated like a missing result and ends the
                            // upload with ServerNetworkFailed below.
                            requestResult = null;
                            Log.e("FileTransferUtil uploadChunk - NetRequestUtil.executePostRequest: ", ex.toString());
                        }

                        if (requestResult != null) {
                            Log.d(logTag, "uploadChunk url:" + url + "  mNetErrorCode:" + requestResult.netError +" mGeneralErrorCode:" + requestResult.generalError);
                            if (requestResult.serverResponse != null) {
                                Log.d(logTag,"mServerResponse Msg:" + requestResult.serverResponse.message +" mServerResponse code:" + requestResult.serverResponse.code + " mServerResponse mJsonResult:" + requestResult.serverResponse.result);
                            }
                            if (requestResult.netError == NetErrorType.Ok) {
                                if (requestResult.generalError == GeneralProto.GeneralError.OK) {
                                    // The offset advances only after the server accepts the chunk;
                                    // no chunk is retried, and any rejected chunk ends the upload.
                                    inputIndex += chunk.length;
                                    // Progress is not reported when cancellation was raised while
                                    // the request was running.
                                    if (listener != null
                                            && (null == cancelFlag || !cancelFlag.get())) {
                                        Log.d("FileTransfer", "Key = " + mirrorDeviceUuid +
                                                "; buffer length:" + chunk.length +
                                                " size:" + inputSize +
                                                "; uploadedSize = " + inputIndex +
                                                "; finishedSize = " + finishedSize +
                                                "; totalSize = " + totalSize);

                                        listener.onProgress(
                                                mirrorDeviceUuid,
                                                fileIndex,
                                                fileCount,
                                                finishedSize + inputIndex, totalSize);
                                    }
                                } else if (requestResult.generalError == GeneralProto.GeneralError.NotEnoughSpace) {
                                    // Out-of-space replies keep the server message with a size of
                                    // 0, which uploadInitAndChunks turns into a message-bearing
                                    // UploadResult.
                                    return new Pair<>(
                                            ResultCode.NotEnoughSpace,
                                            null != requestResult.serverResponse ?
                                                    new Pair<>(requestResult.serverResponse.message, 0L) : null);
                                } else {
                                    return new Pair<>(
                                            ResultCode.Unknown,
                                            null != requestResult.serverResponse ?
                                                    new Pair<>(requestResult.serverResponse.message, 0L) : null);
                                }
                            } else {
                                // Transport failures are mapped through convertNetError, for
                                // example a timeout becomes ResultCode.NetworkTimeOut.
                                return new Pair<>(
                                        convertNetError(requestResult.netError),
                                        null != requestResult.serverResponse ?
                                                new Pair<>(requestResult.serverResponse.message, 0L) : null);
                            }
                        } else {
                            return new Pair<>(
                                    ResultCode.ServerNetworkFailed,
                                    null);
                        }
                    } else {
                        break;
                    }
                } catch (IOException ex) {
                    // A read failure reports ReadFileFailed, attaching the message of the previous
                    // chunk's reply when there was one.
                    Log.e("FileTransferUtil uploadChunk: ", ex.toString());
                    return new Pair<>(
                            ResultCode.ReadFileFailed,
                            null != requestResult && null != requestResult.serverResponse ?
                                    new Pair<>(requestResult.serverResponse.message, 0L) : null);
                } catch (Exception ex) {
                    // Other exceptions are only logged, and control continues to the end-of-input
                    // check below.
                    Log.e("FileTransferUtil uploadChunk: ", ex.toString());
                }


                // In the 2621440-byte example the third accepted chunk moves inputIndex to
                // 2621440, which ends the loop.
                if (inputIndex >= inputSize) {
            break;
        }
            }

            // Success returns the last reply's JSON result together with inputSize, which equals
            // the bytes actually sent when the stream ended early.
            if (requestResult != null) {
                return new Pair<>(
                        ResultCode.Ok,
                        new Pair<>(requestResult.serverResponse.result, inputSize));
            }
            else{
                // Reached only when the first read yielded no bytes, so no chunk request completed
                // and the payload is null.
                return new Pair<>(
                        ResultCode.Unknown,
                        null != requestResult && null != requestResult.serverResponse ?
                                new Pair<>(requestResult.serverResponse.message, 0L) : null);
            }
        }
    }

    /**
     * Entry point for a java.io.File; the index, count, finishedSize and totalSize values are
     * passed through only to drive batch-wide progress reporting.
     */
    public static UploadResult uploadFile(
            String mirrorDeviceUuid,
            String baseUrl,
            File sourceFile,
            AtomicBoolean cancelFlag,
            ProgressListener listener,
            long fileIndex,
            long fileCount,
            long finishedSize,
            long totalSize,
            FileSendType sendFileType) {
        // Cheap local checks run in this order before any network call: null, missing, unreadable,
        // then zero length.
        if (null == sourceFile) {
            return new UploadResult(ResultCode.InvalidParam);
        } else if (!sourceFile.exists()) {
            return new UploadResult(ResultCode.FileNotExist);
        } else if (!sourceFile.canRead()) {
            return new UploadResult(ResultCode.NoPermission);
        } else if (sourceFile.length() == 0) {
            return new UploadResult(ResultCode.EmptyFile);
        } else {
            UploadInfo uploadInfo = new UploadInfo();
            try {
                uploadInfo.mimeType = FileUtils.getMimeType(sourceFile.getName());
                uploadInfo.name = sourceFile.getName();
                // Length is read once here and sent in the init request; if the file later ends
                // early, uploadChunk shortens the ranges to match.
                uploadInfo.length = sourceFile.length();
                uploadInfo.finishedSize = finishedSize;
                uploadInfo.totalSize = totalSize;
                uploadInfo.fileIndex = fileIndex;
                uploadInfo.fileCount = fileCount;
                uploadInfo.lastModified = sourceFile.lastModified();
                uploadInfo.sendFileType = sendFileType;

                Log.d(logTag, "uploadFile: " +uploadInfo.mimeType +uploadInfo.name +" "+uploadInfo.length +" "+ uploadInfo.lastModified + "; "+uploadInfo.sendFileType+"; "+mirrorDeviceUuid );

                // Failures opening the stream fall to the catch below and come back as Unknown.
                InputStream inputStream = new FileInputStream(sourceFile);
                try {
                    return uploadInitAndChunks(mirrorDeviceUuid, baseUrl, inputStream, uploadInfo, cancelFlag, listener);
                } finally {
                    // The stream is closed whatever the upload returns, and close errors are only
                    // logged.
                    closeStream(inputStream);
                }
            } catch (Exception ex) {
                logger.error("uploadFile main Exception:" + ex.toString());
                return new UploadResult(ResultCode.Unknown);
            }
        }
    }

    /**
     * key is the device id passed to uploadChunk and used there in progress callbacks and log
     * lines. The init reply decides the path: "key" means done with no bytes sent, "upload_id"
     * starts chunk upload, and "save_path" means the file already exists.
     */
    private static UploadResult uploadInitAndChunks(
            String key,
            String baseUrl,
            InputStream inputStream,
            UploadInfo uploadInfo,
            AtomicBoolean cancelFlag,
            ProgressListener listener) {
        // The same map later receives Content-Range for each chunk, so both phases share these
        // device headers.
        Map<String, String> headers = ApiClient.deviceHeaders();
        headers.put("Connection", "Keep-Alive");
        NetRequestResult requestResult;

        // A failure while building the body is only logged, and the init request still goes out
        // with whatever fields were added before it.
        JSONObject params = new JSONObject();
        try {
            params.put("mime_type", uploadInfo.mimeType);
            params.put("name", uploadInfo.name);
            params.put("length", uploadInfo.length);
            params.put("last_modified", uploadInfo.lastModified);
            params.put("send_file_type", uploadInfo.sendFileType.getValue());
        } catch (Exception e) {
            Log.e(logTag, "put json:"+e.toString() );
        }

        Log.d(logTag, "uploadFile  :" + uploadInfo.name );
        requestResult = NetRequestUtil.postString(
                baseUrl + "/file/upload/init",
                headers,
                params.toString(),
                ContentType.App_Json,
                1, false, false);

        // Without any result there is no error to map, so Unknown is returned.
        if (null == requestResult) {
            return new UploadResult(ResultCode.Unknown);
        }
        else{
            Log.d(logTag, "uploadFile :" + uploadInfo.name + " requestResult mNetErrorCode:" + requestResult.netError +" mGeneralErrorCode:" + requestResult.generalError);
            if (requestResult.serverResponse != null) {
                Log.d(logTag,"mServerResponse Msg:" + requestResult.serverResponse.message +" mServerResponse code:" + requestResult.serverResponse.code + " mServerResponse mJsonResult:" + requestResult.serverResponse.result);
            }
        }

        // Cancellation is checked before the reply is inspected, so a cancel during init wins even
        // over a successful reply.
        if (null != cancelFlag && cancelFlag.get()) {
            return new UploadResult(ResultCode.Cancelled);
        } else if (requestResult.netError != NetErrorType.Ok) {
            return new UploadResult(convertNetError(requestResult.netError));
        } else if (requestResult.generalError == GeneralProto.GeneralError.OK) {
            try {
                JSONObject jsonObject = new JSONObject(requestResult.serverResponse.result);
                if (jsonObject.has("key")) {
                    // The server already holds the content; the returned key becomes the message
                    // and the full local length is reported as uploaded.
                    return new UploadResult(
                            ResultCode.Ok,
                            jsonObject.getString("key"),
                            uploadInfo.length, 0);
                } else if (jsonObject.has("upload_id")) {
                    String url;
                    // Rechecked so no chunk request starts after a cancel that arrived while the
                    // reply was parsed.
                    if (null != cancelFlag && cancelFlag.get()) {
                        return new UploadResult(ResultCode.Cancelled);
                    }

                    try {
                        String uploadId = jsonObject.getString("upload_id");
                        // An empty upload id skips chunk upload and drops to the generic handling
                        // at the end of the method.
                        if (uploadId != null && !TextUtils.isEmpty(uploadId)){
                            url = String.format(
                                    baseUrl + "/file/upload/chunk?upload_id=%s",
                                    uploadId);
                            Log.d(logTag, "url  :" + url );
                            Pair<ResultCode, Pair<String, Long>> result = uploadChunk(
                                    key,
                                    url,
                                    headers,
                                    inputStream,
                                    uploadInfo,
                                    cancelFlag,
                                    listener);

                            // A cancel raised during chunk upload overrides whatever uploadChunk
                            // returned.
                            if (null != cancelFlag && cancelFlag.get()) {
                                return new UploadResult(ResultCode.Cancelled);
                            } else if (result.first == ResultCode.Ok) {
                                // The chunk result is parsed as JSON and written back out; a parse
                                // failure is caught below and ends in the generic handling at the
                                // end.
                                return new UploadResult(
                                        result.first,
                                        new JSONObject(result.second.first).toString(), result.second.second, 0);

                            } else if (null != result.second) {
                                // Failures that carried a server message keep it, with errorCode 0
                                // because the code comes from uploadChunk, not from a
                                // GeneralError.
                                return new UploadResult(
                                        result.first,
                                        result.second.first, 0);
                            } else {
                                return new UploadResult(result.first);
                            }
                        }
                    } catch (Exception ex) {
                        Log.d(logTag,"uploadChunk Exception" + ex.toString() );
                    } finally {
                        // The stream is closed here as soon as the chunk path finishes; the
                        // caller's closeStream then closes it again and logs any error.
                        if (inputStream != null) {
                            try { inputStream.close();
                            } catch (IOException ex) {
                                Log.d(logTag,"close inputStream Exception" + ex.toString() );
                            }
                        }
                    }


                } else if (jsonObject.has("save_path")) {
                    // A save_path reply reports FileExist without sending any bytes.
                    return new UploadResult(ResultCode.FileExist);
                }

            } catch (JSONException e) {
                // Malformed init JSON is logged and handled by the generic checks at the end of
                // the method.
                Log.d(logTag, "JSONException: " + e.toString());
            }
        } else if (requestResult.generalError == GeneralProto.GeneralError.NotEnoughSpace) {
            // From here on each server GeneralError maps to a ResultCode, keeping the server
            // message and the error's ordinal as errorCode.
            return new UploadResult(ResultCode.NotEnoughSpace,
                    requestResult.serverResponse.message,
                    requestResult.generalError.ordinal());
        } else if (requestResult.generalError == GeneralProto.GeneralError.InvalidParam
                || requestResult.generalError == GeneralProto.GeneralError.MissingParam
                || requestResult.generalError == GeneralProto.GeneralError.ParamIsNull) {
            // Three distinct parameter errors from the server all collapse into InvalidParam.
            return new UploadResult(ResultCode.InvalidParam,
                    requestResult.serverResponse.message,
                    requestResult.generalError.ordinal());
        } else if (requestResult.generalError == GeneralProto.GeneralError.ParseJsonFail) {
            return new UploadResult(ResultCode.ParseJsonFail,
                    requestResult.serverResponse.message,
                    requestResult.generalError.ordinal());
        } else if (requestResult.generalError == GeneralProto.GeneralError.IO_ERROR) {
            // A server IO error is reported as a write failure on the receiving side.
            return new UploadResult(ResultCode.WriteFileFailed,
                    requestResult.serverResponse.message,
                    requestResult.generalError.ordinal());
        } else if (requestResult.generalError == GeneralProto.GeneralError.DeleteFileFail) {
            return new UploadResult(ResultCode.DeleteFileFailed,
                    requestResult.serverResponse.message,
                    requestResult.generalError.ordinal());
        } else if (requestResult.generalError == GeneralProto.GeneralError.CreateFileFail) {
            return new UploadResult(ResultCode.CreateFileFailed,
                    requestResult.serverResponse.message,
                    requestResult.generalError.ordinal());
        } else if (requestResult.generalError == GeneralProto.GeneralError.CreateFolderFail) {
            return new UploadResult(ResultCode.CreateFolderFailed,
                    requestResult.serverResponse.message,
                    requestResult.generalError.ordinal());
        }else if(requestResult.generalError == GeneralProto.GeneralError.Not_Found){
            // A Not_Found error becomes PathNotExist.
            return new UploadResult(ResultCode.PathNotExist, requestResult.serverResponse.message,
                    requestResult.generalError.ordinal());
        }else if(requestResult.generalError == GeneralProto.GeneralError.No_Read_Permission
                || requestResult.generalError == GeneralProto.GeneralError.No_Write_Permission){
            // Missing read or write permission on the server side both map to NoPermission.
            return new UploadResult(ResultCode.NoPermission, requestResult.serverResponse.message,
                    requestResult.generalError.ordinal());
        } else if (requestResult.generalError == GeneralProto.GeneralError.UnPairedClient) {
            // Pairing loss is recognised either by the dedicated error or by the message text
            // containing "Unpaired Device".
            return new UploadResult(ResultCode.Unpaired);
        } else if (requestResult.serverResponse.message != null &&
                requestResult.serverResponse.message.contains("Unpaired Device")) {
            return new UploadResult(ResultCode.Unpaired);
        }
        // Any case not matched above ends here; an empty server message yields Unknown, while a
        // null or non-empty one yields UploadFileFailed with that message.
        if (requestResult.serverResponse.message != null && requestResult.serverResponse.message.isEmpty()){
            return new UploadResult(ResultCode.Unknown);
        }
        return new UploadResult(ResultCode.UploadFileFailed, requestResult.serverResponse.message,
                requestResult.generalError.ordinal());
    }

    /**
     * Close errors are logged and not thrown, so they never replace the upload result returned
     * from a try block.
     */
    private static void closeStream(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ex) {
                Log.d(logTag, "close inputStream Exception" + ex.toString());
            }
        }
    }

    /**
     * Four transport errors map one to one; any other value, Ok included, becomes Unknown, though
     * callers invoke this only when netError is not Ok.
     */
    private static ResultCode convertNetError(NetErrorType netErrorCode) {
        switch (netErrorCode) {
            case ClientNetworkFailed:
                return ResultCode.ClientNetworkFailed;
            case ServerNetworkFailed:
                return ResultCode.ServerNetworkFailed;
            case ServerClosed:
                return ResultCode.ServerClosed;
            case NetworkTimeOut:
                return ResultCode.NetworkTimeOut;
            default:
                return ResultCode.Unknown;
        }
    }

    /**
     * Same flow as uploadFile for content URIs; readability, size and modification time come from
     * fileInfoWithUri rather than from the file system, and only existence is checked against the
     * URI.
     */
    public static UploadResult uploadFileByUri(
            String key,
            Context context,
            String baseUrl,
            FileInfoWithUri fileInfoWithUri,
            AtomicBoolean cancelFlag,
            ProgressListener listener,
            long fileIndex,
            long fileCount,
            long finishedSize,
            long totalSize,
            FileSendType sendFileType) {
        // A null context or file info returns InvalidParam without touching the URI.
        if ((null != fileInfoWithUri) && (null != context)) {
            if (!FileUtils.uriExists(context, fileInfoWithUri.uri)) {
                return new UploadResult(ResultCode.FileNotExist);
            } else if (!fileInfoWithUri.canRead) {
                return new UploadResult(ResultCode.NoPermission);
            } else if (fileInfoWithUri.size == 0) {
                return new UploadResult(ResultCode.EmptyFile);
            } else {
                UploadInfo uploadInfo = new UploadInfo();
                try {
                    uploadInfo.mimeType = FileUtils.getMimeType(fileInfoWithUri.name);
                    uploadInfo.name = fileInfoWithUri.name;
                    uploadInfo.length = fileInfoWithUri.size;
                    uploadInfo.finishedSize = finishedSize;
                    uploadInfo.totalSize = totalSize;
                    uploadInfo.fileIndex = fileIndex;
                    uploadInfo.fileCount = fileCount;
                    uploadInfo.lastModified = fileInfoWithUri.lastModified;
                    uploadInfo.sendFileType = sendFileType;

                    Log.d(logTag, "uploadFileByUri: " +uploadInfo.mimeType + uploadInfo.name +" "+uploadInfo.length +" "+ uploadInfo.lastModified + "; "+uploadInfo.sendFileType);

                    // The stream comes from the context's ContentResolver; open failures land in
                    // the catch below as Unknown.
                    InputStream inputStream = context.getContentResolver().openInputStream(fileInfoWithUri.uri);
                    try {
                        return uploadInitAndChunks(key, baseUrl, inputStream, uploadInfo, cancelFlag, listener);
                    } finally {
                        // Closed whatever uploadInitAndChunks returns, matching the File path.
                        closeStream(inputStream);
                    }
                } catch (Exception ex) {
                    logger.error("uploadFileByUri main Exception:" + ex.toString());
                    return new UploadResult(ResultCode.Unknown);
                }
            }
        } else {
            return new UploadResult(ResultCode.InvalidParam);
        }
    }
}
