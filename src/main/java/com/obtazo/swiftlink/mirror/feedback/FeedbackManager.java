/*
 * Holds the feedback contact as a lazily created singleton and derives from it the email used for
 * ticket queries. The constructor loads the saved contact from MirrorApplication. setContact
 * updates both values and saves the new contact back, and showFeedback opens the ticket list
 * screen.
 */
package com.obtazo.swiftlink.mirror.feedback;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedbackManager {
    /**
     * Only has to be found somewhere in the text: word characters, '@', word characters or hyphens
     * and a dot. The character after the dot is optional.
     */
    private static final String EMAIL_PATTERN = "\\w+@[\\w-]+\\.\\w?";
    /**
     * Marked volatile so the double-checked locking in getInstance never sees a half-built
     * instance.
     */
    private static volatile FeedbackManager instance;

    private String mContact;
    private String mContactEmail;

    public static FeedbackManager getInstance() {
        if (null == instance) {
            synchronized (FeedbackManager.class) {
                if (null == instance) {
                    instance = new FeedbackManager();
                }
            }
        }

        return instance;
    }

    private FeedbackManager() {
        // load contact from storage
        mContact = MirrorApplication.getInstance().getFreshDeskContact();

        mContactEmail = checkContactEmail(mContact);
    }

    /**
     * Returns the contact unchanged when the pattern is found anywhere in it; otherwise it appends
     * a fixed mail-domain suffix, so "12345" becomes "12345" plus that suffix. Null or empty input
     * gives null.
     */
    String checkContactEmail(String contact) {
        if (!TextUtils.isEmpty(contact)) {
            Pattern pattern = Pattern.compile(EMAIL_PATTERN);
            Matcher matcher = pattern.matcher(contact);
            if (matcher.find()) {
                return contact;
            } else {
                return contact + "@qq.com";
            }
        }

        return null;
    }

    String getContact() {
        return mContact;
    }

    String getContactEmail() {
        return mContactEmail;
    }

    void setContact(String contact) {
        // Empty or unchanged input returns early, so storage is written only on a real change.
        if (TextUtils.isEmpty(contact) || TextUtils.equals(contact, mContact)) {
            return;
        }

        mContact = contact;
        mContactEmail = checkContactEmail(mContact);
        MirrorApplication.getInstance().setFreshDeskContact(mContact);
    }

    /**
     * Open the feedback page
     *
     * @param context the app context
     */
    public void showFeedback(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        context.startActivity(intent);
    }
}
