/*
 * Uploads a local file in two phases. First, a JSON init request carrying the file's metadata is
 * posted to apiBase + /file/upload/init. Its answer returns a key directly, reports that the file
 * already exists, or supplies an upload id. With an upload id, the open stream is posted in chunks
 * of at most 1 MiB to /file/upload/chunk with Content-Range headers. uploadFile validates the file
 * and owns the stream, initUpload runs the init and picks the branch, and uploadChunks loops over
 * the bytes. All requests share one header map, and the caller's AtomicBoolean is polled between
 * steps to stop early.
 */
package com.obtazo.swiftlink.mirror.http;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.obtazo.swiftlink.mirror.util.AppUtils;
import app.util.FileUtils;

import net.ApiClient;
import net.NetRequest;
import net.NetResult;
import net.ProgressListener;
import net.TransferInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class FileTransferUtil {

    private static final Logger logger = Logger.getLogger("FileTransferUtil");

    /**
     * Outcome of an upload: the error, the key or server response, and the byte count.
     */
    public static class TransferResult {
        /**
         * Every failure is built with the one-argument constructor, so key is null and size is 0
         * for every non-Ok result.
         */
        public final FileTransferError error;
        /**
         * Holds either the "key" from the init response or the chunk server's final response text
         * re-serialized as JSON.
         */
        public final String key;
        /**
         * Holds the file length on the init-key path, or the final totalBytes after chunking,
         * which is smaller if the stream ended early.
         */
        public final long size;

        private TransferResult(FileTransferError error) {
            this(error, null, 0);
        }

        private TransferResult(FileTransferError error, String key, long size) {
            this.error = error;
            this.key = key;
            this.size = size;
        }
    }

    public enum FileTransferError {
        Ok,
        Unknown,
        ClientNetworkFailed,
        ServerNetworkFailed,
        Cancelled,
        FileNotExist,
        ReadFileFailed,
        WriteFileFailed,
        NotEnoughSpace,
        InvalidParam,
        NoPermission,
        FileTooLarge,
        EmptyFile,

        /**
         * Returned when the server answers with code 627, from either the init request or any
         * chunk.
         */
        LackOfTraffic,
        FileExpired,
        FileExist,

        Unpaired
    }

    /**
     * Only three network errors map one to one; Ok, Unknown, ServerClosed and UnpairedDevice all
     * become Unknown. initUpload handles UnpairedDevice before it reaches this.
     */
    private static FileTransferError toTransferError(NetRequestError error) {
        switch (error) {
            case ClientNetworkFailed:
                return FileTransferError.ClientNetworkFailed;
            case ServerNetworkFailed:
                return FileTransferError.ServerNetworkFailed;
            case InvalidParam:
                return FileTransferError.InvalidParam;
            default:
                return FileTransferError.Unknown;
        }
    }

    /**
     * Returns the error plus, on success, the last chunk response's data and the total byte count.
     */
    private static Pair<FileTransferError, Pair<String, Long>> uploadChunks(
            String url, Map<String, String> header, InputStream inputStream, long totalBytes,
            AtomicBoolean cancelled, ProgressListener progressListener) {
        try {
            NetResult netResult = null;
            long sent = 0;
            while (true) {
                // Cancellation is seen only at the top of an iteration, so a chunk already being
                // posted completes first.
                if (cancelled != null && cancelled.get()) {
                    return new Pair<>(
                            FileTransferError.Cancelled, null);
                }

                // Chunks are at most 1 MiB.
                long len = totalBytes - sent;
                if (len > 1048576L) {
                    len = 1048576L;
                }

                int write = 0;
                // The cast cannot overflow because len was capped at 1048576 just above.
                int actSize = (int) len;
                byte[] readRet = AppUtils.readFully(inputStream, actSize);
                if (readRet != null && readRet.length > 0) {
                    // Example: totalBytes 1000 and 600 bytes read makes totalBytes 600. The range
                    // becomes "bytes 0-599/600", and the loop ends after this chunk.
                    if (readRet.length < len) {
                        // The stream ended early, so what was read becomes the total.
                        totalBytes = readRet.length + sent;
                    }

                    // The header is overwritten each round. For 2621440 bytes the ranges are
                    // 0-1048575, then 1048576-2097151, then 2097152-2621439, each with /2621440.
                    header.put("Content-Range", String.format("bytes %s-%s/%s", sent, sent + readRet.length - 1, totalBytes));
                    netResult = NetRequest.postBytes(url, header, readRet, 0, readRet.length, 1, false, true);
                    if (netResult.error != NetRequestError.Ok) {
                        return new Pair<>(toTransferError(netResult.error), null);
                    } else {
                        // Code 0 is success. Any other code aborts the remaining chunks, with 627
                        // reported as LackOfTraffic and everything else as Unknown.
                        switch(netResult.result.code) {
                            case 0:
                                break;
                            case 627:
                                return new Pair<>(FileTransferError.LackOfTraffic, null);
                            default:
                                return new Pair<>(FileTransferError.Unknown, null);
                        }

                        write = readRet.length;
                        sent += write;
                        if (progressListener != null && (cancelled == null || !cancelled.get())) {
                            // Passes this round's requested chunk size with the current total, so
                            // a listener wanting overall progress must add up the calls.
                            progressListener.onProgress(len, totalBytes);
                        }

                        // When sent equals totalBytes, control falls through and returns Ok with
                        // the last response.
                        if (sent < totalBytes) {
                            continue;
                        }
                    }
                }

                // Also reached when a read yields null or no bytes. With nothing posted yet the
                // result is Unknown; otherwise it is Ok with the previous chunk's response.
                if (netResult != null) {
                    return new Pair<>(FileTransferError.Ok,
                            new Pair<String, Long>(netResult.result.data, totalBytes));
                } else {
                    return new Pair<>(FileTransferError.Unknown, null);
                }
            }
        } catch (IOException e) {
            // Only IOException is caught here and reported as ReadFileFailed; other exceptions
            // reach the caller.
            Log.e("FileTransferUtil : ", e.toString());
            return new Pair<>(FileTransferError.ReadFileFailed, null);
        }
    }

    /**
     * The checks run in order: null gives InvalidParam, a missing file FileNotExist, an unreadable
     * file NoPermission and zero length EmptyFile. A 0-byte existing file therefore never triggers
     * a request.
     */
    public static TransferResult uploadFile(String apiBase, File file, AtomicBoolean cancelled, ProgressListener progressListener) {
        if (file == null) {
            return new TransferResult(FileTransferError.InvalidParam);
        }

        if (!file.exists()) {
            return new TransferResult(FileTransferError.FileNotExist);
        }

        if (!file.canRead()) {
            return new TransferResult(FileTransferError.NoPermission);
        }

        if (file.length() == 0) {
            return new TransferResult(FileTransferError.EmptyFile);
        }

        TransferInfo transferInfo = new TransferInfo();
        try {
            // TransferInfo carries the init metadata: localPath is sent as mime_type, remoteUrl as
            // name, downloadedBytes as length and totalBytes as last_modified.
            transferInfo.localPath = FileUtils.getMimeType(file.getName());
            transferInfo.remoteUrl = file.getName();
            transferInfo.downloadedBytes = file.length();
            transferInfo.totalBytes = file.lastModified();
            Log.d("test file info ", "uploadFile: " + transferInfo.localPath + transferInfo.remoteUrl +" "+ transferInfo.downloadedBytes + " " +transferInfo.totalBytes);
            // This method owns the stream and closes it in finally whatever initUpload returns; a
            // failure opening it ends as Unknown.
            InputStream inputStream = new FileInputStream(file);
            try {
                return initUpload(apiBase, inputStream, transferInfo, cancelled, progressListener);
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e("FileTransferUtil : ", e.toString());
                }
            }
        } catch (Exception e) {
            Log.e("uploadFile: ", e.toString());
            return new TransferResult(FileTransferError.Unknown);
        }
    }

    private static TransferResult initUpload(String apiBase, InputStream inputStream,
                                             TransferInfo transferInfo, AtomicBoolean cancelled,
                                             ProgressListener progressListener) {
        // The same map is later reused for every chunk, where Content-Range is added to it.
        Map<String, String> header = ApiClient.deviceHeaders();
        header.put("Connection", "Keep-Alive");
        JSONObject jsonObject = new JSONObject();
        try {
            // A failure filling the JSON is only logged, and the init request is still sent with
            // whatever fields were set.
            jsonObject.put("mime_type", transferInfo.localPath);
            jsonObject.put("name", transferInfo.remoteUrl);
            jsonObject.put("length", transferInfo.downloadedBytes);
            jsonObject.put("last_modified", transferInfo.totalBytes);
        } catch (Exception e) {
            Log.e("uploadFile : ", e.toString());
        }

        NetResult initNetResult = NetRequest.postString(apiBase + "/file/upload/init", header,
                jsonObject.toString(), ContentType.App_Json,
                1, false, false);
        // An unpaired device is reported before cancellation and before the general success check.
        if (initNetResult.error == NetRequestError.UnpairedDevice) {
            return new TransferResult(FileTransferError.Unpaired);
        }

        // Cancellation is checked once the init round trip returns, so no chunk is sent after a
        // cancel during init.
        if (cancelled != null && cancelled.get()) {
            return new TransferResult(FileTransferError.Cancelled);
        }

        if (initNetResult.error == NetRequestError.Ok) {
            if (initNetResult.result.code == 0) {
                try {
                    // A missing "result" object throws JSONException, which is caught below and
                    // ends as Unknown.
                    JSONObject data = new JSONObject(initNetResult.result.data);
                    // A "key" means no bytes need sending; the result is Ok with the file length
                    // as size.
                    if (data.has("key")) {
                        return new TransferResult(FileTransferError.Ok, data.getString("key"), transferInfo.downloadedBytes);
                    }
                    // Upload the content in chunks.
                    if (data.getJSONObject("result").has("upload_id")) {
                        if (cancelled != null && cancelled.get()) {
                            return new TransferResult(FileTransferError.Cancelled);
                        }

                        try {
                            String uploadId = data.getJSONObject("result").getString("upload_id");
                            // An empty upload id skips the upload and, after the finally block,
                            // returns Unknown.
                            if (!TextUtils.isEmpty(uploadId)) {
                                Pair<FileTransferError, Pair<String, Long>> uploaded = uploadChunks(
                                        String.format(apiBase + "/file/upload/chunk?upload_id=%s", uploadId),
                                        header, inputStream, transferInfo.downloadedBytes,
                                        cancelled, progressListener);
                                if (uploaded.first == FileTransferError.Ok) {
                                    // The chunk response data must parse as JSON; a parse failure
                                    // is caught just below and ends as Unknown.
                                    JSONObject result = new JSONObject(uploaded.second.first);
                                    return new TransferResult(FileTransferError.Ok, result.toString(), uploaded.second.second);
                                } else {
                                    return new TransferResult(uploaded.first);
                                }
                            }
                        } catch (Exception e) {
                            // Any failure here ends as Unknown below.
                        } finally {
                            // Closes the stream on every exit from the chunk branch; the later
                            // close in uploadFile then has no effect on the already closed stream.
                            try {
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                            } catch (IOException e) {
                                Log.e("FileTransferUtil : ", e.toString());
                            }
                        }
                        return new TransferResult(FileTransferError.Unknown);
                    }  else if (data.getJSONObject("result").has("save_path")) {
                        // A "save_path" without an upload id means the server already holds the
                        // file.
                        return new TransferResult(FileTransferError.FileExist);
                    }
                } catch (JSONException e) {
                    Log.e("FileTransferUtil : ", e.toString());
                }
            } else {
                // With a non-zero init code, 627 gives LackOfTraffic, a message containing
                // "Unpaired Device" gives Unpaired, and any other code gives Unknown.
                if (initNetResult.result.code == 627) {
                    return new TransferResult(FileTransferError.LackOfTraffic);
                }

                if (initNetResult.result.message.contains("Unpaired Device")) {
                    return new TransferResult(FileTransferError.Unpaired);
                }
            }
            // Also covers code 0 responses that have none of key, upload_id or save_path, and JSON
            // parse failures.
            return new TransferResult(FileTransferError.Unknown);
        }
        // Reached only when the init request itself failed at the network level.
        return new TransferResult(toTransferError(initNetResult.error));
    }

}
