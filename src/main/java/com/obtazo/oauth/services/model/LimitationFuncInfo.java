/*
 * Gson model holding the object found under the JSON key "vip", which is exposed through the
 * removeAdsInfo accessors.
 */
package com.obtazo.oauth.services.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LimitationFuncInfo implements Serializable {
    @SerializedName("vip")
    private LimitationFuncDetailInfo removeAdsInfo;

    public LimitationFuncDetailInfo getRemoveAdsInfo() {
        return removeAdsInfo;
    }

    public void setRemoveAdsInfo(LimitationFuncDetailInfo removeAdsInfo) {
        this.removeAdsInfo = removeAdsInfo;
    }


}
