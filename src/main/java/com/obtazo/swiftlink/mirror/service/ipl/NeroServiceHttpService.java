/*
 * Wraps the app's remote service calls: it reads a remote low-value-country config, posts single
 * or batched event messages, checks and activates a serial number for this device, and posts an
 * already encrypted ads request. Each request routes its address through url(), sends the shared
 * default headers from WebServer with a try count of 2 via NetRequestUtil, and reduces the outcome
 * to a boolean or a parsed response. Failures inside each request's try block are logged and
 * become false or null, so callers must test what they get back.
 */
package com.obtazo.swiftlink.mirror.service.ipl;

import android.util.Log;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.http.ContentType;
import com.obtazo.swiftlink.mirror.http.NetRequestError;
import com.obtazo.swiftlink.mirror.http.NetRequestResult;
import com.obtazo.swiftlink.mirror.http.NetRequestUtil;
import com.obtazo.swiftlink.mirror.http.WebServer;
import com.obtazo.swiftlink.mirror.service.model.ActivateSerialNumberBody;
import com.obtazo.swiftlink.mirror.service.model.ActivateSerialNumberResponse;
import com.obtazo.swiftlink.mirror.service.model.CheckSerialNumberResponse;
import com.obtazo.swiftlink.mirror.service.model.EncryptedResponse;
import com.obtazo.swiftlink.mirror.service.model.LowValueCountries;
import com.obtazo.swiftlink.mirror.service.model.NeroMessage;
import app.util.EncodeUtil;
import com.obtazo.swiftlink.mirror.util.JsonUtils;
import com.obtazo.swiftlink.mirror.util.ToastUtil;

import java.util.Locale;
import java.util.Map;

public class NeroServiceHttpService {
    private static final String TAG = "NeroServiceHttpService";
    public static final String API_CHECK_ADS = "https://api.service.example/api/Message/GetAdsPlan";
    public static final String API_LOW_VALUE = "https://config.service.example/api/ads_remote_config.json";

    public static final String API_CHECK_SERIAL_NUMBER = "https://api.service.example/api/SerialNumber/CheckSerialNumber?deviceId=[deviceId]&clientDateMS=[clientDateMS]&md5=[md5]";
    public static final String API_ACTIVATE_SERIAL_NUMBER = "https://api.service.example/api/SerialNumber/ActivateSerialNumber/";
    public static final String API_NERO_ANALYTICS="https://api.service.example/api/Message/AddSingleMessage";
    public static final String API_NERO_ANALYTICS_MULTI = "https://api.service.example/api/Message";
    /**
     * Try count handed to NetRequestUtil by every request here except CheckAds, which passes the
     * equal literal 2.
     */
    private static final int TRY_COUNT = 2;

    /**
     * The setting "nero.server" (a system property such as http://127.0.0.1:8080) sends every
     * request of this service to that server instead of the hosts named above.
     */
    static String url(String url) {
        String server = System.getProperty("nero.server");
        // Keeps everything from the first '/' after the scheme's "//", so both path and query
        // survive. For the serial-number check address the result is the override server followed
        // by "/api/SerialNumber/CheckSerialNumber?deviceId=[deviceId]&...", so the placeholders
        // can still be replaced afterwards. Without the property the address is returned
        // unchanged.
        return server == null ? url : server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }

    private String  mClientId;
    private String  mClientSecret;

    public NeroServiceHttpService(String clientId, String clientSecret) {
        mClientId = clientId;
        mClientSecret = clientSecret;
    }

    public NeroServiceHttpService() {
    }

    public LowValueCountries getLowValueCountries() {
        try {
            NetRequestResult
                    requestResult =
                    NetRequestUtil
                            .executeGetRequest(
                                    url(API_LOW_VALUE),
                                    WebServer.getDefaultHeader(),
                                    TRY_COUNT,
                                    true, false);

            // Success needs both an Ok code and a JSON body. A null mServerResponse makes this
            // line throw, and the catch below turns that into null as well.
            if (requestResult.mNetErrorCode == NetRequestError.Ok && requestResult.mServerResponse.mJsonResult != null) {
                LowValueCountries tholdConfig = JsonUtils.fromJson(requestResult.mServerResponse.mJsonResult, LowValueCountries.class);

                // Returns whatever the parser produced, so a body that parses to null also yields
                // null.
                return tholdConfig != null ? tholdConfig : null;
            } else {
                // Sends a failed request into the same catch, so there is one logging path and one
                // null result.
                throw new Exception();
            }
        }catch (Exception e){
            Log.d(TAG, "getLowValueCountries: " + e.getMessage());
            return null;
        }
    }

    /**
     * Posts one message as JSON and reports only whether the transport result was Ok. The server's
     * response body and code are not inspected, and a thrown error yields false.
     */
    public boolean sendEvent(NeroMessage message) {
        String jsonStr = JsonUtils.toJson(message);
        boolean result = false;
        Log.d(TAG, "sendEvent: " + jsonStr);
        try {
            NetRequestResult requestResult =
                    NetRequestUtil.executePostRequest(
                            url(API_NERO_ANALYTICS),
                            WebServer.getDefaultHeader(),
                            jsonStr, ContentType.App_Json,
                            TRY_COUNT,
                             false, false);
            if (requestResult.mNetErrorCode == NetRequestError.Ok) {
                result = true;
            }
        } catch (Exception e) {
            Log.d(TAG, "sendEvent error :" + e.getMessage());
        }
        return result;
    }

    /**
     * Batch variant: the whole array is serialized into one JSON body for the multi-message
     * endpoint, with the same rule of true only on Ok.
     */
    public boolean sendEvent(NeroMessage[] message) {
        boolean result = false;
        String jsonStr = JsonUtils.toJson(message);
        Log.d(TAG, "sendEvents: " + jsonStr);
        try {
            NetRequestResult requestResult =
                    NetRequestUtil.executePostRequest(
                            url(API_NERO_ANALYTICS_MULTI),
                            WebServer.getDefaultHeader(),
                            jsonStr,
                            ContentType.App_Json,
                            TRY_COUNT,
                            false,
                            false);
            if (requestResult.mNetErrorCode == NetRequestError.Ok) {
                result = true;
            } else {
                // Forces non-Ok results into the catch so they get logged; result stays false
                // either way.
                throw new Exception();
            }
        } catch (Exception e) {
            Log.d(TAG, "sendEvent error :" + e.getMessage());
        }
        return result;
    }

    public CheckSerialNumberResponse checkSerialNumber(){
        // md5 is computed from deviceId + "==" + clientDateMS
        long clientDateMS = System.currentTimeMillis();
        // The device UUID is both the deviceId query value and the hash input. The one
        // clientDateMS read above is reused for both, so the hash always matches the values sent.
        String phoneIdentity = MirrorApplication.getInstance().getDeviceUuid();
        String md5String = EncodeUtil.md5(phoneIdentity + "==" + String.valueOf(clientDateMS));
        // Upper-cases with Locale.ROOT so the result does not depend on the device's language
        // settings.
        String md5FormatString = md5String.toUpperCase(Locale.ROOT);
        Map<String, String> header = WebServer.getDefaultHeader();
        // The placeholders are filled after url() has run, so an override server still receives
        // all three values.
        String connectUrl = url(API_CHECK_SERIAL_NUMBER).replace("[deviceId]", phoneIdentity).replace("[clientDateMS]", String.valueOf(clientDateMS)).replace("[md5]", md5FormatString);

        try {
            NetRequestResult networkResult = NetRequestUtil.executeGetRequest(connectUrl, header, TRY_COUNT, false, false);
            // Only a transport Ok plus server code 0 counts as success. Anything else, including a
            // parse error thrown below, ends in null.
            if(networkResult.mNetErrorCode == NetRequestError.Ok && networkResult.mServerResponse!= null && networkResult.mServerResponse.mCode == 0){
                Log.d(TAG, "checkSerialNumber: mJsonResult "+networkResult.mServerResponse.mJsonResult);
                CheckSerialNumberResponse checkSerialNumberInfo = CheckSerialNumberResponse.fromJson(networkResult.mServerResponse.mJsonResult);
                return checkSerialNumberInfo;
            }
        } catch (Exception e) {
            Log.d(TAG, "sendEvent error :" + e.getMessage());

        }
        return null;
    }

    /**
     * Posts the serial number, wrapped in ActivateSerialNumberBody, as JSON and parses the reply.
     */
    public ActivateSerialNumberResponse activateSerialNumber(String serialNumber){
        Map<String, String> header = WebServer.getDefaultHeader();

        try {
            NetRequestResult networkResult = NetRequestUtil.executePostRequest(
                    url(API_ACTIVATE_SERIAL_NUMBER),
                    header,
                    new ActivateSerialNumberBody(serialNumber).toJson(),
                    ContentType.App_Json,
                    TRY_COUNT,
                    false,
                    false);
            // Unlike the check call, the server code is not tested here, so any Ok reply with a
            // response object is parsed and returned.
            if(networkResult.mNetErrorCode == NetRequestError.Ok && networkResult.mServerResponse!= null){
                ActivateSerialNumberResponse activateSerialNumberResponse = ActivateSerialNumberResponse.fromJson(networkResult.mServerResponse.mJsonResult);
                return activateSerialNumberResponse;
            }
        } catch (Exception e) {
            Log.d(TAG, "sendEvent error :" + e.getMessage());
            // The network toast appears only when an exception is thrown; a non-Ok result returns
            // null without one.
            ToastUtil.getInstance().showShortResource(R.string.error_check_phone_network);
        }
        return null;
    }

    /**
     * Posts the caller's already encrypted string unchanged as the JSON body. It returns the
     * parsed encrypted reply, or null unless the transport is Ok and the server code is 0.
     */
    public EncryptedResponse CheckAds(String strEncrypt) {
        long clientDateMS = System.currentTimeMillis();

        Map<String, String> header = WebServer.getDefaultHeader();
        try {
            NetRequestResult networkResult = NetRequestUtil.executePostRequest(url(API_CHECK_ADS), header, strEncrypt, ContentType.App_Json, 2, false, false, 60 * 1000);
            if(networkResult.mNetErrorCode == NetRequestError.Ok && networkResult.mServerResponse!= null && networkResult.mServerResponse.mCode == 0){
                Log.d(TAG, "CheckAds: mJsonResult "+networkResult.mServerResponse.mJsonResult);
                EncryptedResponse responseInfo = EncryptedResponse.fromJson(networkResult.mServerResponse.mJsonResult);
                return responseInfo;
            }
        } catch (Exception e) {
            Log.d(TAG, "sendEvent error :" + e.getMessage());
        }
        return null;
    }
}
