/*
 * Keeps the signed-in account's access token, name, email, user id and remove-ads flag in a
 * private preferences file, and mirrors the login and remove-ads state into LiveData that the UI
 * can observe. One eagerly created instance is shared, and init must run before any getter or
 * setter, because each of them goes through the preferences helper created there. The LiveData
 * values change only when a setter runs, so the persisted state is read back through isLogin and
 * isRemoveAds.
 */
package com.obtazo.oauth;

import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.obtazo.swiftlink.mirror.util.SharedPrefsHelper;

public class AccountApplication {

    /**
     * Created when the class loads, so getInstance never returns null, but the instance is
     * unusable until init has run.
     */
    private static AccountApplication sInstance = new AccountApplication();

    private static final String PREF_KEY_ACCESS_TOKEN = "pref_key_access_token";
    private static final String PREF_KEY_ACCOUNT_NAME = "pref_key_account_name";
    private static final String PREF_KEY_EMAIL = "pref_key_email";
    private static final String PREF_KEY_USER_ID = "pref_user_id";
    private static final String PREF_KEY_HAS_REMOVE_ADS = "pref_key_has_remove_ads";

    /**
     * Name of the preferences file that holds every key above.
     */
    private static String PREF_FILE_APPLICATION = "NERO_ACCOUNT_PREF";

    private Context mContext;
    /**
     * Has no value until setAccessToken or setLogout runs, so a fresh observer learns nothing from
     * it at startup and isLogin should be used for the stored state.
     */
    private MutableLiveData<Boolean> mHasLogin = new MutableLiveData<>();
    private MutableLiveData<Boolean> mHasRemoveAds = new MutableLiveData<>();

    /**
     * Null until init runs; every accessor below dereferences it.
     */
    private SharedPrefsHelper mApplicationPrefs = null;

    public static AccountApplication getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mContext = context;
        // The helper is created only on the first init, so a later call replaces the Context but
        // keeps the original preferences file handle.
        if (mApplicationPrefs == null) {
            mApplicationPrefs = new SharedPrefsHelper(context, PREF_FILE_APPLICATION, Context.MODE_PRIVATE);
        }
    }

    public boolean isLogin() {
        // A missing key reads as the empty default, so a first launch counts as logged out.
        return !TextUtils.isEmpty(mApplicationPrefs.getString(PREF_KEY_ACCESS_TOKEN, ""));
    }

    public void setLogout() {
        // The empty token already publishes false to mHasLogin; the explicit setValue below
        // publishes it a second time.
        setAccessToken("");
        setAccountName("");
        setEmail("");
        setUserId("");
        setRemoveAds(false);

        mHasLogin.setValue(false);
    }

    public void setRemoveAds(boolean removeAds) {
        mApplicationPrefs.putBoolean(PREF_KEY_HAS_REMOVE_ADS, removeAds);
        // LiveData.setValue must be called on the main thread, so callers such as updatePlatinum
        // switch to it before calling this.
        mHasRemoveAds.setValue(removeAds);
    }

    public boolean isRemoveAds() {
        return mApplicationPrefs.getBoolean(PREF_KEY_HAS_REMOVE_ADS, false);
    }

    public void setAccessToken(String accessToken) {
        mApplicationPrefs.putString(PREF_KEY_ACCESS_TOKEN, accessToken);
        // Both an empty and a null token publish false, matching what isLogin reports afterwards.
        mHasLogin.setValue(!TextUtils.isEmpty(accessToken));
    }

    public String getAccessToken() {
        return mApplicationPrefs.getString(PREF_KEY_ACCESS_TOKEN, "");
    }

    public void setAccountName(String accountName) {
        mApplicationPrefs.putString(PREF_KEY_ACCOUNT_NAME, accountName);
    }

    public String getAccountName() {
        return mApplicationPrefs.getString(PREF_KEY_ACCOUNT_NAME, "");
    }

    public void setEmail(String email) {
        mApplicationPrefs.putString(PREF_KEY_EMAIL, email);
    }

    public String getEmail() {
        return mApplicationPrefs.getString(PREF_KEY_EMAIL, "");
    }

    public void setUserId(String userId) {
        mApplicationPrefs.putString(PREF_KEY_USER_ID, userId);
    }

    public String getUserId() {
        return mApplicationPrefs.getString(PREF_KEY_USER_ID, "");
    }

    public Context getContext() {
        return mContext;
    }

    public LiveData<Boolean> hasLogin() {
        return mHasLogin;
    }

    public LiveData<Boolean> hasRemoveAds() {
        return mHasRemoveAds;
    }
}
