/*
 * Drives the PKCE sign-in and sign-out flows and keeps remove-ads status in step with the server.
 * init stores the client credentials, URL-encodes the redirect URL and initializes OAuthManager
 * with the same credentials. doOauthVerify registers the listener on OAuthManager, makes a fresh
 * verifier and challenge pair, and starts OAuthActivity with the authorize parameters. Sign-out
 * either calls the server's logout through OAuthManager or opens SignOutActivity and clears the
 * local account when its listener reports action 3. updatePlatinum and getLimitationsInfo read
 * limitations for the stored token, the first on an IO thread, the second on the caller's thread.
 */
package com.obtazo.oauth;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obtazo.oauth.activity.OAuthActivity;
import com.obtazo.oauth.activity.SignOutActivity;
import com.obtazo.oauth.services.model.LimitationsInfo;
import com.obtazo.swiftlink.mirror.util.JsonUtils;
import com.obtazo.swiftlink.mirror.util.ToastUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NeroOAuth {
    private static final NeroOAuth sInstance = new NeroOAuth();

    /**
     * Regenerated by init and by every doOauthVerify, so only the pair from the latest attempt
     * matches.
     */
    private String mCodeVerifier;

    private String mCodeChallenge;
    private String mClientId;
    private String mClientSecret;
    /**
     * Passed as redirect_uri to both activities; stays null if encoding throws, which does not
     * happen for UTF-8 because every Java platform supports it.
     */
    private String mEncodeRedirectURL;

    public static final String sOAuthURL = "https://login.auth-provider.example/oauth/authorize";


    public static NeroOAuth getInstance() {
        return sInstance;
    }

    private NeroOAuth() {
    }

    public void init(String clientId, String clientSecret, String redirectURL) {
        mClientId = clientId;
        mClientSecret = clientSecret;
        generateCodeChallenge();
        try {
            mEncodeRedirectURL = URLEncoder.encode(redirectURL, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // OAuthManager needs the same id and secret to derive the keys for the limitations and
        // subscription requests.
        OAuthManager.getInstance().init(clientId, clientSecret);
    }

    public void doOauthVerify(Context context, OAuthListener listener) {
        // Replaces whatever listener was registered before, including the one that
        // logoutThroughWeb installs.
        OAuthManager.getInstance().setOAuthListener(listener);
        // A new pair per attempt keeps the challenge sent here in step with the verifier that goes
        // out in the same intent.
        generateCodeChallenge();

        Intent intent = new Intent(context, OAuthActivity.class);
        // The setting "oauth.server" (a system property such as http://127.0.0.1:8080) serves the
        // authorize page in place of sOAuthURL.
        String server = System.getProperty("oauth.server");
        intent.putExtra("host", server == null ? sOAuthURL : server + "/oauth/authorize");
        intent.putExtra("response_type", "code");
        intent.putExtra("client_id", mClientId);
        intent.putExtra("client_secret", mClientSecret);
        intent.putExtra("scope", "user");

        intent.putExtra("redirect_uri", mEncodeRedirectURL);
        intent.putExtra("code_challenge", mCodeChallenge);
        // The verifier travels with the challenge; OAuthManager.processAccessToken needs the
        // verifier whose hash was sent as the challenge.
        intent.putExtra("code_verifier", mCodeVerifier);
        intent.putExtra("code_challenge_method", "S256");

        context.startActivity(intent);
    }

    public void generateCodeChallenge() {
        // Two random UUIDs joined give a 72-character verifier made of hex digits and hyphens.
        mCodeVerifier = UUID.randomUUID().toString() + UUID.randomUUID().toString();
        // The challenge is the SHA-256 digest of the verifier, encoded as base64url, which matches
        // the "S256" method sent with it.
        mCodeChallenge = OAuthUtils.string2SHA256WithBASE64URL(mCodeVerifier);
    }

    public void logout() {
        // The token is read at call time, and local account state is cleared only when the server
        // reports success.
        OAuthManager.getInstance().logout(AccountApplication.getInstance().getAccessToken(), new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    AccountApplication.getInstance().setLogout();
                } else {
                    // The message is the localized text followed by the HTTP status, so a 401
                    // reply ends in "401".
                    String errorMessage = AccountApplication.getInstance().getContext().getString(R.string.oauth_logout_failed) + response.code();
                    ToastUtil.getInstance().showLongText(errorMessage);
                }

            }

            // A network failure changes no local state and shows nothing.
            @Override
            public void onFailure(Call<Void> call, Throwable t) {

            }
        });
    }

    public void logoutThroughWeb(Context context) {
        // This listener stays registered on OAuthManager until doOauthVerify replaces it, so it
        // also receives the results of any later processAccessToken call.
        OAuthManager.getInstance().setOAuthListener(new OAuthListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(int action, HashMap<String, String> info) {
                // 3 signals a completed sign-out
                if (action == 3) {
                    AccountApplication.getInstance().setLogout();
                }
            }

            @Override
            public void onCancel(int action) {

            }

            @Override
            public void onError(int action, Throwable throwable) {

            }
        });
        // Only the client id and encoded redirect URL are passed to the sign-out page.
        Intent intent = new Intent(context, SignOutActivity.class);

        intent.putExtra("client_id", mClientId);
        intent.putExtra("redirect_uri", mEncodeRedirectURL);

        context.startActivity(intent);
    }

    public void updatePlatinum() {
        // Without a stored token no request is made and the stored remove-ads flag keeps its
        // value.
        if (!AccountApplication.getInstance().isLogin()) {
            return;
        }

        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                try {
                    // getLimitations blocks while it waits for the server, which is why this runs
                    // on the IO scheduler.
                    LimitationsInfo limitationsInfo = OAuthManager.getInstance().getLimitations(AccountApplication.getInstance().getAccessToken());
                    if (limitationsInfo != null && limitationsInfo.getFuncValues() != null && limitationsInfo.getFuncValues().getRemoveAdsInfo() != null) {
                        Log.d("NeroOath", "got limitationsInfo subscribe: RawJson " + JsonUtils.toJson(limitationsInfo));
                        Log.d("NeroOath", "subscribe: uName " + AccountApplication.getInstance().getAccountName());
                        // A value is emitted only when the nested remove-ads entry exists;
                        // otherwise the stream completes empty and setRemoveAds is never called.
                        e.onNext(limitationsInfo.getFuncValues().getRemoveAdsInfo().isValue());
                    }
                } catch (OAuthException oAuthException) {
                    // A caught OAuthException still reaches onComplete below, so the stream ends
                    // without a value.
                    oAuthException.printStackTrace();
                }
                e.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean value) throws Exception {
                        // Runs on the main thread because of observeOn above, as LiveData.setValue
                        // requires.
                        AccountApplication.getInstance().setRemoveAds(value);
                    }
                });
    }

    /**
     * Blocks the calling thread for the request and returns null when the token is rejected or the
     * remove-ads entry is absent.
     */
    public LimitationsInfo getLimitationsInfo() {
        try {
            LimitationsInfo limitationsInfo = OAuthManager.getInstance().getLimitations(AccountApplication.getInstance().getAccessToken());
            if (limitationsInfo != null && limitationsInfo.getFuncValues() != null && limitationsInfo.getFuncValues().getRemoveAdsInfo() != null) {
                Log.d("NeroOath", "subscribe: RawJson " + JsonUtils.toJson(limitationsInfo));
                Log.d("NeroOath", "subscribe: uName " + AccountApplication.getInstance().getAccountName());
                return limitationsInfo;
            }
        } catch (OAuthException oAuthException) {
            oAuthException.printStackTrace();
        }
        return null;
    }
}
