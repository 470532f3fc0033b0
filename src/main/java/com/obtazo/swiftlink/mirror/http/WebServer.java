/*
 * Builds request headers and calls NetRequestUtil for a set of remote endpoints: feedback, an ad
 * configuration, and gallery operations whose URLs callers pass in. There are two header sets: a
 * default one with device id, client version and package name, and a gallery one with only
 * Device-Id. Each call builds a fresh map, which matters because NetRequestUtil adds headers to
 * the map it is given. All calls but sendFeedback use RETRY_COUNT, none encrypt, and a Path header
 * sends a POST down NetRequestUtil's file-download loop.
 */
package com.obtazo.swiftlink.mirror.http;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.util.AppUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class WebServer {
    /**
     * One attempt per call; NetRequestUtil would retry only after exceptions in any case.
     */
    private static final int RETRY_COUNT = 1;

    public static Map<String, String> getDefaultHeader() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Unique-Id", MirrorApplication.getInstance().getDeviceUuid());
        headers.put("Client-Version", "5.0.29.1");
        headers.put("Package-Name", "com.obtazo.swiftlink.mirror");
        return headers;
    }

    public static Map<String, String> getDefaultDigitalGalleryHeader() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Device-Id", MirrorApplication.getInstance().getDeviceUuid());
        return headers;
    }



    /**
     * Up to three attempts, retried only when the request throws; the feedback string is sent as
     * an unencrypted JSON body.
     */
    public static NetRequestResult sendFeedback(String feedback) {
        return NetRequestUtil.executePostRequest("https://feedback.example/api/v2/support/feedback", getDefaultHeader(), feedback, ContentType.App_Json, 3, false, false);
    }


    public static  NetRequestResult getOnSaleLocation(){
        return NetRequestUtil.executeGetRequest("https://ads.example/api/ads_remote_config.json", getDefaultHeader(), RETRY_COUNT, false, false);

    }

    public static NetRequestResult getFiles(String url) {
        return NetRequestUtil.executeGetRequest(url, getDefaultDigitalGalleryHeader(), RETRY_COUNT, false, false);

    }

    public static  NetRequestResult getTransferFiles(String url){
        // With null content, no body or Content-type is sent, and without a Path header the
        // request goes to the JSON-parsing loop.
        return NetRequestUtil.executePostRequest(url, getDefaultDigitalGalleryHeader(), null, null, RETRY_COUNT, false, false);

    }



    /**
     * A response body containing Unpaired makes the result's error UnpairedDevice.
     */
    public static NetRequestResult pairedDevice(String url) {
        Map<String, String> headers = new HashMap<>();
        headers.put("name", AppUtil.getDeviceName(MirrorApplication.getInstance().getApplicationContext()));
        headers.put("Device-Id", MirrorApplication.getInstance().getDeviceUuid());
        headers.put("Type","0-Android");
        return NetRequestUtil.executePostRequest(url, headers, null, null, RETRY_COUNT, false, false);
    }

    /**
     * The Path header routes this POST to the file-download loop, which passes the value to
     * HttpUtils. Charset is set here because with null content NetRequestUtil adds none.
     */
    public static  NetRequestResult getTransferFiles(String url,String downLoadPathUrl) throws UnsupportedEncodingException {
        Map<String, String> headers = getDefaultDigitalGalleryHeader();
        headers.put("Path",getValueEncoded(downLoadPathUrl));
        headers.put("Charset","UTF-8");
        return NetRequestUtil.executePostRequest(url, headers, null, null, RETRY_COUNT, false, false);

    }

    // URL-encodes the value only when it contains control or non-ASCII characters
    private static String getValueEncoded(String value) throws UnsupportedEncodingException
    {
        // A null value becomes the four-letter text null rather than an absent header.
        if (value == null)
            return "null";

        // Newlines are dropped first, so they never trigger encoding; a carriage return, 0x0D,
        // still does.
        value = value.replace("\n", "");

        for (int i = 0, length = value.length(); i < length; i++)
        {
            char c = value.charAt(i);
            if (c <= '\u001F' || c >= '\u007f')
            {
                // One such character encodes the whole string: "/é x" becomes "%2F%C3%A9+x" from
                // URLEncoder, then "%2F%C3%A9%20x". A literal + in the input was already encoded
                // as %2B, so this replace does not touch it.
                value = URLEncoder.encode(value, "UTF-8");
                value = value.replace("+", "%20");
                break;
            }
        }
        return value;


    }

    /**
     * Returns the response stream of a single GET with the gallery header, with no status check or
     * retry; the caller owns closing the stream.
     */
    public static  InputStream getThumbnail(String url) throws IOException {

        HttpURLConnection httpURLConnection=NetRequestUtil.openGetConnection(url, getDefaultDigitalGalleryHeader());
        return  httpURLConnection.getInputStream();

    }

    public  static  NetRequestResult deleteFiles(String url,String param){
        // param is sent as a JSON body, so Content-type and Charset UTF-8 are added to the fresh
        // header map.
        return NetRequestUtil.executePostRequest(url, getDefaultDigitalGalleryHeader(),param, ContentType.App_Json, RETRY_COUNT, false, false);

    }

    public static  NetRequestResult saveSettings(String url){
        // The body is null, so ContentType.App_Json is never read and no body or Content-type
        // header is sent.
        return NetRequestUtil.executePostRequest(url, getDefaultDigitalGalleryHeader(), null, ContentType.App_Json, RETRY_COUNT, false, false);

    }

    public static  NetRequestResult getSettings(String url){
        return NetRequestUtil.executeGetRequest(url, getDefaultDigitalGalleryHeader(), RETRY_COUNT, false, false);

    }
}
