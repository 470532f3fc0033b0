/*
 * Shows USB mirroring guidance: whether USB debugging is active, a button to developer settings
 * when it is not, and underlined texts that open USB help and mirror settings. Views are bound in
 * onViewCreated. onActivityCreated then wires the button, runs the first visibility check and
 * builds both links, so it needs those views first. onResume checks again, so returning from
 * system settings updates the screen.
 */
package com.obtazo.swiftlink.mirror.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.HowToUseUsbActivity;
import com.obtazo.swiftlink.mirror.activity.MirrorSettingActivity;
import com.obtazo.swiftlink.mirror.util.AppUtil;

import org.apache.log4j.Logger;

import analytics.Analytics;

public class  UsbModeFragment extends Fragment {

    protected final Logger logger = Logger.getLogger("UsbModeFragment");
    private TextView usbHelpView;
    private TextView mirrorSettingView;
    private Button settingsButton;
    private TextView statusView;
    public UsbModeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_usb_mode, container, false);
    }

    /**
     * Reads the development-settings flag first and the ADB flag only when that one is on. A
     * missing setting counts as 0, and any exception, such as a null activity, leaves false.
     */
    private boolean isAdbEnabled() {
        boolean developmentSettingsEnabled = false;
        try {
            developmentSettingsEnabled = Settings.Secure.getInt(getActivity().getContentResolver(),
                    Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) > 0;
            // ADB counts only when developer options are enabled: development 0 with adb 1 gives
            // false, and development 1 with adb 1 gives true.
            if (developmentSettingsEnabled) {
                developmentSettingsEnabled = Settings.Secure.getInt(getActivity().getContentResolver(),
                        Settings.Global.ADB_ENABLED, 0) > 0;
            }
        } catch (Exception ex) {
            logger.info(ex.getMessage());
        }
        return developmentSettingsEnabled;
    }

    /**
     * The span covers the full string from 0 to its length, so any tap on the text triggers it.
     * LinkMovementMethod is what makes TextView deliver clicks to ClickableSpan.
     */
    private void setupUsbHelpLink() {
        String text = getString(R.string.lb_usb_help_link);
        int end = text.length();

        SpannableString spanText = new SpannableString(text);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // A click arriving after the fragment is detached would find getActivity() null,
                // so it is ignored.
                if (isAdded()) {
                    Analytics.logHowToUse("USB");

                    getActivity().startActivity(new Intent(getActivity(), HowToUseUsbActivity.class));
                }

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // super is not called, so the default link color is not applied; the text keeps
                // its own color and only gains an underline.
                ds.setUnderlineText(true);
            }
        };
        spanText.setSpan(clickableSpan, 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        usbHelpView.setText(spanText);
        usbHelpView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Built the same way as setupUsbHelpLink, but the whole string leads to MirrorSettingActivity.
     */
    private void setupMirrorSettingLink() {
        String text = getString(R.string.lb_mirror_setting);
        int end = text.length();

        SpannableString spanText = new SpannableString(text);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (isAdded()) {
                    Analytics.logOpenSettings("Mirror Screen Setting");
                    getActivity().startActivity(new Intent(getActivity(), MirrorSettingActivity.class));
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);
            }
        };
        spanText.setSpan(clickableSpan, 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mirrorSettingView.setText(spanText);
        mirrorSettingView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * INVISIBLE rather than GONE keeps the button's and status text's space in the layout, so the
     * screen does not shift when ADB is toggled.
     */
    protected void refreshVisibility() {
        if (isAdbEnabled()) {
            settingsButton.setVisibility(View.INVISIBLE);
            statusView.setVisibility(View.INVISIBLE);
        } else {
            settingsButton.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.openDevelopmentSettings(getActivity());
            }
        });
        // Runs after the button listener is set, so the button is already usable the first time it
        // is shown.
        refreshVisibility();

        setupUsbHelpLink();
        setupMirrorSettingLink();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The user may change USB debugging in developer settings and come back, so the state is
        // read again on every resume.
        refreshVisibility();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These fields must be set before onActivityCreated and onResume use them.
        usbHelpView = view.findViewById(R.id.tv_usb_help_link);
        mirrorSettingView = view.findViewById(R.id.tv_mirror_setting);
        settingsButton = view.findViewById(R.id.btn_settings);
        statusView = view.findViewById(R.id.tv_usb_mode_status);
    }
}
