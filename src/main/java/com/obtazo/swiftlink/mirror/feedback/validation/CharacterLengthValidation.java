/*
 * Passes text whose length lies within inclusive bounds, as one rule in an EditTextValidator
 * chain.
 */
package com.obtazo.swiftlink.mirror.feedback.validation;

import android.content.Context;

public class CharacterLengthValidation extends ValidationExecutor {
    private int mMaxLength;
    private int mMinLength;

    /**
     * Arguments come maximum first, then minimum.
     */
    public CharacterLengthValidation(Context context, String errorMessage, int lengthMax, int lengthMin) {
        super(context, errorMessage);
        this.mMaxLength = lengthMax;
        this.mMinLength = lengthMin;
    }

    @Override
    public boolean doValidate(Context context, String text){
        // With minimum 2 and maximum 5, "ab" and "abcde" pass while "a" fails.
        return text.length() >= mMinLength && text.length() <= mMaxLength;
    }
}
