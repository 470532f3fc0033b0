/*
 * Turns a YouTube watch URL into a playable MediaNode off the main thread. On an io thread, the
 * subscribe step fetches the formats JSON through VideoFormatsParser, deserializes it with Gson
 * into VideoFormats and takes getSuitable, emitting an empty VideoFormat whenever that fails. map
 * turns the chosen format into a MediaNode. The callback receives the node on the Android main
 * thread, or null when the node is not valid.
 */
package com.obtazo.swiftlink.mirror.youtube;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obtazo.swiftlink.mirror.ui.tvplay.MediaNode;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class YouTubeDetector {
    private static Logger log4j = Logger.getLogger(YouTubeDetector.class);
    public static void getVideoUri(String url, OnVideoUrlCallback callback) {
        // Each branch emits exactly one format followed by onComplete, so map and the callback run
        // once per call.
        Observable.create(new ObservableOnSubscribe<VideoFormat>() {
            @Override
            public void subscribe(ObservableEmitter<VideoFormat> emitter) throws Exception {
                String json = VideoFormatsParser.parse(url);
                VideoFormat videoFormat = new VideoFormat();
                if (TextUtils.isEmpty(json)) {
                    emitter.onNext(videoFormat);
                    emitter.onComplete();
                } else {
                    VideoFormats videoFormats = new VideoFormats();
                    try {
                        // A reply that Gson cannot turn into a list of VideoFormat falls back to
                        // the empty format instead of failing the stream.
                        videoFormats.setFormats((ArrayList) new Gson().fromJson(json,new TypeToken<List<VideoFormat>>(){}.getType()));
                    } catch (Exception e) {
                        emitter.onNext(videoFormat);
                        emitter.onComplete();
                        return;
                    }

                    VideoFormat suitable = videoFormats.getSuitable();
                    if (suitable != null && suitable.isValid()) {
                        emitter.onNext(suitable);
                    } else {
                        emitter.onNext(videoFormat);
                    }
                    emitter.onComplete();
                }
            }
        }).map(new Function<VideoFormat, MediaNode>() {
            @Override
            public MediaNode apply(VideoFormat videoFormat) throws Exception {
                MediaNode mediaNode = new MediaNode(videoFormat.getUrl());
                // An invalid format carries only its URL; duration, MIME type and length are
                // filled in only for valid ones.
                if (!videoFormat.isValid()) return mediaNode;
                mediaNode.setDuration(videoFormat.getApproxDurationMs());
                mediaNode.setMimeType(videoFormat.getMimetypeUsable());
                try {
                    // The content length is held as a string; if Long.valueOf cannot parse it, the
                    // error is logged and the length stays unset.
                    mediaNode.setContentLength(Long.valueOf(videoFormat.getContentLength()));
                } catch (Exception e) {
                    log4j.info(e.getMessage());
                }
                return mediaNode;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<MediaNode>() {
            @Override
            public void accept(MediaNode mediaNode) throws Exception {
                if (callback != null) {
                    // Invalid nodes are reported as null, so callers need only check for null.
                    callback.callback(!mediaNode.isValid() ? null : mediaNode);
                }
            }
        });
    }

    public interface OnVideoUrlCallback {
        void callback(MediaNode mediaNode);
    }

    /**
     * Applies the same test parseVideoId uses before extracting an id, so a URL accepted here can
     * still fail to yield one, for example a single-parameter URL that contains a second =.
     */
    public static boolean isVideo(String url) {
        return !TextUtils.isEmpty(url) && url.contains("youtube.com/watch?") && url.contains("v=");
    }
}
