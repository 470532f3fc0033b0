/*
 * Dialog that collects an IPv4 address across four octet fields plus a port field, and hands both
 * back to the caller in a result bundle. bindViews puts the five fields into ipFields in screen
 * order. Each octet field has a watcher that turns a typed dot or an overflowing digit into a hop
 * to the next field. Watchers and key listeners keep the confirm button enabled only while all
 * five fields are non-empty. populateViews and setupListeners use the bound fields, so bindViews
 * must run first. On confirm, the dialog validates the fields, dismisses itself, then passes the
 * joined address and parsed port to sendResultWithData.
 */
package com.obtazo.swiftlink.mirror.ui.Dialog.inputdialog;

import app.util.AnimationUtil;
import app.util.NetworkMonitor;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentManager;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.ui.Dialog.BaseDialog;

public class IpInputDialog extends BaseDialog {

    private AppCompatEditText octet1Field;
    private AppCompatEditText octet2Field;
    private AppCompatEditText octet3Field;
    private AppCompatEditText octet4Field;
    private AppCompatEditText portField;
    private Button confirmButton;
    private Button cancelButton;
    /**
     * Holds the four octet fields at indexes 0 to 3 and the port at index 4. Focus moves and digit
     * carrying follow this index order, so the port must stay last.
     */
    private final AppCompatEditText[] ipFields = new AppCompatEditText[5];

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_input_ip;
    }

    /**
     * Returns null without showing anything when the FragmentManager is destroyed or has already
     * saved its state, because committing a fragment then would throw.
     */
    public static IpInputDialog show(FragmentManager fm) {
        if (fm.isDestroyed() || fm.isStateSaved()) {
            return null;
        }

        IpInputDialog fragment = new IpInputDialog();
        showDialog(fm, "IpInputDialog");
        fragment.showNow(fm, "IpInputDialog");
        return fragment;
    }

    @Override
    protected int getDialogType() {
        return 9;
    }

    @Override
    protected void populateViews() {
        // Pre-fills only when exactly one of hotspot and Wi-Fi is active. With both or neither
        // active, the fields stay empty.
        if ((!NetworkMonitor.getInstance().isHotspotActive() && NetworkMonitor.getInstance().isWifiConnected()) ||
                (NetworkMonitor.getInstance().isHotspotActive() && !NetworkMonitor.getInstance().isWifiConnected())) {

            String ip = NetworkMonitor.getInstance().getConnectedIp();
            if (!TextUtils.isEmpty(ip)) {
                String[] parts = ip.split("\\.");
                if (parts.length == 4) {
                    octet1Field.setText(parts[0]);
                    octet2Field.setText(parts[1]);
                    octet3Field.setText(parts[2]);
                    // The port gets 6001 as its starting value.
                    portField.setText("6001");
                }
            }
        }
    }

    @Override
    protected void setupListeners() {
        confirmButton.setOnClickListener(this::onConfirmClick);
        cancelButton.setOnClickListener(this::onCancelClick);
    }

    @Override
    protected void bindViews(View view) {
        cancelButton = view.findViewById(R.id.cancelButton);
        confirmButton = view.findViewById(R.id.confirmButton);

        octet1Field = view.findViewById(R.id.ip_part1);
        octet2Field = view.findViewById(R.id.ip_part2);
        octet3Field = view.findViewById(R.id.ip_part3);
        octet4Field = view.findViewById(R.id.ip_part4);
        portField = view.findViewById(R.id.port);

        // Starts disabled because every field is empty until the watchers call
        // refreshConfirmButton.
        confirmButton.setEnabled(false);

        ipFields[0] = octet1Field;
        ipFields[1] = octet2Field;
        ipFields[2] = octet3Field;
        ipFields[3] = octet4Field;
        ipFields[4] = portField;
        for (int i = 0; i < ipFields.length; i++) {
            if (i < 4) {
                final int index = i;
                ipFields[i].addTextChangedListener(new TextWatcher() {
                    private boolean ignore = false; // Prevent recursive calls

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (ignore) return;
                        // The flag is raised before editing s, so the nested afterTextChanged that
                        // s.replace fires returns at once instead of processing the text again.
                        ignore = true;

                        String text = s.toString();

                        // Case 1: User typed a dot
                        if (text.contains(".")) {
                            String clean = text.replace(".", "");
                            // Strips every dot, so typing 19. leaves 19 and focus moves on to the
                            // next field.
                            s.replace(0, s.length(), clean);
                            ignore = false;

                            if (index < ipFields.length - 1) {
                                focusNextField(index);
                            }
                            return;
                        }

                        // Case 2: Segment exceeds 255 or has more than 3 digits: move the last digit on
                        try {
                            // Empty text makes parseInt throw. The catch swallows it, and the
                            // finally still refreshes the confirm button.
                            int value = Integer.parseInt(text);

                            // For example, with 25 in octet 2, typing 6 gives 256: octet 2 keeps
                            // 25 and octet 3 receives 6 with the cursor after it. A four-digit
                            // value such as 0001 is split the same way, into 000 and 1. From the
                            // fourth octet, the carried digit goes into the port field.
                            if (value > 255 || (text.length() > 3 && index < ipFields.length - 1)) {
                                String allowed = text.substring(0, text.length() - 1);
                                String remaining = text.substring(text.length() - 1);

                                s.replace(0, s.length(), allowed);
                                ignore = false;

                                // Move focus manually
                                ipFields[index + 1].requestFocus();
                                // Setting the next field's text runs that field's own watcher, so
                                // a carried digit is checked there as well.
                                ipFields[index + 1].setText(remaining);
                                ipFields[index + 1].setSelection(ipFields[index + 1].getText().length());
                                return;
                            }
                        } catch (Exception ignored) {
                        }finally {
                            refreshConfirmButton();
                        }
                        ignore = false;
                    }
                });
            }

            else {
                // Set input filter for port field
                ipFields[i].setFilters(new InputFilter[]{new filter.RangeInputFilter(0, 65535)});
                // The port watcher only refreshes the confirm button. Its range is left to the
                // input filter built with bounds 0 and 65535.
                ipFields[i].addTextChangedListener(new TextWatcher() {
                    private boolean ignore = false;
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        refreshConfirmButton();
                    }
                });
            }
            final int index = i;

            // Every field, the port included, gets the key listener that steps back to the
            // previous field on Delete.
            ipFields[i].setOnKeyListener((v, keyCode, event) -> onFieldKey(index, v, keyCode, event));
        }
    }

    /**
     * Enables and colours the confirm button only when all five fields are non-empty. A single
     * empty field is enough to disable it.
     */
    private void refreshConfirmButton() {
        boolean allFilled = true;

        for (AppCompatEditText field : ipFields) {
            if (TextUtils.isEmpty(field.getText())) {
                allFilled = false;
                break;
            }
        }

        confirmButton.setEnabled(allFilled);
        confirmButton.setTextColor(allFilled ? getResources().getColor(R.color.theme_accent1) : getResources().getColor(R.color.ui_btn_enable_text));
    }

    /**
     * Shakes every empty field rather than stopping at the first one, so all missing entries are
     * shown at once.
     */
    private boolean validateInputs() {
        boolean valid = true;

        for (AppCompatEditText field : ipFields) {
            if (field.getText() == null || TextUtils.isEmpty(field.getText().toString())) {
                valid = false;
                AnimationUtil.shakeView(field);
            }
        }

        if (portField.getText() == null || TextUtils.isEmpty(portField.getText().toString())) {
            valid = false;
            AnimationUtil.shakeView(portField);
        }

        return valid;
    }

    /**
     * Moves focus to the field after index and puts the cursor at the end of its text. An index at
     * or past the port changes nothing.
     */
    private void focusNextField(int index) {
        int nextIndex = index + 1;
        Log.e("IpInputDialog", "focusNext: " + nextIndex);
        if (nextIndex < ipFields.length) {
            ipFields[nextIndex].requestFocus();
            moveCursorToEnd(ipFields[nextIndex]);
        }
        if (nextIndex == ipFields.length) {
            moveCursorToEnd(portField);
        }
    }

    private void focusPreviousField(int index) {
        int prevIndex = index - 1;
        if (prevIndex >= 0) {
            AppCompatEditText prevField = ipFields[prevIndex];
            prevField.requestFocus();
            moveCursorToEnd(prevField);
        }
    }

    /**
     * Octets are trimmed and joined with dots as typed, with no range check here; for example,
     * 192, 168, 1 and 23 give 192.168.1.23. The dialog is dismissed before the result is sent.
     */
    private void onConfirmClick(View view) {
        if (!validateInputs()) return;

        String ip = octet1Field.getText().toString().trim() + "." +
                octet2Field.getText().toString().trim() + "." +
                octet3Field.getText().toString().trim() + "." +
                octet4Field.getText().toString().trim();

        String port = portField.getText().toString().trim();
        dismissAllowingStateLoss();
        Bundle bundle = new Bundle();
        bundle.putString("TAG_RESULT_KEY_IP", ip);
        bundle.putInt("TAG_RESULT_KEY_PORT", Integer.parseInt(port));
        sendResultWithData(8, bundle);
    }

    private void onCancelClick(View view) {
        dismissAllowingStateLoss();
    }

    /**
     * When Delete is pressed in an empty field other than the first, focus jumps to the previous
     * field and the event is consumed. Otherwise false lets the EditText handle the key normally.
     */
    private boolean onFieldKey(int index, View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
            AppCompatEditText current = ipFields[index];
            if (current.getText().toString().isEmpty() && index > 0) {
                focusPreviousField(index);
                return true;
            }
        }
        return false;
    }

    private void moveCursorToEnd(AppCompatEditText field) {
        if (field == null) return;
        if (field.getText() == null) {
            field.setSelection(0);
        } else {
            field.setSelection(field.getText().length());
        }
    }

}
