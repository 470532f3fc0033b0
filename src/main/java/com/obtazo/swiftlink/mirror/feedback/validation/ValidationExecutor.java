/*
 * Base for validation rules, holding the error message EditTextValidator shows when doValidate
 * returns false.
 */
package com.obtazo.swiftlink.mirror.feedback.validation;

import android.content.Context;

public abstract class ValidationExecutor {
    protected Context mContext;
    protected String mErrorMessage;

    public ValidationExecutor(Context context, String errorMessage){
        this.mContext = context;
        this.mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Gets the field's current text as a String and returns true when it passes.
     */
    public abstract boolean doValidate(Context context, String text);
}
