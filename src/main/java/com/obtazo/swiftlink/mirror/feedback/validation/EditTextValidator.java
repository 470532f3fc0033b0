/*
 * Binds an EditText to an ordered list of ValidationExecutor rules and checks its current text
 * against them. The first failing rule's message is shown as the field's error. Rules are chained
 * through addExecutor. validate is then called directly, or wired through executeOnTextChanged to
 * run on every edit.
 */
package com.obtazo.swiftlink.mirror.feedback.validation;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class EditTextValidator {
    private Context mContext;
    private EditText mEditText;
    private List<ValidationExecutor> mValidationExecutors;

    public EditText getEditText() {
        return mEditText;
    }

    public EditTextValidator(Context context, EditText editText) {
        this.mContext = context;
        this.mEditText = editText;
        this.mValidationExecutors = new ArrayList<>();
    }

    /**
     * Null executors are dropped, so rules keep the order they were added in. Returning this lets
     * calls be chained.
     */
    public EditTextValidator addExecutor(ValidationExecutor validationExecutor) {
        if (null != validationExecutor) {
            mValidationExecutors.add(validationExecutor);
        }

        return this;
    }

    /**
     * Runs rules in insertion order and stops at the first failure, so only that rule's message is
     * set. An empty list yields true. A passing run does not call setError, so it leaves any shown
     * error to the EditText.
     */
    public boolean validate(){
        String text;
        boolean valid;
        for(ValidationExecutor validationExecutor : mValidationExecutors){
            if (validationExecutor != null) {
                text = mEditText.getText().toString();

                valid = validationExecutor.doValidate(mContext, text);
                if(!valid){
                    mEditText.setError(validationExecutor.getErrorMessage());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Each call registers another watcher, so calling this twice validates twice per edit.
     * Validation runs in onTextChanged, so errors appear while the user types.
     */
    public EditTextValidator executeOnTextChanged(){
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // execute validation when text changed
                validate();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });

        return this;
    }
}
