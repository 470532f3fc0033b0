package com.obtazo.swiftlink.mirror.feedback.validation;

import android.content.Context;
import android.util.Patterns;

public class EmailFieldValidator extends ValidationExecutor {
    public EmailFieldValidator(Context context, String errorMessage) {
        super(context, errorMessage);
    }

    @Override
    public boolean doValidate(Context context, String text) {
        // Surrounding blanks are ignored; the rest must be one whole e-mail address.
        return Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
    }
}
