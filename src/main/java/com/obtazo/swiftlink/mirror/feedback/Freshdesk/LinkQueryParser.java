/*
 * One eagerly created instance stores and returns a single preferences string. Saving joins the
 * three values with '|' and replaces the previous string; apply writes it in the background, and
 * reading returns null until something has been saved.
 */
package com.obtazo.swiftlink.mirror.feedback.Freshdesk;

import android.content.Context;

/**
 * Keeps the sender's name, e-mail and subject of the last ticket as "name|email|subject".
 */
public class LinkQueryParser {
    private static final LinkQueryParser instance = new LinkQueryParser();

    public static LinkQueryParser getInstance() {
        return instance;
    }

    public void saveUserInfo(Context context, String name, String email, String subject) {
        context.getSharedPreferences("freshdesk", Context.MODE_PRIVATE).edit()
                .putString("user_info", name + "|" + email + "|" + subject).apply();
    }

    public String getUserInfo(Context context) {
        return context.getSharedPreferences("freshdesk", Context.MODE_PRIVATE).getString("user_info", null);
    }
}
