/*
 * Fetches the stream formats for a YouTube watch URL. getStreamingFormats calls
 * fetchPlayerResponse, which takes the video id from extractVideoId, posts a fixed JSON request
 * with that id filled in, and reads the whole reply through readResponseBody. getStreamingFormats
 * then returns the streamingData.formats array as JSON text. Each step returns null instead of
 * throwing on the failures it handles, so callers test the result for empty.
 */
package app.youtube;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import app.media.server.HttpClient;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * for youtube url,fetch stream formats
 */
public class YoutubeStreamFetcher {

    /**
     * 获取 json 数据
     *
     * @param videoUrl youtube 视频播放地址
     * @return youtube 视频播放信息
     */
    private static String fetchPlayerResponse(String videoUrl) {
        // A null or empty id stops the method before any network request is made.
        String videoId = extractVideoId(videoUrl);
        if (TextUtils.isEmpty(videoId)) {
            return null;
        }
        // the player API host: the setting youtube.player.base, by default YouTube's
        String apiUrl = System.getProperty("youtube.player.base", "https://youtubei.googleapis.com") + "/youtubei/v1/player?key=YOUR_API_KEY";
        // This is the request body template. Each {0} placeholder, one in graftUrl and one in
        // videoId, is replaced with the id below.
        String apiPayload = "{\n" +
                "    \"context\": {\n" +
                "        \"client\": {\n" +
                "            \"hl\": \"en\",\n" +
                "            \"clientName\": \"WEB\",\n" +
                "            \"clientVersion\": \"2.20210721.00.00\",\n" +
                "            \"clientFormFactor\": \"UNKNOWN_FORM_FACTOR\",\n" +
                "            \"clientScreen\": \"WATCH\",\n" +
                "            \"mainAppWebInfo\": {\n" +
                "                \"graftUrl\": \"/watch?v={0}\"\n" +
                "            }\n" +
                "        },\n" +
                "        \"user\": {\n" +
                "            \"lockedSafetyMode\": false\n" +
                "        },\n" +
                "        \"request\": {\n" +
                "            \"useSsl\": true,\n" +
                "            \"internalExperimentFlags\": [],\n" +
                "            \"consistencyTokenJars\": []\n" +
                "        }\n" +
                "    },\n" +
                "    \"videoId\": \"{0}\",\n" +
                "    \"playbackContext\": {\n" +
                "        \"contentPlaybackContext\": {\n" +
                "            \"vis\": 0,\n" +
                "            \"splay\": false,\n" +
                "            \"autoCaptionsDefaultOn\": false,\n" +
                "            \"autonavState\": \"STATE_NONE\",\n" +
                "            \"html5Preference\": \"HTML5_PREF_WANTS\",\n" +
                "            \"lactMilliseconds\": \"-1\"\n" +
                "        }\n" +
                "    },\n" +
                "    \"racyCheckOk\": false,\n" +
                "    \"contentCheckOk\": false\n" +
                "}";
        // String.replace swaps every occurrence, so both placeholders receive the id. The id is
        // inserted as-is, so a quote inside it makes the JSONObject parse below throw, and the
        // catch turns that into null.
        apiPayload = apiPayload.replace("{0}", videoId);
        String playerResponse;
        try {
            // Parsing the template into a JSONObject and back re-serializes it compactly before
            // posting. The header is passed as a single name:value string.
            Response response = HttpClient.post(apiUrl, "Content-Type:application/json", new JSONObject(apiPayload).toString());
            playerResponse = readResponseBody(response);
            if (TextUtils.isEmpty(playerResponse)) {
                return null;
            }
        } catch (Exception e) {
            Log.e("getBody : ", e.toString());
            return null;
        }
        return playerResponse;
    }

    /**
     * 获取 json 流
     *
     * @param response youtube 视频播放信息内容
     * @return 响应内容字符串
     */
    private static String readResponseBody(Response response) {
        // UTF-8 is the default; it is replaced by the charset named in the response Content-Type
        // when one is given.
        Charset charset = Charset.forName("UTF-8");
        ResponseBody responseBody = response.body();
        BufferedSource source = responseBody.source();
        try {
            // Requesting Long.MAX_VALUE bytes buffers the entire body. An IOException is only
            // logged, and whatever was buffered up to that point is still decoded.
            source.request(Long.MAX_VALUE);
        } catch (IOException e) {
            Log.e("getResponseBody : ", e.toString());
        }
        Buffer buffer = source.buffer();
        MediaType contentType = responseBody.contentType();
        if (contentType != null) {
            try {
                // charset(charset) returns the passed default when the type names no charset; an
                // unsupported name throws, and UTF-8 stays in use.
                charset = contentType.charset(charset);
            } catch (UnsupportedCharsetException e) {
                Log.e("getResponseBody : ", e.toString());
            }
        }
        // Reading from a clone leaves the source's own buffered bytes unconsumed.
        return buffer.clone().readString(charset);
    }

    /**
     * 视频流信息
     *
     * @param videoUrl youtube 视频播放地址
     * @return 视频流json 字符串
     */
    public static String getStreamingFormats(String videoUrl) {
        String jsonResponse = fetchPlayerResponse(videoUrl);
        if (TextUtils.isEmpty(jsonResponse)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonResponse);
            // With org.json, getJSONObject and getJSONArray throw JSONException for a missing key.
            // A reply without streamingData or formats therefore ends in the catch and returns
            // null.
            JSONObject streamData = jsonObject.getJSONObject("streamingData");
            if (streamData != null) {
                JSONArray sources = streamData.getJSONArray("formats");
                if (sources != null) {
                    // Only the formats array is returned, serialized back to JSON text for the
                    // Gson parse in YoutubeFormatDetector.
                    return sources.toString();
                }
            }
        } catch (JSONException e) {
            Log.e("parse : ", e.toString());
        }
        return null;
    }

    /**
     * @param url youtube 视频播放地址
     * @return youtube 视频播放提取id
     */
    private static String extractVideoId(String url) {
        String watch = "youtube.com/watch?";
        String videoParam = "v=";
        if (!TextUtils.isEmpty(url) && url.contains(watch) && url.contains(videoParam)) {
            // Only URLs that contain the watch path and "v=" reach this point.
            int index = url.indexOf("?");
            if (index > 0) {
                String query = url.substring(index + 1);
                if (!TextUtils.isEmpty(query)) {
                    // With several parameters, the first item containing "v=" decides the result.
                    // For example, "t=5&v=abc" yields "abc". An item such as "v=a=b" splits into
                    // three parts and yields null without checking later items.
                    if (query.contains("&")) {
                        String[] result = query.split("&");
                        for (String item : result) {
                            if (item.contains(videoParam)) {
                                result = item.split("=");
                                if (result != null && result.length == 2) {
                                    return result[1];
                                }
                                return null;
                            }
                        }
                    } else {
                        // With a single parameter, the whole URL rather than the query is split on
                        // "=". For example, "...watch?v=abc" gives two parts and returns "abc",
                        // while any extra "=" elsewhere in the URL makes more parts and the method
                        // returns null.
                        String[] result = url.split("=");
                        if (result != null && result.length == 2) {
                            return result[1];
                        }
                    }
                }
            }
        }
        return null;
    }
}
