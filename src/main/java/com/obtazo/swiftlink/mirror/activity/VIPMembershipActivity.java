/*
 * Shows the membership screen as three checkable steps: agreeing to the terms, buying, and
 * activating a serial number. initView loads the layout and turns the bracketed titles in the
 * license text into links to two terms screens. bindListeners then wires the buttons, and it must
 * run after initView because it uses the views found there. The agreement checkbox sets the agreed
 * flag, which gates the buy button. Buying and a successful activation each tick the step checkbox
 * that follows, and activation passes the typed serial number to the shared service manager and
 * reports its result code with a toast.
 */
package com.obtazo.swiftlink.mirror.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.R;

import app.util.ToastHelper;
import com.obtazo.swiftlink.mirror.service.NeroServiceManager;
import com.obtazo.swiftlink.mirror.service.model.ActivateSerialNumberResponse;

public class VIPMembershipActivity extends BaseToolbarActivity {

    private Button buyButton;
    private Button activateButton;
    private EditText serialNumberField;
    private CheckBox eulaCheckBox;
    private CheckBox step2CheckBox;
    /**
     * Mirrors the agreement checkbox through its change listener; it starts false, so buying is
     * refused until the box is toggled on.
     */
    private boolean agreed = false;
    private TextView licenseText;
    private CheckBox step3CheckBox;

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        setContentLayout(R.layout.activity_vip_membership);
        setTitle(R.string.vip_membership);
        buyButton = (Button) findViewById(R.id.btn_goto_buy);
        activateButton = (Button) findViewById(R.id.btn_activate_serial_number);
        serialNumberField = (EditText) findViewById(R.id.et_serial_number);
        eulaCheckBox = (CheckBox) findViewById(R.id.checkbox_eula);
        step2CheckBox = (CheckBox) findViewById(R.id.checkbox_step_2);
        licenseText = (TextView) findViewById(R.id.license_text);
        step3CheckBox = (CheckBox) findViewById(R.id.checkbox_step_3);
        // The spans are attached to a copy of the layout's text, so the bracket search works on
        // whatever string the layout supplies.
        String agreementText = licenseText.getText().toString();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(agreementText);
        // The first title is found by the first full-width book-title marks, or by square brackets
        // when no such mark exists; for "Read 《A》 and 《B》" this gives 5 and 7, and the span end of
        // closeIndex + 1 = 8 includes the closing mark.
        int openIndex = agreementText.indexOf("《");
        int closeIndex = agreementText.indexOf("》");
        if (openIndex == -1) {
            openIndex = agreementText.indexOf("[");
            closeIndex = agreementText.indexOf("]");
        }
        if (openIndex != -1) {
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(VIPMembershipActivity.this, ServiceAgreementActivity.class));
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Keeps the default link colour from the superclass but drops the underline.
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            };
            spannableStringBuilder.setSpan(clickableSpan, openIndex, closeIndex + 1, 0);
        }
        // The second link uses the last bracket pair in the same way; when the text holds only one
        // pair, both spans cover the same range.
        openIndex = agreementText.lastIndexOf("《");
        closeIndex = agreementText.lastIndexOf("》");
        if (openIndex == -1) {
            openIndex = agreementText.lastIndexOf("[");
            closeIndex = agreementText.lastIndexOf("]");
        }
        if (openIndex != -1) {
            ClickableSpan clickableSpan2 = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(VIPMembershipActivity.this, RenewTermsActivity.class));
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            };
            spannableStringBuilder.setSpan(clickableSpan2, openIndex, closeIndex + 1, 0);
        }
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpans.
        licenseText.setMovementMethod(LinkMovementMethod.getInstance());
        licenseText.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store page in whichever app handles ACTION_VIEW for the URI, then
                // ticks the second step; the box is set once the intent is started, not on a
                // confirmed purchase.
                if (agreed) {
                    Uri uri = Uri.parse("https://shop.example/item.htm?id=000000000000");
                    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                    startActivity(intent);

                    step2CheckBox.setChecked(true);
                } else {
                    ToastHelper.getInstance().showShortResId(R.string.please_check_agreement);
                }
            }
        });

        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sn = serialNumberField.getText().toString();
                activateSerialNumber(sn);
            }
        });

        eulaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                agreed = isChecked;
            }
        });

        step2CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
    }

    public void activateSerialNumber(String serialNumber) {
        // Only the exact empty string is rejected here; whitespace-only input is sent to the
        // service as it is.
        if (serialNumber.equals("")) {
            ToastHelper.getInstance().showShortResId(R.string.enter_activation_number);
        } else {
            NeroServiceManager.getInstance().activateSerialNumber(serialNumber, new NeroServiceManager.SubscribeStatusChangedListener() {
                @Override
                public void onSubscribeStatusChanged(ActivateSerialNumberResponse subscriptionStatus) {
                    Log.d(TAG, "onSubscribeStatusChanged: " + subscriptionStatus.getMessage());
                    // The response code is compared with equals against 0: a code of 0 marks
                    // success and ticks the third step, and any other code shows the
                    // invalid-serial toast.
                    if (subscriptionStatus.getCode().equals(0)) {
                        ToastHelper.getInstance().showShortResId(R.string.activated_serial_number);
                        step3CheckBox.setChecked(true);

                    } else {
                        ToastHelper.getInstance().showShortResId(R.string.serial_number_invalid);
                    }
                }
            });
        }
    }
}
