/*
 * Turns a YouTube watch URL into a MediaNode off the main thread and hands the result to a
 * callback. The Observable fetches the format list on the io scheduler, parses it with Gson and
 * picks a suitable format. It emits one VideoFormat, which is an empty one when the fetch or the
 * parse fails or nothing suitable is found. A map step converts that format into a MediaNode, and
 * the callback runs on the scheduler from AndroidSchedulers, receiving null whenever the node
 * reports it is not available.
 */
package app.youtube;

import android.text.TextUtils;

import com.google.gson.Gson;
import app.remote.MediaNode;
import com.obtazo.swiftlink.mirror.youtube.VideoFormat;
import com.obtazo.swiftlink.mirror.youtube.VideoFormats;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import com.google.gson.reflect.TypeToken;

import io.reactivex.schedulers.Schedulers;
import app.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

public class YoutubeFormatDetector {
    private static Logger logger = Logger.getLogger("YouTubeDetector");

    public  interface Callback{
        void onResult(MediaNode node);
    }
    /**
     * 检测YouTube视频地址是否可用
     */
    public static void detectFormat(String url, final Callback callback) {
        Observable.create(new ObservableOnSubscribe<VideoFormat>() {
            @Override
            public void subscribe(ObservableEmitter<VideoFormat> emitter) throws Exception {
                // extract youtube stream formats
                String formats = YoutubeStreamFetcher.getStreamingFormats(url);
                VideoFormat emptyFormat = new VideoFormat();
                // A null or empty result from the fetcher ends the stream with an empty format
                // instead of an error.
                if (TextUtils.isEmpty(formats)) {
                    emitter.onNext(emptyFormat);
                    emitter.onComplete();
                    return;
                }

                // fill data structure
                VideoFormats videoFormats = new VideoFormats();
                try {
                    Gson gson = new Gson();
                    ArrayList<VideoFormat> formatList = gson.fromJson(formats, new TypeToken<List<VideoFormat>>() {
                    }.getType());
                    videoFormats.setFormats(formatList);
                } catch (Exception e) {
                    emitter.onNext(emptyFormat);
                    emitter.onComplete();
                    return;
                }
                VideoFormat suitable = videoFormats.getSuitable();
                // An empty format and a missing or invalid choice are treated the same way.
                if (null != suitable && suitable.isValid()) {
                    emitter.onNext(suitable);
                } else {
                    emitter.onNext(emptyFormat);
                }
                emitter.onComplete();
            }
        }).map(new Function<VideoFormat, MediaNode>() {
            @Override
            public MediaNode apply(VideoFormat format) throws Exception {
                // The node is built from the format URL even for an empty format. Invalid formats
                // return early without duration or MIME type, which leaves MediaNode.isAvailable
                // to decide what the callback receives.
                MediaNode mediaNode = new MediaNode(format.getUrl());
                if (!format.isValid()) {
                    return mediaNode;
                }
                mediaNode.setDuration(format.getApproxDurationMs());
                mediaNode.setMimeType(format.getMimetypeUsable());
                // If the content length cannot be converted to a Long, the message is logged and
                // the node is still returned, just without a position.
                try {
                    mediaNode.setPosition(Long.valueOf(format.getContentLength()));
                } catch (Exception e) {
                    logger.info(e.getMessage());
                }
                return mediaNode;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.scheduler()).subscribe(new Consumer<MediaNode>() {
            @Override
            public void accept(MediaNode mediaNode) throws Exception {
                if (null != callback) {
                    // A null callback simply drops the result.
                    callback.onResult(mediaNode.isAvailable() ? mediaNode : null);
                }
            }
        });
    }

    /**
     * Applies the same guard that extractVideoId uses: the string must be non-empty, contain the
     * watch path, and contain "v=".
     */
    public static boolean isYoutubeUrl(String url) {
        return !TextUtils.isEmpty(url) && url.contains("youtube.com/watch?") && url.contains("v=");
    }
}
