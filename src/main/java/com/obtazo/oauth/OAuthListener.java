package com.obtazo.oauth;

import java.util.HashMap;

/**
 * Progress of a sign-in or sign-out; action 2 is a sign-in, 3 a sign-out.
 */
public interface OAuthListener {
    void onStart();

    void onComplete(int action, HashMap<String, String> info);

    void onCancel(int action);

    void onError(int action, Throwable throwable);
}
