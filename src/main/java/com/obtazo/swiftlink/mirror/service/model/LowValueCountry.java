/*
 * One entry of the show_rewards list, filled by Gson through the no-argument constructor: a
 * country code from the "country" key and an integer from "redem_value". If a key is absent from
 * the JSON, the code stays null and the value stays 0.
 */
package com.obtazo.swiftlink.mirror.service.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LowValueCountry implements Serializable {
    @SerializedName("country")
    private String CountryCode;
    @SerializedName("redem_value")
    private int ReturnValue;

    public LowValueCountry() {
    }

    public String getCountryCode() {
        return CountryCode;
    }

    public int getReturnValue() {
        return ReturnValue;
    }

    public void setCountryCode(String countryCode) {
        CountryCode = countryCode;
    }

    public void setReturnValue(int returnValue) {
        ReturnValue = returnValue;
    }

    @Override
    public String toString() {
        return "LowValueCountry{" +
                "CountryCode='" + CountryCode + '\'' +
                ", ReturnValue=" + ReturnValue +
                '}';
    }
}
