/*
 * Answers the OauthProvider login check by asking the AccountApplication singleton; init does
 * nothing with the given context.
 */
package com.obtazo.oauth;

import android.content.Context;

import com.obtazo.tuneitupcommon.router.provider.oauth.OauthProvider;

public class OauthProviderService implements OauthProvider {
    @Override
    public boolean isLogin() {
        return AccountApplication.getInstance().isLogin();
    }

    @Override
    public void init(Context context) {

    }
}
