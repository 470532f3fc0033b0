package com.obtazo.oauth.services.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The functions the account may use, decrypted from the limitations API.
 */
public class LimitationsInfo implements Serializable {
    @SerializedName("func_values")
    private LimitationFuncInfo funcValues;

    public LimitationFuncInfo getFuncValues() {
        return funcValues;
    }
}
