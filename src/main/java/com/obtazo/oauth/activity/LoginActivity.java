/*
 * Starts an OAuth verification through NeroOAuth and closes itself straight away. The listener
 * only logs and copies token and profile fields into the AccountApplication singleton.
 */
package com.obtazo.oauth.activity;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.obtazo.oauth.AccountApplication;
import com.obtazo.oauth.NeroOAuth;
import com.obtazo.oauth.OAuthListener;

import java.util.HashMap;

public class LoginActivity extends AppCompatActivity {
    public final static String TAG = "LoginActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NeroOAuth.getInstance().doOauthVerify(this, new OAuthListener() {
            @Override
            public void onStart() {
                Log.d(TAG, "onStart: start");
            }

            @Override
            public void onComplete(int platform, HashMap<String, String> data) {
                Log.d(TAG, "onComplete: data:" + data);
                // Nothing is stored unless an access_token key is present. A missing name, email
                // or id key is stored as null.
                if (data != null && data.containsKey("access_token")) {
                    AccountApplication.getInstance().setAccessToken(data.get("access_token"));
                    AccountApplication.getInstance().setAccountName(data.get("user_name"));
                    AccountApplication.getInstance().setEmail(data.get("email"));
                    AccountApplication.getInstance().setUserId(data.get("user_id"));
                    // Only the presence of the key counts, so a value of "false" still sets the
                    // flag to true.
                    AccountApplication.getInstance().setRemoveAds(data.containsKey("remove_ads"));
                }
            }

            @Override
            public void onError(int platform, Throwable i) {
                Log.d(TAG, "onError: error " + i.getMessage());
            }

            @Override
            public void onCancel(int action) {

            }
        });
        // finish runs as soon as verification has been started, whether or not any listener method
        // has been called yet.
        finish();
    }
}
