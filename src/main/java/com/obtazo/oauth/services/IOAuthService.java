/*
 * Retrofit declarations for the OAuth server: getUserInfo reads the profile with an Authorization
 * header, and getAccessToken POSTs multipart form parts to the token endpoint, returning a bare
 * TokenInfo rather than a ResponseInfo envelope.
 */
package com.obtazo.oauth.services;

import com.obtazo.oauth.services.model.ResponseInfo;
import com.obtazo.oauth.services.model.TokenInfo;
import com.obtazo.oauth.services.model.UserInfo;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;

public interface IOAuthService {
    @GET("api/user/profile")
    Call<ResponseInfo<UserInfo>> getUserInfo(@Header("Authorization") String authorization);

    @Multipart
    @POST("api/oauth/token")
    Call<TokenInfo> getAccessToken(
            @PartMap Map<String, RequestBody> params);

}
