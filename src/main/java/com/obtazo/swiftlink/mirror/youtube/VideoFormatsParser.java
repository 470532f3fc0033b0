/*
 * Looks up the stream formats of a YouTube watch URL. parse gets the video id from the URL,
 * getBody fills that id into a fixed JSON player request and posts it synchronously through
 * OkHttpClientManager, and getResponseBody decodes the reply as text. parse then returns the
 * streamingData.formats array as a JSON string. Each step logs a failure and returns null, so
 * callers get null for a bad URL, a failed request, an empty reply or a reply without formats.
 */
package com.obtazo.swiftlink.mirror.youtube;

import android.text.TextUtils;
import android.util.Log;

import com.obtazo.lib.dlna.dms.OkHttpClientManager;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoFormatsParser {
    private static final String GET_VIDEO_INFO = "https://youtubei.googleapis.com/youtubei/v1/player?key=YOUR_API_KEY";
    /**
     * Request template; getBody replaces each {0} placeholder, in graftUrl and in videoId, with
     * the video id.
     */
    private static final String YOUTUBE_BODY = "{\n" +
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
    private static final String youtube_header = "Content-Type:application/json";

    /**
     * Reads the whole body into okio's buffer and decodes it with the charset from Content-Type,
     * falling back to UTF-8 when the header is missing or names an unsupported charset. The caller
     * must close the response afterwards.
     */
    private static String getResponseBody(Response response) {
        Charset charset = Charset.forName("UTF-8");
        ResponseBody body = response.body();

        BufferedSource source = body.source();
        try {
            // Asks for up to Long.MAX_VALUE bytes, which buffers the entire body; on an
            // IOException only the bytes already buffered are decoded.
            source.request(Long.MAX_VALUE);
        } catch (IOException e) {
            Log.e("getResponseBody : ", e.toString());
        }
        Buffer buffer = source.buffer();

        MediaType contentType = body.contentType();

        if (contentType != null) {
            try {
                charset = contentType.charset(charset);
            } catch (UnsupportedCharsetException e) {
                Log.e("getResponseBody : ", e.toString());
            }
        }

        // Decoding a clone leaves the source's own buffer unread.
        return buffer.clone().readString(charset);
    }

    public static String parse(String url) {
        String body = getBody(url);
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(body);
            // getJSONObject and getJSONArray throw JSONException when the key is absent, so a
            // reply without streamingData or formats ends in the catch and returns null.
            JSONObject streamingData = jsonObject.getJSONObject("streamingData");
            if (streamingData != null) {
                JSONArray formats = streamingData.getJSONArray("formats");
                if (formats != null) {
                    return formats.toString();
                }
            }
        } catch (JSONException e) {
            Log.e("parse : ", e.toString());
        }
        return null;
    }


    /**
     * Returns the raw reply text, or null when no id can be parsed, when the reply is empty, or
     * when building, sending or reading the request throws.
     */
    private static String getBody(String url) {
        String videoId = parseVideoId(url);
        if (TextUtils.isEmpty(videoId)) {
            return null;
        }
        // String.replace swaps every occurrence, so both places that need the id get it.
        String youtubeRequestBody = YOUTUBE_BODY.replace("{0}", videoId);
        JSONObject requestBody = null;

        String result;
        String body;
        try {
            // Parsing the filled template first means an id that breaks the JSON ends in the catch
            // instead of being sent.
            requestBody = new JSONObject(youtubeRequestBody);
            Response response = OkHttpClientManager.postSync(GET_VIDEO_INFO, youtube_header, requestBody.toString());
            try {
                body = getResponseBody(response);
            } finally {
                // Closed in finally so the connection is released even when reading the body
                // throws.
                response.close();
            }
            if (TextUtils.isEmpty(body)) return null;
            result = body;
        } catch (Exception e) {
            Log.e("getBody : ", e.toString());
            return null;
        }
        return result;
    }

    /**
     * Returns the value of the first query parameter that contains "v=". Example:
     * ".../watch?v=abc&t=10" gives the query "v=abc&t=10", which splits on & to "v=abc" and then
     * on = to ["v","abc"], returning "abc".
     */
    private static String parseVideoId(String url) {
        if (!TextUtils.isEmpty(url)) {
            if (url.contains("youtube.com/watch?") && url.contains("v=")) {
                int index = url.indexOf("?");

                if (index > 0) {
                    String parseNextString = url.substring(index + 1);

                    if (!TextUtils.isEmpty(parseNextString)) {
                        if (parseNextString.contains("&")) {
                            String[] split = parseNextString.split("&");
                            for (String s : split) {
                                if (s.contains("v=")) {
                                    String[] splitVideoId = s.split("=");
                                    if (splitVideoId != null && splitVideoId.length == 2) {
                                        return splitVideoId[1];
                                    } else {
                                        // If the matching parameter has no value or more than one
                                        // =, the search stops and returns null instead of trying
                                        // later parameters.
                                        return null;
                                    }
                                }
                            }
                        } else {
                            // With a single parameter the whole URL is split on =, so
                            // ".../watch?v=abc" gives two parts and returns "abc". Any other = in
                            // the URL makes the length differ from 2 and returns null.
                            String[] split = url.split("=");
                            if (split != null && split.length == 2) {
                                return split[1];
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
}
