/*
 * Puts the three Retrofit interfaces behind one client for the OAuth server. The constructor
 * builds Retrofit on a shared OkHttpClient and creates the service proxies, and each public method
 * builds a call on one of them. Token and logout requests turn a string map into multipart form
 * parts through generateRequestBody, adding the stored client id and secret. Blocking calls that
 * return a ResponseInfo envelope go through get, which turns a non-zero code, a missing body or a
 * transport failure into OAuthException. The Callback variants enqueue the call and leave all
 * handling to the caller.
 */
package com.obtazo.oauth.services.impl;

import android.util.Log;

import com.obtazo.oauth.OAuthException;
import com.obtazo.oauth.services.IAccountService;
import com.obtazo.oauth.services.IOAuthService;
import com.obtazo.oauth.services.ISubscriptionService;
import com.obtazo.oauth.services.model.ResponseInfo;
import com.obtazo.oauth.services.model.SubscriptionInfo;
import com.obtazo.oauth.services.model.SubscriptionResult;
import com.obtazo.oauth.services.model.TokenInfo;
import com.obtazo.oauth.services.model.UserInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class OAuthHttpService {

    /**
     * Client credentials are stored once here and added to every token and logout form.
     */
    private String mClientId;
    private String mClientSecret;

    private Retrofit mRetrofit;
    private IAccountService mAccountService;
    private IOAuthService mOAuthService;
    private ISubscriptionService mSubscriptionService;

    /**
     * A single static client serves every instance, so they share its connection pool and
     * dispatcher. Connect, read and write each time out after 60 seconds.
     */
    private static final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    public OAuthHttpService(String clientId, String clientSecret) {
        mClientId = clientId;
        mClientSecret = clientSecret;
        // The base URL comes from the oauth.server system property, with the built-in host as the
        // fallback. The slash is appended because Retrofit rejects a base URL whose path does not
        // end in '/', and the endpoint paths are resolved relative to it.
        mRetrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("oauth.server", "https://login.service.example") + "/")
                .client(mClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
                .build();
        mOAuthService = mRetrofit.create(IOAuthService.class);
        mAccountService = mRetrofit.create(IAccountService.class);
        mSubscriptionService = mRetrofit.create(ISubscriptionService.class);
    }

    private static String TAG = "OAuthHttpService";

    /**
     * Runs the call on the calling thread and unwraps the envelope. A body with code 0 yields
     * getResult(). A non-zero code throws OAuthException carrying that code and the server
     * message; for example, code 1003 with message "x" throws OAuthException("1003", "x"). A null
     * body, which Retrofit returns for a non-2xx status, also throws.
     */
    protected <T> T get(Call<ResponseInfo<T>> call) throws OAuthException {
        try {
            ResponseInfo<T> responseInfo = call.execute().body();
            if (responseInfo != null && responseInfo.getCode() != 0) {
                Log.i(TAG, getClass().getSimpleName() + ", response: " + responseInfo.getCode() + "message: " + responseInfo.getMessage());
                throw new OAuthException("" + responseInfo.getCode(), responseInfo.getMessage());
            } else if (responseInfo == null) {
                Log.i(TAG, getClass().getSimpleName() + "responseInfo == null, ErrorConnectFailed");
                throw new OAuthException("responseInfo == null, ErrorConnectFailed");
            }
            return responseInfo.getResult();
        } catch (OAuthException e) {
            throw e;
        } catch (Exception e) {
            Log.i(TAG, getClass().getSimpleName() + "ErrorConnectFailed" + e.getMessage());
            // Any other failure, such as a network IOException or a conversion error, is reported
            // with code "404" and the exception message.
            throw new OAuthException("404", e.getMessage());
        }
    }


    /**
     * Exchanges an authorization code plus its code verifier for tokens. Unlike get, this method
     * checks the HTTP status itself: any status other than exactly 200 throws, using the status as
     * the code and the error body text as the message, or a fallback message when there is no
     * error body.
     */
    public TokenInfo getAccessToken(String code, String codeVerifier) throws OAuthException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "authorization_code");
        params.put("client_id", mClientId);
        params.put("client_secret", mClientSecret);
        params.put("redirect_uri", "http://localhost:8989");
        params.put("code_verifier", codeVerifier);
        params.put("code", code);
        Map<String, RequestBody> partMap = generateRequestBody(params);
        try {
            Response<TokenInfo> response = mOAuthService.getAccessToken(partMap).execute();
            if (response != null) {
                if (response.code() != 200) {
                    throw new OAuthException(0, "" + response.code(), response.errorBody() != null ? response.errorBody().string() : "oauth error, code:" + response.code());
                }
                return response.body();
            }
        } catch (OAuthException e) {
            throw e;
        } catch (Exception e) {
            throw new OAuthException(0, "404", e.getMessage());
        }
        return null;
    }

    /**
     * Calls the same token endpoint with grant_type refresh_token. It makes no status check, so a
     * non-2xx reply returns the null body instead of throwing; only transport or conversion
     * failures become OAuthException.
     */
    public TokenInfo getAccessTokenWithRefresh(String code, String refreshToken) throws OAuthException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "refresh_token");
        params.put("client_id", mClientId);
        params.put("client_secret", mClientSecret);
        params.put("redirect_uri", "http://localhost:8989");
        params.put("refresh_token", refreshToken);
        params.put("code", code);
        Map<String, RequestBody> partMap = generateRequestBody(params);
        try {
            Response<TokenInfo> response = mOAuthService.getAccessToken(partMap).execute();
            if (response != null) {
                return response.body();
            }
        } catch (Exception e) {
            throw new OAuthException(2, e.getMessage());
        }
        return null;
    }

    /**
     * Blocking profile lookup through get. Any failure is marked with setAction(0) before it
     * propagates.
     */
    public UserInfo getUserInfo(String accessToken) throws OAuthException {
        Call<ResponseInfo<UserInfo>> userInfo = mOAuthService.getUserInfo("Bearer " + accessToken);
        try {
            return get(userInfo);
        } catch (OAuthException e) {
            e.setAction(0);
            throw e;
        }
    }

    public void getUserInfo(String accessToken, Callback<ResponseInfo<UserInfo>> callback) {
        Call<ResponseInfo<UserInfo>> userInfo = mOAuthService.getUserInfo("Bearer " + accessToken);
        userInfo.enqueue(callback);
    }

    /**
     * accessToken goes into the Authorization header exactly as given, with no Bearer prefix
     * added. The three strings fill the id, v and u query parameters in that order, and the reply
     * goes to the callback.
     */
    public void sendSubscriptionInfo(String accessToken, String sendSubscriptionInfo, String jsonObject, String s1005, SubscriptionInfo instance, Callback<ResponseInfo<SubscriptionResult>> responseInfoCallback) throws OAuthException {
        Call<ResponseInfo<SubscriptionResult>> responseInfoCall = mSubscriptionService.sendSubscription(accessToken, sendSubscriptionInfo, jsonObject, s1005, instance);
        responseInfoCall.enqueue(responseInfoCallback);
    }

    /**
     * Arguments map by position, not by name: userId becomes the Authorization header, and subId,
     * clientId and userInfoId become the id, v and u queries. The String result comes back through
     * get, with action 0 set on any error.
     */
    public String getLimitations(String userId, String subId, String clientId, String userInfoId) throws OAuthException {
        Call<ResponseInfo<String>> userInfo = mSubscriptionService.getLimitations(userId, subId, clientId, userInfoId);
        try {
            Log.d(TAG, "getLimitations: " + userInfo.toString());
            return get(userInfo);
        } catch (OAuthException e) {
            e.setAction(0);
            throw e;
        }
    }

    /**
     * Sends grant_type logout, the client credentials and the logout token as form parts, then
     * enqueues the call for the callback.
     */
    public void logout(String logoutToken, Callback<Void> callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "logout");
        params.put("client_id", mClientId);
        params.put("client_secret", mClientSecret);
        params.put("logout_token", logoutToken);
        Map<String, RequestBody> partMap = generateRequestBody(params);
        Call<Void> call = mAccountService.logout(partMap);
        call.enqueue(callback);
    }


    /**
     * Adds the Bearer prefix to the token and deletes the user identified by userInfoId
     * asynchronously.
     */
    public void deleteAccount(String accessToken, String userInfoId, Callback<ResponseInfo> callback) {
        Call<ResponseInfo> delete = mAccountService.delete("Bearer " + accessToken, userInfoId);
        delete.enqueue(callback);
    }


    /**
     * Turns each map entry into a multipart/form-data part under the same key. A null value is
     * sent as an empty string, so the field is still present in the form.
     */
    private Map<String, RequestBody> generateRequestBody(Map<String, String> params) {
        Map<String, RequestBody> partMap = new HashMap<String, RequestBody>();
        for (String key : params.keySet()) {
            partMap.put(
                    key,
                    RequestBody.create((MediaType.parse("multipart/form-data")),
                            params.get(key) == null ? "" : params.get(key)));
        }
        return partMap;
    }
}
