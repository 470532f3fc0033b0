/*
 * Gson-mapped, serializable pair of an account name and its type, read from the keys "account" and
 * "account_type".
 */
package com.obtazo.swiftlink.mirror.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ActivatedAccountInfo implements Serializable {

    @SerializedName("account")
    public String accountName;
    @SerializedName("account_type")
    public String accountType;

}
