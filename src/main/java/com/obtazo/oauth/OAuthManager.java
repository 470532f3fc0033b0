/*
 * Performs the network side of the account flows through OAuthHttpService: the code-for-token
 * exchange, user info, limitations, subscription upload, logout and account deletion. Limitations
 * and subscription payloads are AES/CBC encrypted with a key derived from the client secret, the
 * client id and a random per-request nonce, and the nonce is sent with the request.
 * processAccessToken runs the exchange on an IO thread and reports on the main thread to both the
 * per-call listener and the shared one set through setOAuthListener. The single instance needs
 * init before any request, since init creates the HTTP service.
 */
package com.obtazo.oauth;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.obtazo.oauth.services.impl.OAuthHttpService;
import com.obtazo.oauth.services.model.AppStoreSubscriptionInfo;
import com.obtazo.oauth.services.model.LimitationsInfo;
import com.obtazo.oauth.services.model.ResponseInfo;
import com.obtazo.oauth.services.model.SubscriptionInfo;
import com.obtazo.oauth.services.model.SubscriptionResult;
import com.obtazo.oauth.services.model.TokenInfo;
import com.obtazo.oauth.services.model.UserInfo;
import com.obtazo.swiftlink.mirror.util.AppUtil;
import com.obtazo.swiftlink.mirror.util.CommonUtil;
import com.obtazo.swiftlink.mirror.util.JsonUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OAuthManager {
    private static Logger log4j = Logger.getLogger(OAuthManager.class);
    private static final OAuthManager sInstance = new OAuthManager();

    /**
     * Null until init, so any request before it fails with a NullPointerException.
     */
    private OAuthHttpService mOAuthHttpService = null;
    private String mClientId;
    private String mClientSecret;

    /**
     * Shared listener, notified alongside the per-call listener of processAccessToken; NeroOAuth
     * replaces it on each sign-in or web sign-out.
     */
    private OAuthListener mListener = null;


    public static OAuthManager getInstance() {
        return sInstance;
    }

    private OAuthManager() {
    }

    public void init(String clientId, String clientSecret) {
        mClientId = clientId;
        mClientSecret = clientSecret;
        mOAuthHttpService = new OAuthHttpService(clientId, clientSecret);
    }

    /**
     * Exchanges the authorization code in the redirect URL for a token, user info and limitations.
     *
     * @param intentUrl    the redirect URL carrying the code
     * @param codeVerifier the PKCE code verifier
     * @param listener     OAuth Login Callback
     */
    public void processAccessToken(final String intentUrl, final String codeVerifier, final OAuthListener listener) {
        // Both listeners get onStart on the caller's thread before any network work begins.
        if (mListener != null) mListener.onStart();
        listener.onStart();
        Observable.create(new ObservableOnSubscribe<HashMap<String, String>>() {
            @Override
            public void subscribe(ObservableEmitter<HashMap<String, String>> e) throws Exception {
                HashMap<String, String> urlParams = getUrlParameters(intentUrl);
                // getUrlParameters never returns null, so in practice only a missing code
                // parameter leads here, reported with action 0.
                if (urlParams == null || !urlParams.containsKey("code")) {
                    e.onError(new OAuthException(0, "no code error"));
                    return;
                }
                TokenInfo tokenInfo = null;
                UserInfo userInfo = null;
                LimitationsInfo limitationsInfo = null;
                try {
                    String code = urlParams.get("code");
                    // If the exchange returns null, user info and limitations are skipped and an
                    // empty map is still delivered as a success.
                    tokenInfo = mOAuthHttpService.getAccessToken(code, codeVerifier);
                    if (tokenInfo != null) {
                        userInfo = mOAuthHttpService.getUserInfo(tokenInfo.getAccessToken());
                        // Uses the freshly issued token rather than the one stored in
                        // AccountApplication, since this code does not store it.
                        limitationsInfo = getLimitations(tokenInfo.getAccessToken());
                    }
                } catch (OAuthException oAuthException) {
                    // Only OAuthException is caught here; any other exception thrown from
                    // subscribe is also routed to onError by Observable.create.
                    e.onError(oAuthException);
                    return;
                }
                e.onNext(storeToMap(tokenInfo, userInfo, limitationsInfo));
                e.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<HashMap<String, String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(HashMap<String, String> value) {
                        // Success is reported as action 2 to both listeners.
                        if (mListener != null) mListener.onComplete(2, value);
                        listener.onComplete(2, value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures that are not OAuthException are reported with action 0.
                        int action = (e instanceof OAuthException) ? ((OAuthException) e).getAction() : 0;
                        if (mListener != null) mListener.onError(action, e);
                        listener.onError(action, e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Builds the flat result map; "remove_ads" is added only as "true", so its absence means false
     * or unknown.
     */
    private static HashMap<String, String> storeToMap(TokenInfo tokenInfo, UserInfo userInfo, LimitationsInfo limitationsInfo) {
        HashMap<String, String> map = new HashMap<>();
        if (tokenInfo != null) {
            // The expiry is converted to its decimal string, e.g. 3600 becomes "3600".
            map.put("expires_in", "" + tokenInfo.getExpiresTime());
            map.put("access_token", tokenInfo.getAccessToken());
        }
        if (userInfo != null) {
            map.put("user_id", userInfo.getUserId());
            map.put("user_name", userInfo.getUserName());
            map.put("language", userInfo.getLanguage());
            map.put("account", userInfo.getAccount());
            map.put("email", userInfo.getEmail());
            map.put("nickname", userInfo.getNickname());
        }
        if (limitationsInfo != null && limitationsInfo.getFuncValues() != null && limitationsInfo.getFuncValues().getRemoveAdsInfo() != null) {
            if (limitationsInfo.getFuncValues().getRemoveAdsInfo().isValue()) {
                map.put("remove_ads", "true");
            }
        }
        return map;
    }

    private HashMap<String, String> getUrlParameters(String url) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (!TextUtils.isEmpty(url)) {
            String[] urlParts = url.split("\\?");

            if (urlParts != null && urlParts.length == 2) {
                String query = urlParts[1];
                String[] paramStrs = query.split("\\&");
                if (paramStrs != null) {
                    for (String param : paramStrs) {
                        String[] p = param.split("=");
                        if (p != null && p.length == 2) {
                            params.put(p[0], p[1]);
                        }
                    }
                }
            }
        }
        return params;
    }

    public OAuthListener getOAuthListener() {
        return mListener;
    }

    public void setOAuthListener(OAuthListener listener) {
        mListener = listener;
    }

    public void logout(String accessToken, Callback<Void> callback) {
        mOAuthHttpService.logout(accessToken, callback);
    }

    public void deleteAccount(String accessToken, String userId, Callback<ResponseInfo> responseCallback) {
        mOAuthHttpService.deleteAccount(accessToken, userId, responseCallback);
    }

    /**
     * Uploads the subscription JSON built by AppStoreSubscriptionInfo.getInstanceWithJson; returns
     * quietly without a stored token.
     */
    public void sendAppStoreSubscription() throws OAuthException {
        String accessToken = AccountApplication.getInstance().getAccessToken();
        if (TextUtils.isEmpty(accessToken)) return;
        String appStoreSubscriptionInfoJson = AppStoreSubscriptionInfo.getInstanceWithJson();

        // Nonce is the first 16 hex characters of a random UUID with its hyphens removed.
        String nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 16);

        // The key is the digest string's characters as bytes, and the IV is the first 16
        // characters of a second digest taken over that key, giving 16 bytes when the characters
        // are ASCII.
        String secretkey = CommonUtil.string2MD5(mClientSecret + mClientId + nonce);
        String iv = CommonUtil.string2MD5(secretkey).substring(0, 16);
        String encryptedInfo = encrypt(appStoreSubscriptionInfoJson, secretkey.getBytes(), iv);

        SubscriptionInfo subscriptionInfo = new SubscriptionInfo();
        subscriptionInfo.setInfo(encryptedInfo);

        // The nonce is sent with the request so the server can rebuild the same key and IV.
        mOAuthHttpService.sendSubscriptionInfo("Bearer " + accessToken, mClientId,
                AppUtil.getAppVersionName(AccountApplication.getInstance().getContext()),
                nonce, subscriptionInfo, new Callback<ResponseInfo<SubscriptionResult>>() {
                    @Override
                    public void onResponse(Call<ResponseInfo<SubscriptionResult>> call, Response<ResponseInfo<SubscriptionResult>> response) {
                        // The outcome is only logged; nothing is retried or stored.
                        log4j.info("sendSubscriptionInfo onResponse" + response.message());
                    }

                    @Override
                    public void onFailure(Call<ResponseInfo<SubscriptionResult>> call, Throwable t) {
                        log4j.info("sendSubscriptionInfo onFailure ");
                    }
                });
    }

    /**
     * Same as the variant above, but serializes the given info and logs both the clear and the
     * encrypted payload.
     */
    public void sendAppStoreSubscription(AppStoreSubscriptionInfo appStoreSubscriptionInfo) throws OAuthException {
        String accessToken = AccountApplication.getInstance().getAccessToken();
        if (TextUtils.isEmpty(accessToken)) return;
        String appStoreSubscriptionInfoJson = AppStoreSubscriptionInfo.getJson(appStoreSubscriptionInfo);

        String nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 16);

        String secretkey = CommonUtil.string2MD5(mClientSecret + mClientId + nonce);
        String iv = CommonUtil.string2MD5(secretkey).substring(0, 16);
        String encryptedInfo = encrypt(appStoreSubscriptionInfoJson, secretkey.getBytes(), iv);

        SubscriptionInfo subscriptionInfo = new SubscriptionInfo();
        subscriptionInfo.setInfo(encryptedInfo);

        log4j.debug("upload  AppStoreSubscriptionInfo : " + appStoreSubscriptionInfoJson);
        log4j.debug("upload  encrypted info  : " + encryptedInfo);

        mOAuthHttpService.sendSubscriptionInfo("Bearer " + accessToken, mClientId,
                AppUtil.getAppVersionName(AccountApplication.getInstance().getContext()),
                nonce, subscriptionInfo, new Callback<ResponseInfo<SubscriptionResult>>() {
                    @Override
                    public void onResponse(Call<ResponseInfo<SubscriptionResult>> call, Response<ResponseInfo<SubscriptionResult>> response) {
                        log4j.info("sendSubscriptionInfo onResponse.message() " + response.message());
                        if (response.body() != null) {
                            log4j.info("sendSubscriptionInfo onResponse.body().getResult().getSubscriptionId() " + response.body().getMessage());
                            log4j.info("sendSubscriptionInfo onResponse.body().getResult().getSubscriptionId() " + String.valueOf(response.body().getResult()));
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseInfo<SubscriptionResult>> call, Throwable t) {
                        log4j.info("sendSubscriptionInfo onFailure " + t);
                    }
                });
    }

    /**
     * Derives key and IV exactly as the subscription upload does, fetches the encrypted
     * limitations synchronously and decrypts them with that same pair.
     */
    public LimitationsInfo getLimitations(String accessToken) throws OAuthException {
        String nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 16);

        String secretkey = CommonUtil.string2MD5(mClientSecret + mClientId + nonce);
        String iv = CommonUtil.string2MD5(secretkey).substring(0, 16);
        String encryptedLimitations = mOAuthHttpService.getLimitations(
                "Bearer " + accessToken, mClientId,
                AppUtil.getAppVersionName(AccountApplication.getInstance().getContext()),
                nonce);
        // decrypt trims the result, which removes the zero bytes that pad the plaintext to whole
        // blocks.
        String limitations = OAuthManager.decrypt(encryptedLimitations, secretkey.getBytes(), iv);

        Log.i("OAuthManager", "encryptedLimitations " + limitations);
        return JsonUtils.fromJson(limitations, LimitationsInfo.class);
    }

    /**
     * Synchronous lookup for the stored token; returns null when an OAuthException occurs.
     */
    public UserInfo getUserInfo() {
        UserInfo userInfo = null;
        try {
            userInfo = mOAuthHttpService.getUserInfo(AccountApplication.getInstance().getAccessToken());
        } catch (OAuthException oAuthException) {
            oAuthException.printStackTrace();
        }
        return userInfo;
    }

    /**
     * Asynchronous form; the result arrives through the Retrofit callback.
     */
    public void getUserInfo(Callback<ResponseInfo<UserInfo>> callback) {
        mOAuthHttpService.getUserInfo(AccountApplication.getInstance().getAccessToken(), callback);
    }

    private static final String[] consult = {"0", "1", "2", "3", "4", "5", "6", "7",
            "8", "9", "A", "B", "C", "D", "E", "F"};

    /**
     * NoPadding means the input must be a whole number of 16-byte blocks, so encrypt pads with
     * zeros itself.
     */
    public static final String TRANSFORMATION = "AES/CBC/NoPadding";
    public static final String ALGORITHM = "AES";

    /**
     * Encrypts using the AES method
     *
     * @param value the clear text
     * @param key   the key
     * @param iv    the initialization vector
     * @return the encoded string or null if an exception occurred
     */
    public static String encrypt(String value, byte[] key, String iv) {
        try {
            byte[] ivb = iv.getBytes(Charset.forName("UTF-8"));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            int blockSize = cipher.getBlockSize();
            // Encoded with the platform default charset, which is UTF-8 on Android.
            byte[] dataBytes = value.getBytes();
            int plaintextLength = dataBytes.length;
            if (plaintextLength % blockSize != 0) {
                // Rounds the length up to the next block, e.g. 20 bytes become 20 + (16 - 4) = 32,
                // and the extra bytes stay zero from the new array.
                plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));
            }
            byte[] plaintext = new byte[plaintextLength];
            System.arraycopy(dataBytes, 0, plaintext, 0, dataBytes.length);
            IvParameterSpec ivSpec = new IvParameterSpec(ivb);
            ivSpec.getIV();
            // getSecretKey zero-pads the key bytes to a multiple of 16.
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(key), ivSpec);
            byte[] encryptedBytes = cipher.doFinal(plaintext);
            // NO_WRAP gives one line without breaks, the same flag decrypt uses.
            return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Any exception, from an invalid key length to an unsupported cipher, ends here with null.
        return null;
    }


    /**
     * Returns the trimmed clear text, or null if decoding or decryption throws.
     */
    public static String decrypt(String encodedString, byte[] secretKeyBytes, String aesInitVector) {
        String clearText = null;
        try {
            byte[] encryptedBytes = Base64.decode(encodedString, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Key bytes are used as given, without getSecretKey's padding, so they must already be
            // 16, 24 or 32 bytes long.
            SecretKeySpec secretKeySpec = new SecretKeySpec(secretKeyBytes, ALGORITHM);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(aesInitVector.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            byte[] clearTextBytes = cipher.doFinal(encryptedBytes);
            // trim removes the trailing zero padding together with any leading or trailing
            // whitespace of the plaintext itself.
            clearText = new String(clearTextBytes).trim();
        } catch (Exception e) {
            return clearText;
        }

        return clearText;
    }

    // Zero-pads the key to a multiple of 16 bytes
    private static SecretKeySpec getSecretKey(byte[] registrationKey) {
        byte[] keyb = registrationKey;
        // Only read for its length; both branches below replace it.
        byte[] key = new byte[keyb.length];
        int plaintextLength = key.length;
        // The labeled block lets an already aligned key break out early and be used without
        // copying.
        also: {
            int index, blockSize = 16, m = plaintextLength % blockSize;
            if (m == 0) {
                key = keyb;
                break also;
            }
            // A 20-byte key gives m = 4, so index = 32 and 12 zero bytes follow the original; keys
            // longer than 32 bytes grow to 48 or more, which AES rejects at cipher.init, so
            // encrypt returns null.
            index = plaintextLength + (blockSize - m);
            key = new byte[index];
            System.arraycopy(keyb, 0, key, 0, keyb.length);
        }
        return new SecretKeySpec(key, ALGORITHM);
    }
}
