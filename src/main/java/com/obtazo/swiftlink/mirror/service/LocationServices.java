/*
 * Retrofit interface that fetches the same remote config JSON two ways: parsed into
 * LowValueCountries, or as a raw ResponseBody.
 */
package com.obtazo.swiftlink.mirror.service;

import com.obtazo.swiftlink.mirror.service.model.LowValueCountries;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;

public interface LocationServices {

    @GET("api/ads_remote_config.json")
    Call<LowValueCountries> getLowValueLocalList();

    @GET("api/ads_remote_config.json")
    Call<ResponseBody> getLowValueLocalList1();

}
