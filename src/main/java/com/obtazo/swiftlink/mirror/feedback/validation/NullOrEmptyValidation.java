/*
 * Rule that fails when the text is empty or only whitespace.
 */
package com.obtazo.swiftlink.mirror.feedback.validation;

import android.content.Context;
import android.text.TextUtils;

public class NullOrEmptyValidation extends ValidationExecutor {
    public NullOrEmptyValidation(Context context, String errorMessage) {
        super(context, errorMessage);
    }

    @Override
    public boolean doValidate(Context context, String text){
        // Trimming first makes "   " count as empty, so a field of spaces fails.
        return !TextUtils.isEmpty(text.trim());
    }
}
