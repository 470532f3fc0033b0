package com.obtazo.swiftlink.mirror.Account;

import app.filetransfer.ApiClient;
import app.filetransfer.HttpUtil;
import app.filetransfer.NetErrorType;
import app.filetransfer.NetRequestResult;
import app.filetransfer.ResponseResult;

import app.util.JsonUtil;
import app.util.NetworkMonitor;
import app.util.ToastHelper;

import org.greenrobot.eventbus.EventBus;

import events.AuthStatus;
import events.DeviceType;
import events.LinkedDeviceEvent;
import events.LoginEvent;
import events.PurchaseInfoEvent;
import events.ResultEvent;
import events.VerifyEvent;

import crypto.CryptoUtil;
import crypto.RsaEncryptor;

import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.obtazo.swiftlink.mirror.Account.accountBody.LoginBody;
import com.obtazo.swiftlink.mirror.Account.accountBody.VerifyBodyEncrypt;
import com.obtazo.swiftlink.mirror.Account.accountBody.VerifyHonorBodyEncrypt;
import com.obtazo.swiftlink.mirror.Account.model.AccountInfo;
import com.obtazo.swiftlink.mirror.Account.model.HistoryOrder;
import com.obtazo.swiftlink.mirror.Account.model.LinkedDeviceInfo;
import com.obtazo.swiftlink.mirror.Account.model.NeroProductDetail;
import com.obtazo.swiftlink.mirror.Account.model.PurchasedInfo;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.pay.PaymentActionListener;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;
import com.obtazo.swiftlink.mirror.pay.PaymentResult;
import com.obtazo.swiftlink.mirror.pay.SubscriptionType;
import com.obtazo.swiftlink.mirror.service.model.EncryptedBody;
import com.obtazo.swiftlink.mirror.service.model.EncryptedResponse;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import api.HttpClient;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide holder of the signed-in account, its purchase state, product list, order history
 * and linked devices. Network work runs on a cached thread pool, so these fields are replaced from
 * worker threads while callers read them elsewhere.
 */
public class AccountManager {
    private static AccountManager mInstance;
    private org.apache.log4j.Logger mLogger = org.apache.log4j.Logger.getLogger(AccountManager.class);
    /**
     * Volatile because login and token refresh replace it on a worker thread, and every request
     * then reads the current token from it.
     */
    private volatile AccountInfo mAccountInfo;
    private List<NeroProductDetail> mNeroProductDetails;
    private PurchasedInfo mPurchasedInfo;
    /**
     * True while login or a token refresh is running. checkLogin uses it to hold back the UnLogin
     * event during that time.
     */
    private boolean isLoginRequesting = false;
    /**
     * Stays true from the moment verifyPurchasedInfo accepts a call until its worker finishes. Any
     * call made in between is dropped.
     */
    private AtomicBoolean mPurchasedInfoRequesting = new AtomicBoolean(false);
    private final NetworkMonitor.ConnectivityListener mOnConnectivityChangedListener = new NetworkMonitor.ConnectivityListener() {
        @Override
        public void onConnectivityChanged(boolean available, int networkType, String name, String ip) {
            // Any connectivity change starts a purchase check, but only for users without VIP or
            // ad-free status. verifyPurchasedInfo still drops the call if one is running or no
            // access token exists.
            if (!MirrorApplication.getInstance().isVipOrAdFree()) {
                verifyPurchasedInfo(null);
            }
        }
    };
    private ArrayList<HistoryOrder> historyOrders;
    private ArrayList<LinkedDeviceInfo> linkedDeviceInfos;
    private CopyOnWriteArrayList<String> orderInfoBackup = new CopyOnWriteArrayList<>();
    /**
     * Set once any verify response arrives, whatever its outcome. No shown code resets it.
     */
    private boolean dataAcquired;
    /**
     * A cached pool gives each request its own thread, so requests such as history, verify and
     * refresh can run at the same time.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();

    public static synchronized AccountManager getInstance() {
        if (mInstance == null) {
            mInstance = new AccountManager();
        }
        return mInstance;
    }

    private AccountManager() {

    }

    /**
     * Returns the first product whose type matches the subscription's type string, or null. The
     * product list must already be loaded by getSkuDetail, because the loop reads it directly.
     */
    private NeroProductDetail getNewInfoType(SubscriptionType subscriptionType) {
        String value = NeroProductDetail.getTypeBySubsType(subscriptionType);
        if (value != "0") {
            for (NeroProductDetail neroProductDetail : mNeroProductDetails) {
                if (neroProductDetail.getType().equals(value)) {
                    return neroProductDetail;
                }
            }
        }
        return null;
    }

    private void initAccountInfoFromSP() {
        String info = MirrorApplication.getInstance().getAccountInfo();
        // An empty stored string means nothing is saved, and the field is left as it was.
        if (!info.equals("")) {
            mAccountInfo = AccountInfo.fromJson(info);
        }
    }

    private void initPurchasedInfoFromSP() {
        String info = MirrorApplication.getInstance().getAccountPurchaseInfo();
        if (!info.equals("")) {
            mPurchasedInfo = PurchasedInfo.fromJson(info);
        }
    }

    /**
     * When no account is held, this always calls logout. A false result therefore also wipes
     * stored account and purchase data and the VIP flag, not only the UI event.
     */
    public boolean checkLogin(boolean pullUI) {
        if (null == mAccountInfo) {
            if (pullUI && !isLoginRequesting) {
                EventBus.getDefault().post(new LoginEvent(AuthStatus.UnLogin));
            }
            logout();
            mLogger.info("checkLogin false");
            return false;
        }
        mLogger.info("checkLogin true");
        return true;
    }

    public void clearPurchasedInfo() {
        mLogger.info("clearPurchasedInfo ");
        mPurchasedInfo = null;
        MirrorApplication.getInstance().setAccountPurchaseInfo("");
        PaymentManager.getInstance().setAccVip(false);
    }

    /**
     * Unlike logout, this keeps the account and its tokens. The user stays signed in but loses
     * purchase rights, orders and linked devices.
     */
    public void clearRight() {
        mLogger.info("clearRight");
        historyOrders = null;
        linkedDeviceInfos = null;
        clearPurchasedInfo();
        if (!MirrorApplication.getInstance().isChinaBuild()) {
            MirrorApplication.getInstance().setOldUser(false);
        }
    }

    /**
     * Authenticates with the refresh token, not the access token. mAccountInfo must be non-null on
     * the caller's thread. On an authorization error the account is cleared first, so
     * checkLogin(true) then finds no account and raises UnLogin.
     */
    public void deleteAccount() {
        mLogger.info("deleteAccount");
        final Map<String, String> headerMap = ApiClient.clientHeaders();
        headerMap.put("Authorization", "Bearer " + mAccountInfo.getRefreshToken());
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    NetRequestResult requestResult = HttpClient.post(HttpClient.getDeleteAccountUrl(), null, headerMap);
                    if (requestResult == null) {
                        ToastHelper.getInstance().showLongResId(R.string.error_unknown);
                    } else if ((requestResult.netError == NetErrorType.Ok) && requestResult.serverResponse.code == 0) {
                        logout();
                        PaymentManager.getInstance().clearAccountInfo();
                        mLogger.info("deleteAccount success");
                    } else if (requestResult.netError == NetErrorType.AuthorizationError) {
                        logout();
                        checkLogin(true);
                        mLogger.info("deleteAccount : " + requestResult.netError);
                    } else {
                        mLogger.info("deleteAccount : " + requestResult.netError);
                    }
                } catch (Exception ex) {
                    mLogger.info("deleteAccount: " + ex.getMessage());
                }
            }
        });
    }

    /**
     * After logout the stored copy is empty, so this stays null until the next login.
     */
    public AccountInfo getAccountInfo() {
        if (mAccountInfo == null) {
            initAccountInfoFromSP();
        }
        return mAccountInfo;
    }

    /**
     * Encrypts with the embedded public key and wraps the cipher text in EncryptedBody JSON. The
     * server's reply is not decrypted with this key.
     */
    public String getEncryptString(String tmp) {
        RsaEncryptor rsaEncryptor = new RsaEncryptor("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDusVxciPx600EZaBWGw3dBLT6Xvucq0OvXd6BkpQ+VWLpIB6QyaPmzJWLleLa4y3ddnLMaEr3MX34Slcd2KYrNcH3Ix1bI/0/zi9GY3BMbwnkxZUs7P4Ev8ci1rbOfB5+bUfcfLqcAjh6fW3w0Gz9C3TtlvWvROFXAZCyK8NLlqwIDAQAB");
        String res = rsaEncryptor.encrypt(tmp);
        EncryptedBody encryptedBody = new EncryptedBody(res);
        return encryptedBody.toJson();
    }

    public ArrayList<HistoryOrder> getHistoryOrders() {
        return historyOrders;
    }

    public void getHistoryPayOrderAsync(OnHistoryOrderGetListener listener) {
        mLogger.info("getHistoryPayOrderAsync");

        // With no token this returns without calling the listener or raising any result event.
        if (null == mAccountInfo || null == mAccountInfo.getAccessToken()) {
            mLogger.info("try to  getHistoryPayOrderAsync -> mAccountInfo==null");
            return;
        }
        // The header keeps the token current at submit time. The retry after a refresh builds a
        // new header from the refreshed account.
        final Map<String, String> headerMap = ApiClient.clientHeaders();
        headerMap.put("Authorization", "Bearer " + mAccountInfo.getAccessToken());
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    NetRequestResult requestResult = HttpClient.get(HttpClient.getHistoryOrdersUrl(), null, headerMap);
                    if (requestResult.netError == NetErrorType.Ok && requestResult.serverResponse.code == 0) {
                        String data = requestResult.serverResponse.result;
                        Map<String, String> jsonMap = JsonUtil.jsonToMap(data);
                        // A reply without this key throws here and ends in the catch as a Failed
                        // result.
                        String result = jsonMap.get("ListAliPayOrder").toString();
                        historyOrders = (ArrayList<HistoryOrder>) HistoryOrder.fromJson(result);
                        if (historyOrders != null && !historyOrders.isEmpty()) {
                            MirrorApplication.getInstance().setOldUser(true);
                        }
                        // Sorted in place by HistoryOrder's natural order before the listener sees
                        // it. The listener is called on the worker thread.
                        Collections.sort(historyOrders);
                        if (listener != null) {
                            listener.onHistoryGet(historyOrders);
                        }
                        EventBus.getDefault().post(new ResultEvent(AuthStatus.Success));
                        mLogger.debug("getHistoryPayOrder : " + result);
                    } else if (requestResult.netError == NetErrorType.AuthorizationError) {
                        mLogger.info("getHistoryPayOrder : " + requestResult.netError);
                        // The retry runs only if the refresh succeeds. If it fails,
                        // refreshAccessToken logs out and raises Authorization_Failed instead.
                        refreshAccessToken(new OnTokenRefreshListener() {
                            @Override
                            public void onTokenRefresh() {
                                getHistoryPayOrderAsync(listener);
                            }
                        });
                    } else {
                        mLogger.info("getHistoryPayOrder : " + requestResult.netError);
                        EventBus.getDefault().post(new ResultEvent(AuthStatus.Failed));
                    }
                } catch (Exception e) {
                    mLogger.info("getHistoryPayOrder Data parsing failed " + e.getMessage());
                    EventBus.getDefault().post(new ResultEvent(AuthStatus.Failed));
                }
            }
        });
    }

    public ArrayList<LinkedDeviceInfo> getLinkedDeviceInfos() {
        return linkedDeviceInfos;
    }

    public List<NeroProductDetail> getNeroProductDetails() {
        return mNeroProductDetails;
    }

    public PurchasedInfo getPurchasedInfo() {
        return mPurchasedInfo;
    }

    /**
     * Runs synchronously on the calling thread. Any error, including a non-200 reply, leaves the
     * previous product list in place.
     */
    public void getSkuDetail() {
        try {
            Map<String, String> headerMap = ApiClient.clientHeaders();
            String url = HttpClient.getSkuUrl();
            HttpURLConnection connection = HttpUtil.openConnection2(url, headerMap, null, 0, 0, "GET", 3000);
            if (connection.getResponseCode() == 200) {
                String response = HttpUtil.readResponseBody(connection);
                mNeroProductDetails = NeroProductDetail.listFromJson(response);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mLogger.info("getSkuDetail fail. Message: " + e.getMessage());
        }
    }

    /**
     * Test users are logged out, which wipes any stored account. Other users get their stored
     * state back, a fresh check when a token exists, and the connectivity listener.
     */
    public void init() {
        if (MirrorApplication.getInstance().isNotExcludedDevice()) {
            initAccountInfoFromSP();
            initPurchasedInfoFromSP();
            if (mAccountInfo != null && mAccountInfo.getAccessToken() != null) {
                verifyPurchasedInfo(null);
                getHistoryPayOrderAsync(null);
            }
            NetworkMonitor.getInstance().addConnectivityListener(mOnConnectivityChangedListener, false);
        } else {
            logout();
        }
    }

    /**
     * Reports true unless WeChat is installed and both tokens are present. In that case it waits
     * for the first verify response.
     */
    public boolean isDataAcquired() {
        boolean ret = true;
        if (MirrorApplication.getInstance().isWeChatInstalled() && (mAccountInfo != null && mAccountInfo.getAccessToken() != null && this.mAccountInfo.getRefreshToken() != null)) {
            ret = this.dataAcquired;
        }
        return ret;
    }

    public boolean isPurchasedInfoRequesting() {
        return mPurchasedInfoRequesting.get();
    }

    public void login(final LoginBody loginBody) {
        // Set before the task is submitted, so checkLogin stays quiet for the whole request. Every
        // path below clears it again.
        isLoginRequesting = true;
        mLogger.info("try to login use token");

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    NetRequestResult requestResult = HttpClient.post(HttpClient.getLoginUrl(), JsonUtil.toJson(loginBody), null);
                    if (requestResult.netError == NetErrorType.Ok && requestResult.serverResponse.code == 0) {
                        // The account is set before verify and history start, because both return
                        // early without an access token.
                        mAccountInfo = AccountInfo.fromJson(requestResult.serverResponse.result);
                        MirrorApplication.getInstance().setAccountInfo(requestResult.serverResponse.result);
                        verifyPurchasedInfo(null);
                        getHistoryPayOrderAsync(null);
                        EventBus.getDefault().post(new LoginEvent(AuthStatus.Success));
                        ToastHelper.getInstance().showLongResId(R.string.login_ok);
                        isLoginRequesting = false;
                    } else {
                        EventBus.getDefault().post(new LoginEvent(AuthStatus.Failed, requestResult.serverResponse.rawResponse));
                        isLoginRequesting = false;
                        mLogger.info("login : " + requestResult.netError);
                    }
                } catch (Exception e) {
                    mLogger.info("login Data parsing failed : " + e.getMessage());
                    EventBus.getDefault().post(new LoginEvent(AuthStatus.Failed));
                    isLoginRequesting = false;
                }
            }

        });
    }

    public void logout() {
        mLogger.info("logout");
        mAccountInfo = null;
        historyOrders = null;
        linkedDeviceInfos = null;
        MirrorApplication.getInstance().setAccountInfo("");
        clearPurchasedInfo();

        if (!MirrorApplication.getInstance().isChinaBuild()) {
            MirrorApplication.getInstance().setOldUser(false);
        }
    }

    /**
     * Writes a local purchase record at once for the listed types, before the server confirms it.
     * The product type string must parse as an integer. The history refresh runs for every type.
     */
    public void onPurchasedProduct(SubscriptionType subscriptionType) {
        mLogger.info("onPurchasedProduct ");

        if (subscriptionType == SubscriptionType.Daily7Day || subscriptionType == SubscriptionType.Daily30Day || subscriptionType == SubscriptionType.Daily365Day
                || subscriptionType == SubscriptionType.DailyLifetime || subscriptionType == SubscriptionType.TestVipOneMin) {
            NeroProductDetail mNero = getNewInfoType(subscriptionType);
            mPurchasedInfo = new PurchasedInfo(mNero.getName(), 1, Integer.valueOf(mNero.getType()), "", 5, 1);
            setPurchaseVip(true);
        }
        getHistoryPayOrderAsync(null);
    }

    public void pullLinkedDevice() {
        mLogger.info("pullLinkedDevice");

        if (null == mAccountInfo || null == mAccountInfo.getAccessToken()) {
            mLogger.info("try to  pullLinkedDevice -> mAccountInfo==null");
            return;
        }
        final Map<String, String> headerMap = ApiClient.clientHeaders();
        headerMap.put("Authorization", "Bearer " + mAccountInfo.getAccessToken());
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    NetRequestResult requestResult = HttpClient.get(HttpClient.getLinkedDevicesUrl(), null, headerMap);
                    if (requestResult.netError == NetErrorType.Ok && requestResult.serverResponse.code == 0) {
                        String data = requestResult.serverResponse.result;
                        Map<String, String> jsonMap = JsonUtil.jsonToMap(data);
                        // Same flow as the order history, but the list is read from the
                        // "ListWeChatAccount" key.
                        String result = jsonMap.get("ListWeChatAccount").toString();
                        linkedDeviceInfos = (ArrayList<LinkedDeviceInfo>) LinkedDeviceInfo.fromJson(result);
                        EventBus.getDefault().post(new LinkedDeviceEvent(AuthStatus.Success));
                        mLogger.info("pullLinkedDevice : " + requestResult.serverResponse.result);
                    } else if (requestResult.netError == NetErrorType.AuthorizationError) {
                        mLogger.info("pullLinkedDevice : " + requestResult.netError);
                        refreshAccessToken(new OnTokenRefreshListener() {
                            @Override
                            public void onTokenRefresh() {
                                pullLinkedDevice();
                            }
                        });
                    } else {
                        EventBus.getDefault().post(new LinkedDeviceEvent(AuthStatus.Failed));
                        mLogger.info("pullLinkedDevice : " + requestResult.netError);
                    }
                } catch (Exception e) {
                    mLogger.info("pullLinkedDevice Data parsing failed " + e.getMessage());
                    EventBus.getDefault().post(new LinkedDeviceEvent(AuthStatus.Failed));
                }
            }
        });
    }

    /**
     * Without an account this returns and never calls the listener. The device id is put into the
     * {DEVICE_ID} placeholder of the URL.
     */
    public void refreshAccessToken(OnTokenRefreshListener listener) {
        if (mAccountInfo == null) {
            return;
        }

        isLoginRequesting = true;
        mLogger.info("refreshToken");
        Map<String, String> headerMap = ApiClient.clientHeaders();
        headerMap.put("Authorization", "Bearer " + mAccountInfo.getRefreshToken());
        executorService.execute(() -> {
            try {
                NetRequestResult requestResult = HttpClient.get(HttpClient.getRefreshUrl().replace("{DEVICE_ID}", MirrorApplication.getInstance().getUuid()), null, headerMap);
                if (requestResult.netError == NetErrorType.Ok && requestResult.serverResponse.code == 0) {
                    // The new tokens are stored before the listener runs, so retried requests read
                    // the new access token.
                    mAccountInfo = AccountInfo.fromJson(requestResult.serverResponse.result);
                    MirrorApplication.getInstance().setAccountInfo(requestResult.serverResponse.result);
                    if (listener != null) {
                        listener.onTokenRefresh();
                    }
                } else {
                    mLogger.info("refreshAccessToken : " + requestResult.netError);
                    // Any non-Ok reply ends the session. An exception raises Failed but keeps the
                    // account.
                    logout();
                    EventBus.getDefault().post(new LoginEvent(AuthStatus.Authorization_Failed));
                }
                isLoginRequesting = false;
            } catch (Exception e) {
                mLogger.info("refreshAccessToken parsing failed : " + e.getMessage());
                EventBus.getDefault().post(new LoginEvent(AuthStatus.Failed));
                isLoginRequesting = false;
            }
        });
    }

    /**
     * Always marks the account state as fetched. Revoking needs no login. Granting goes through
     * checkLogin(false), and with no account that logs out, which leaves VIP false.
     */
    public void setPurchaseVip(boolean purchased) {
        PaymentManager.getInstance().setAccFetched(true);
        if (!purchased) {
            PaymentManager.getInstance().setAccVip(purchased);
        } else {
            if (this.checkLogin(false)) {
                PaymentManager.getInstance().setAccVip(purchased);
            } else {
                return;
            }
        }
    }

    /**
     * Runs synchronously. Null covers every failure, encryption or network, with no way to tell
     * them apart.
     */
    public EncryptedResponse verifyHonorSubsStates(VerifyHonorBodyEncrypt verifyBody) {
        try {
            String res = getEncryptString(JsonUtil.toJson(verifyBody));
            EncryptedResponse response = HttpClient.postEncrypted(HttpClient.getVerifyHonorUrl(), res, null);
            return response;
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized void verifyPurchasedInfo(PaymentActionListener paymentActionListener) {
        // The check and set happen under the method lock, so only one verify is accepted at a
        // time. Dropped calls never reach their listener.
        if (mPurchasedInfoRequesting.get()) {
            return;
        }
        mPurchasedInfoRequesting.set(true);
        mLogger.info("try to  verifyPurchasedInfo ");
        // This early return also skips the listener.
        if (null == mAccountInfo || null == mAccountInfo.getAccessToken()) {
            mLogger.info("try to  verifyPurchasedInfo -> mAccountInfo==null");
            mPurchasedInfoRequesting.set(false);
            return;
        }
        final String data = "{\"deviceID\":\"" + MirrorApplication.getInstance().getUuid() + "\"}";

        final Map<String, String> headerMap = ApiClient.clientHeaders();
        headerMap.put("Authorization", "Bearer " + mAccountInfo.getAccessToken());
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    NetRequestResult requestResult = HttpClient.post(HttpClient.getVerifyPurchasedUrl(), data, headerMap);
                    // Set before the result is checked, so even failed replies count as acquired.
                    dataAcquired = true;
                    if (requestResult.netError == NetErrorType.Ok && requestResult.serverResponse.code == 0) {
                        final String jsonString = requestResult.serverResponse.result;
                        mPurchasedInfo = PurchasedInfo.fromJson(jsonString);
                        // The raw JSON is stored even when it fails to parse.
                        MirrorApplication.getInstance().setAccountPurchaseInfo(jsonString);
                        if (null == mPurchasedInfo) {
                            EventBus.getDefault().post(new PurchaseInfoEvent(AuthStatus.Failed, requestResult.serverResponse.message));
                            setPurchaseVip(false);
                        } else {
                            // status 3: too many devices, status 1: valid purchase
                            if (mPurchasedInfo.getStatus() == 3) {
                                setPurchaseVip(false);
                                EventBus.getDefault().post(new PurchaseInfoEvent(AuthStatus.Too_Much_Device, requestResult.serverResponse.message));
                            } else {
                                // Any status other than 3 raises Success, but only status 1 grants
                                // VIP.
                                EventBus.getDefault().post(new PurchaseInfoEvent(AuthStatus.Success, requestResult.serverResponse.message));
                                if (mPurchasedInfo.getStatus() == 1) {
                                    setPurchaseVip(true);
                                } else {
                                    setPurchaseVip(false);
                                }
                            }
                        }
                        mLogger.info("verifyPurchasedInfo : " + requestResult.serverResponse.message);
                    } else if (requestResult.netError == NetErrorType.AuthorizationError) {
                        mLogger.info("verifyPurchasedInfo , expired " + requestResult.netError);
                        refreshAccessToken(new OnTokenRefreshListener() {
                            @Override
                            public void onTokenRefresh() {
                                // The retry runs on the refresh thread and passes through the same
                                // in-flight flag check.
                                verifyPurchasedInfo(paymentActionListener);
                            }
                        });
                    } else if ((requestResult.netError == NetErrorType.Ok) && (requestResult.serverResponse.code == 1)) {
                        EventBus.getDefault().post(new PurchaseInfoEvent(AuthStatus.Success, requestResult.serverResponse.message));
                        setPurchaseVip(false);
                        clearPurchasedInfo();
                        mLogger.info("verifyPurchasedInfo : " + requestResult.netError);
                    } else if ((requestResult.netError == NetErrorType.ClientNetworkFailed) || (requestResult.netError == NetErrorType.ServerNetworkFailed) || (requestResult.netError == NetErrorType.NetworkTimeOut)) {
                        // Network failures keep the login but drop all rights. Any other error
                        // below logs out fully.
                        clearRight();
                        clearPurchasedInfo();
                        EventBus.getDefault().post(new PurchaseInfoEvent(AuthStatus.Failed, requestResult.serverResponse.message));
                        mLogger.info("verifyPurchasedInfo : " + requestResult.netError);
                    } else {
                        logout();
                        clearPurchasedInfo();
                        EventBus.getDefault().post(new PurchaseInfoEvent(AuthStatus.Failed, requestResult.serverResponse.message));
                        mLogger.info("verifyPurchasedInfo : " + requestResult.netError);
                    }
                } catch (Exception e) {
                    mLogger.info("verifyPurchasedInfo Data parsing failed " + e.getMessage());
                    EventBus.getDefault().post(new PurchaseInfoEvent(AuthStatus.Failed, MirrorApplication.getInstance().getString(R.string.activated_fail)));
                } finally {
                    if (paymentActionListener != null) {
                        // Always reports Unknown, whatever the outcome. Callers must read
                        // getPurchasedInfo for the real state.
                        paymentActionListener.onPaymentActionResult(PaymentResult.Unknown, null);
                    }
                    mPurchasedInfoRequesting.set(false);
                }
            }
        });
    }

    /**
     * The body goes out encrypted with the public key. The reply's checkResult is decrypted with
     * the body's MD5 field as the key. Every event carries verifyFunction so listeners can tell
     * which check answered.
     */
    public void verifyTargetDevice(VerifyBodyEncrypt body, DeviceType verifyFunction) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String res = getEncryptString(JsonUtil.toJson(body));
                    EncryptedResponse encryptedResponse = HttpClient.postEncrypted(HttpClient.getVerifyTargetUrl(), res, null);
                    if (encryptedResponse == null) {
                        EventBus.getDefault().post(new VerifyEvent(AuthStatus.Failed, MirrorApplication.getInstance().getString(R.string.activated_fail), verifyFunction));
                        mLogger.info("verifyTargetDevice Data parsing failed : response == null ");
                    } else {
                        String checkResult = encryptedResponse.getCheckResult();
                        String mD5 = body.getmD5();
                        String decryResult = CryptoUtil.decrypt(checkResult, mD5);
                        ResponseResult result = null;
                        if (!TextUtils.isEmpty(decryResult)) {
                            result = new ResponseResult(decryResult);
                        }
                        if (result == null) {
                            // No VerifyEvent is raised on this path, only a log line.
                            mLogger.info("verifyTargetDevice Data parsing failed : result is empty ");
                        } else if (result.code != 0) {
                            mLogger.info("verifyTargetDevice Status = Failed ");
                            EventBus.getDefault().post(new VerifyEvent(AuthStatus.Failed, result.message, verifyFunction));
                        } else {
                            PurchasedInfo purchasedInfo = PurchasedInfo.fromJson(result.result);
                            if (purchasedInfo.getStatus() == 1) {
                                mLogger.info("verifyTargetDevice : status = valid");
                                EventBus.getDefault().post(new VerifyEvent(AuthStatus.Success, result.message, verifyFunction));
                            } else if (purchasedInfo.getStatus() == 3) {
                                mLogger.info("verifyTargetDevice : status = too much dev");
                                EventBus.getDefault().post(new VerifyEvent(AuthStatus.Too_Much_Device, result.message, verifyFunction));
                            } else {
                                mLogger.info("verifyTargetDevice : status = failed");
                                EventBus.getDefault().post(new VerifyEvent(AuthStatus.Failed, result.message, verifyFunction));
                            }
                        }
                    }
                } catch (Exception e) {
                    mLogger.info("verifyTargetDevice Data parsing failed :" + e.getMessage());
                    EventBus.getDefault().post(new VerifyEvent(AuthStatus.Failed, MirrorApplication.getInstance().getString(R.string.activated_fail), verifyFunction));
                }
            }
        });
    }

    public void weChatLogin(FragmentManager fragmentManager) {
        mLogger.info("try to login link wechat");

        // Test users get the virtual-id dialog and no login attempt.
        if (!MirrorApplication.getInstance().isNotExcludedDevice()) {
            DialogManager.createVirtualIdDialog(MirrorApplication.getInstance().getString(R.string.snack_bar_tip_virtual_id), MirrorApplication.getInstance().getString(R.string.main_tab_mirror),
                    MirrorApplication.getInstance().getString(R.string.get_virtual_id_txt), fragmentManager);
        } else {
            // Cleared before the install checks, so it is cleared even when no request is sent.
            PaymentManager.getInstance().setFetched(false);

            if (!MirrorApplication.getInstance().isWeChatInstalled()) {
                DialogManager.createMessageDialog(MirrorApplication.getInstance().getString(R.string.dialog_message), MirrorApplication.getInstance().getString(R.string.deny_button_title), fragmentManager);
            } else {
                // createWXAPI and registerApp must use the same app id.
                IWXAPI wxapi = WXAPIFactory.createWXAPI(MirrorApplication.getInstance().getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
                wxapi.registerApp("YOUR_WECHAT_APP_ID");
                // When the SDK reports WeChat missing, this returns silently with no dialog,
                // unlike the check above.
                if (wxapi.isWXAppInstalled()) {
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "state";
                    // The authorization result comes back through the SDK's callback, not from
                    // sendReq. The state value is echoed in that reply.
                    wxapi.sendReq(req);
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Called on a worker thread with the list already sorted. Not called on failure.
     */
    public interface OnHistoryOrderGetListener {
        void onHistoryGet(ArrayList<HistoryOrder> orders);
    }

    /**
     * Called on an executor thread after the new tokens are stored. Never called when the refresh
     * fails.
     */
    public interface OnTokenRefreshListener {
        void onTokenRefresh();
    }
}
