/*
 * Gson target for a versioned list of per-country entries. The integer comes from the "version"
 * key, and the list is read from the "show_rewards" key, with each item becoming a
 * LowValueCountry. The no-argument constructor leaves the list null until Gson or the setter fills
 * it.
 */
package com.obtazo.swiftlink.mirror.service.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class LowValueCountries implements Serializable {
    @SerializedName("version")
    private int version;
    @SerializedName("show_rewards")
    private List<LowValueCountry> lowValueCountryList;

    public LowValueCountries() {
    }

    public List<LowValueCountry> getLowValueCountryList() {
        return lowValueCountryList;
    }

    public int getVersion() {
        return version;
    }

    public void setLowValueCountryList(List<LowValueCountry> lowValueCountryList) {
        this.lowValueCountryList = lowValueCountryList;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "LowValueCountries{" +
                "version=" + version +
                ", lowValueCountryList=" + lowValueCountryList +
                '}';
    }
}
