/*
 * Retrofit declarations for account calls: logout POSTs multipart form parts to the OAuth logout
 * endpoint with no response body, and delete removes the user at api/user/{user_id} using the
 * given Authorization value.
 */
package com.obtazo.oauth.services;

import com.obtazo.oauth.services.model.ResponseInfo;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Path;

public interface IAccountService {

    @Multipart
    @POST("api/oauth/logout")
    Call<Void> logout(
            @PartMap Map<String, RequestBody> params);

    @DELETE("api/user/{user_id}")
    Call<ResponseInfo> delete(@Header("Authorization") String authorization, @Path("user_id") String user_id);
}
