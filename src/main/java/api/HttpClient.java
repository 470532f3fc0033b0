package api;

import app.filetransfer.NetErrorType;
import app.filetransfer.NetRequestResult;
import app.filetransfer.NetRequestUtil;

import com.obtazo.swiftlink.mirror.BuildConfig;
import com.obtazo.swiftlink.mirror.http.ContentType;
import com.obtazo.swiftlink.mirror.service.model.EncryptedResponse;

import java.util.Map;

/**
 * Requests to the account and pay server. Every URL starts with BuildConfig.REMOTE_HTTP_HOST, or
 * with the setting "account.server" (a system property such as http://127.0.0.1:8080) when it is
 * set; the helpdesk and the analytics collector read the same setting.
 */
public class HttpClient {

    public static String getHost() {
        return System.getProperty("account.server", BuildConfig.REMOTE_HTTP_HOST);
    }

    /**
     * Puts the setting's server in place of the scheme and host of a fixed URL, or returns the URL
     * as it is when the setting is absent.
     */
    public static String onHost(String url) {
        String server = System.getProperty("account.server");
        return server == null ? url : server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }

    public static String getLoginUrl() {
        return getHost() + "/api/Account/WeChatLogin";
    }

    public static String getRefreshUrl() {
        return getHost() + "/api/Account/RefreshToken?deviceId={DEVICE_ID}";
    }

    public static String getHistoryOrdersUrl() {
        return getHost() + "/api/AliPay/Orders";
    }

    public static String getLinkedDevicesUrl() {
        return getHost() + "/api/Account/LinkedDevices";
    }

    public static String getVerifyPurchasedUrl() {
        return getHost() + "/api/Account/VerifyPurchased";
    }

    public static String getVerifyTargetUrl() {
        return getHost() + "/api/Account/VerifyTarget";
    }

    public static String getVerifyHonorUrl() {
        return getHost() + "/api/Honor/VerifySubscription";
    }

    public static String getDeleteAccountUrl() {
        return getHost() + "/api/Account/Delete";
    }

    public static String getSkuUrl() {
        return getHost() + "/api/Product/List";
    }

    public static String getPayOrderUrl() {
        return getHost() + "/api/AliPay/CreateOrder";
    }

    /**
     * data is unused: a GET carries no body.
     */
    public static NetRequestResult get(String url, String data, Map headers) {
        return NetRequestUtil.requestGet(url, headers, 1, false, false);
    }

    public static NetRequestResult post(String url, String data, Map headers) {
        return NetRequestUtil.postString(url, headers, data == null ? "" : data, ContentType.App_Json, 1, false, false);
    }

    /**
     * Posts the already encrypted body. Returns the reply's result only when the server answers
     * code 0, otherwise null.
     */
    public static EncryptedResponse postEncrypted(String url, String body, Map headers) {
        NetRequestResult requestResult = post(url, body, headers);
        if (requestResult.netError == NetErrorType.Ok && requestResult.serverResponse != null && requestResult.serverResponse.code == 0) {
            return EncryptedResponse.fromJson(requestResult.serverResponse.result);
        }
        return null;
    }
}
