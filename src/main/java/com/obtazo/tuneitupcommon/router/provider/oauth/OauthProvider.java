/*
 * Declares an ARouter provider service exposing one boolean isLogin query.
 */
package com.obtazo.tuneitupcommon.router.provider.oauth;

import com.alibaba.android.arouter.facade.template.IProvider;

public interface OauthProvider extends IProvider {
    boolean isLogin();
}
