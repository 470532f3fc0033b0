/*
 * Retrofit declarations for the subscription endpoints: sendSubscription POSTs a SubscriptionInfo
 * as a JSON body and getLimitations GETs the limits. Both carry an Authorization header and the
 * query parameters id, v and u, and both wrap their result in ResponseInfo.
 */
package com.obtazo.oauth.services;

import com.obtazo.oauth.services.model.ResponseInfo;
import com.obtazo.oauth.services.model.SubscriptionInfo;
import com.obtazo.oauth.services.model.SubscriptionResult;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ISubscriptionService {
    /**
     * The explicit JSON content type matches the body, which OAuthHttpService serializes with the
     * Gson converter it installs.
     */
    @Headers({"Content-Type:application/json; charset=utf-8"})
    @POST("api/subscriptions")
    Call<ResponseInfo<SubscriptionResult>> sendSubscription(@Header("Authorization") String authorization,
                                                            @Query("id") String id,
                                                            @Query("v") String v,
                                                            @Query("u") String u,
                                                            @Body SubscriptionInfo subscriptionInfo
    );

    /**
     * The payload inside the envelope is deserialized as a plain String, not a structured object.
     */
    @GET("api/limitations")
    Call<ResponseInfo<String>> getLimitations(@Header("Authorization") String authorization,
                                              @Query("id") String id,
                                              @Query("v") String v,
                                              @Query("u") String u
    );
}
