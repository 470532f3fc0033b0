/*
 * Builds the mirroring settings screen and binds each widget to a stored setting. The mirror and
 * session toggles, the audio and advanced toggles and the preset radios read their state once
 * during initData, and their listeners write each user change straight back through
 * MirrorController or MirrorApplication. Five spinners share one pattern: a fixed list of
 * integers, a pre-selection that matches the stored value, and a listener that saves the picked
 * item. The advanced toggle drives debug mode, which shows or hides three rows and, when turned
 * off, resets part of the encoder settings. Battery optimization state lives in the system, so it
 * is read again on each onResume and changed only through system settings screens.
 */
package com.obtazo.swiftlink.mirror.activity;

import app.util.ToastHelper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.ui.ToggleItem;

import java.util.ArrayList;
import java.util.List;

public class MirrorSettingActivity extends BaseToolbarActivity {
    private ToggleItem mirrorToggle;
    private View container;
    private ToggleItem sessionToggle;
    private ToggleItem batteryToggle;
    private ToggleItem advancedToggle;
    private ToggleItem audioToggle;
    private RadioButton presetRadio1;
    private RadioButton presetRadio2;
    private RadioButton presetRadio3;
    /**
     * Singleton fetched once when the activity is constructed; only the mirror and session toggles
     * go through it, while every other setting is read and written through MirrorApplication.
     */
    private MirrorController mirrorConfig = MirrorController.getInstance();

    @Override
    protected void initData(Bundle bundle) {
        super.initData(bundle);
        // The layout is set first because every findViewById that follows searches the views it
        // inflates.
        setContentLayout(R.layout.activity_mirror_setting_gradient);
        setTitle(R.string.mirror_setting);

        mirrorToggle = (ToggleItem) findViewById(R.id.mtitem_mirror_enable);

        container = findViewById(R.id.mcontainer);
        sessionToggle = (ToggleItem) findViewById(R.id.session);
        advancedToggle = (ToggleItem) findViewById(R.id.advanced);
        audioToggle = (ToggleItem) findViewById(R.id.audio);
        batteryToggle = (ToggleItem) findViewById(R.id.battery);
        // The message holds a literal [app_name] placeholder, which is swapped for the running
        // app's name before it becomes the battery row's subtitle.
        String desBattery = getString(R.string.battery_optimization_permission_message);
        desBattery = desBattery.replace("[app_name]", MirrorApplication.getInstance().getAppName());
        batteryToggle.setSubTitle(desBattery);

        // Toggles are wired before the spinners, and the advanced toggle's listener calls the same
        // spinner setup methods again later, so each setup method must be safe to run more than
        // once.
        initToggles();

        // Spinners are set up whatever the debug mode is, so rows that start hidden still hold the
        // stored selection when they are shown.
        setupHeightSpinner();
        setupWidthSpinner();
        setupCountSpinner();
        setupDelaySpinner();
        setupIntervalSpinner();
        setupPresetRadios();

        // Row visibility follows the stored debug mode at start; after that, only the advanced
        // toggle's listener changes it.
        if (MirrorApplication.getInstance().isDebugMode()) {
            showAdvancedSettings();
        } else {
            hideAdvancedSettings();
        }

        // Runs last, so the session and battery toggles are already wired and synced even though
        // their rows are hidden.
        hideExtraOptions();
    }

    void hideExtraOptions() {
        findViewById(R.id.cb_sestion).setVisibility(View.GONE);
        findViewById(R.id.mb_battery).setVisibility(View.GONE);
    }

    /**
     * Hides the three rows that showAdvancedSettings makes visible again.
     */
    void hideAdvancedSettings() {
        findViewById(R.id.c_mainheight).setVisibility(View.GONE);
        findViewById(R.id.c_mainwidth).setVisibility(View.GONE);
        findViewById(R.id.c_mirrorbiting).setVisibility(View.GONE);
    }

    /**
     * Offers bitrate modes 2, 3 and 4. The loop selects the entry equal to the stored mode, so a
     * stored 3 selects position 1; a value outside the list sets no selection and leaves the
     * spinner on its first entry.
     */
    void setupCountSpinner() {
        List itemList = new ArrayList();
        itemList.add(2);
        itemList.add(3);
        itemList.add(4);
        Spinner spinnerCount = (Spinner) findViewById(R.id.mirror_bitratecount);
        ArrayAdapter<Integer> adapter = new ArrayAdapter(this, R.layout.spinner_item_main, itemList);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_main);
        spinnerCount.setAdapter(adapter);
        for (int i = 0; i < itemList.size(); i++) {
            if ((int) itemList.get(i) == MirrorApplication.getInstance().getBitrateMode()) {
                spinnerCount.setSelection(i);
            }
        }
        // Spinner item selected listener.
        spinnerCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The item is an Integer, so its text parses back to the same number: "4" gives 4.
                String selectedItemText = parent.getItemAtPosition(position).toString();
                MirrorApplication.getInstance().setBitrateMode(Integer.valueOf(selectedItemText));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // DO Nothing.
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(tag, "onResume: ");
        // Read again on each resume because the user may have changed the exemption in the system
        // screen that batteryToggleListener opened.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The listener is cleared while the state is synced, so setToggled cannot reach
        // batteryToggleListener and open a settings screen; it is put back once the toggle matches
        // the system.
        batteryToggle.setOnToggleListener(null);
        batteryToggle.setToggled(pm.isIgnoringBatteryOptimizations(getPackageName()));
        batteryToggle.setOnToggleListener(batteryToggleListener);
    }

    /**
     * Offers framerate modes 0, 24, 30, 35, 45 and 60, where 0 is labelled with the auto string
     * instead of a number.
     */
    void setupDelaySpinner() {
        List itemList = new ArrayList();
        itemList.add(0);
        itemList.add(24);
        itemList.add(30);
        itemList.add(35);
        itemList.add(45);
        itemList.add(60);
        Spinner spinnerDelay = (Spinner) findViewById(R.id.mframedelay);
        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this, R.layout.spinner_item_main, itemList) {
            // Relabels the view the base adapter built: value 0 shows the mirror_delay_auto text,
            // 30 shows "30", and a null item keeps the base text.
            void setItemText(int position, View view) {
                if (view instanceof TextView) {
                    Integer val = getItem(position);
                    if (val != null && val == 0) {
                        ((TextView) view).setText(R.string.mirror_delay_auto);
                    } else if (val != null) {
                        ((TextView) view).setText(String.valueOf(val));
                    }
                }
            }

            @Override
            public View getDropDownView(final int position, View view, ViewGroup parent) {
                // The closed spinner and its dropdown rows both pass through setItemText, so 0
                // reads as auto in both places.
                final View dropDownView = super.getDropDownView(position, view, parent);
                setItemText(position, dropDownView);
                return dropDownView;
            }

            @Override
            public View getView(final int position, View view, ViewGroup parent) {
                final View itemView = super.getView(position, view, parent);
                setItemText(position, itemView);
                return itemView;
            }
        };
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_main);
        spinnerDelay.setAdapter(adapter);
        for (int i = 0; i < itemList.size(); i++) {
            if ((int) itemList.get(i) == MirrorApplication.getInstance().getFramerateMode()) {
                spinnerDelay.setSelection(i);
            }
        }
        // Spinner item selected listener.
        spinnerDelay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The item is cast straight to int rather than parsed from text, which works
                // because the list holds only Integers.
                int selectedMode = (int) parent.getItemAtPosition(position);
                MirrorApplication.getInstance().setFramerateMode(selectedMode);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // DO Nothing.
            }
        });
    }

    /**
     * Offers frame intervals 1 to 5 and 10, selected and saved the same way as the bitrate count.
     */
    void setupIntervalSpinner() {
        List itemList = new ArrayList();
        itemList.add(1);
        itemList.add(2);
        itemList.add(3);
        itemList.add(4);
        itemList.add(5);
        itemList.add(10);
        Spinner spinnerInterval = (Spinner) findViewById(R.id.mframeinterval);
        ArrayAdapter<Integer> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_main, itemList);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_main);
        spinnerInterval.setAdapter(adapter);
        for (int i = 0; i < itemList.size(); i++) {
            if ((int) itemList.get(i) == MirrorApplication.getInstance().getFrameInterval()) {
                spinnerInterval.setSelection(i);
            }
        }
        // Spinner item selected listener.
        spinnerInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedItemText = parent.getItemAtPosition(position).toString();
                MirrorApplication.getInstance().setFrameInterval(Integer.valueOf(selectedItemText));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // DO Nothing.
            }
        });
    }

    /**
     * The mwidthspinner offers 1080, 1920 and 3840 and is tied to the encode max height value: it
     * preselects from getEncodeMaxHeight and saves through setEncodeMaxHeight.
     */
    void setupWidthSpinner() {
        List itemList = new ArrayList();
        itemList.add(1080);
        itemList.add(1920);
        itemList.add(3840);
        Spinner spinnerWidth = (Spinner) findViewById(R.id.mwidthspinner);
        ArrayAdapter<Integer> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_main, itemList);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_main);
        spinnerWidth.setAdapter(adapter);
        for (int i = 0; i < itemList.size(); i++) {
            if ((int) itemList.get(i) == MirrorApplication.getInstance().getEncodeMaxHeight()) {
                spinnerWidth.setSelection(i);
            }
        }
        // Spinner item selected listener.
        spinnerWidth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedItemText = parent.getItemAtPosition(position).toString();
                MirrorApplication.getInstance().setEncodeMaxHeight(Integer.valueOf(selectedItemText));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // DO Nothing.
            }
        });
    }

    /**
     * The mheightspinner offers 1920 and 3840 and is tied to the encode max width value; a stored
     * width of 1080 matches neither entry, so the first entry shows.
     */
    void setupHeightSpinner() {
        List itemList = new ArrayList();
        itemList.add(1920);
        itemList.add(3840);
        Spinner spinnerHeight = (Spinner) findViewById(R.id.mheightspinner);
        ArrayAdapter<Integer> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_main, itemList);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_main);
        spinnerHeight.setAdapter(adapter);
        for (int i = 0; i < itemList.size(); i++) {
            if ((int) itemList.get(i) == MirrorApplication.getInstance().getEncodeMaxWidth()) {
                spinnerHeight.setSelection(i);
            }
        }
        // Spinner item selected listener.
        spinnerHeight.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedItemText = parent.getItemAtPosition(position).toString();
                MirrorApplication.getInstance().setEncodeMaxWidth(Integer.valueOf(selectedItemText));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // DO Nothing.
            }
        });
    }

    void initToggles() {
        // Only the exact value 1 counts as enabled; 0 or any other stored value shows the toggle
        // as off.
        if (mirrorConfig.getAdaptiveImageQuality() == 1) {
            mirrorToggle.setToggled(true);
        } else {
            mirrorToggle.setToggled(false);
        }
        // The receive setting is read back as a boolean, while the listener below writes it as 1
        // for on and 2 for off.
        sessionToggle.setToggled(mirrorConfig.isAdaptiveImageQualityReceive());
        advancedToggle.setToggled(MirrorApplication.getInstance().isDebugMode());
        audioToggle.setToggled(MirrorApplication.getInstance().isSoundDefault());

        mirrorToggle.setOnToggleListener(new ToggleItem.OnToggleListener() {
            @Override
            public void onToggle(ToggleItem toggle, boolean enable) {
                if (enable) {
                    mirrorConfig.setAdaptiveImageQuality(1);
                } else {
                    mirrorConfig.setAdaptiveImageQuality(0);
                }
                // Sets the view's selected state to match the new toggle value.
                mirrorToggle.setSelected(enable);
            }
        });
        sessionToggle.setOnToggleListener(new ToggleItem.OnToggleListener() {
            @Override
            public void onToggle(ToggleItem toggle, boolean enable) {
                if (enable) {
                    mirrorConfig.setAdaptiveImageQualityReceive(1);
                } else {
                    mirrorConfig.setAdaptiveImageQualityReceive(2);
                }
            }
        });
        audioToggle.setOnToggleListener(new ToggleItem.OnToggleListener() {
            @Override
            public void onToggle(ToggleItem toggle, boolean enable) {
                MirrorApplication.getInstance().setSoundDefault(enable);
            }
        });
        // The battery state is set before its listener is attached, for the same reason onResume
        // clears the listener while syncing.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        batteryToggle.setToggled(pm.isIgnoringBatteryOptimizations(getPackageName()));
        batteryToggle.setOnToggleListener(batteryToggleListener);
        advancedToggle.setOnToggleListener(new ToggleItem.OnToggleListener() {
            @Override
            public void onToggle(ToggleItem toggle, boolean enable) {
                MirrorApplication.getInstance().setDebugMode(enable);
                // On enable, the rows are shown and every spinner is rebuilt, so each one
                // reselects the value stored now.
                if (enable) {
                    showAdvancedSettings();
                    setupHeightSpinner();
                    setupWidthSpinner();
                    setupCountSpinner();
                    setupDelaySpinner();
                    setupIntervalSpinner();
                } else {
                    hideAdvancedSettings();
                    // Turning debug mode off resets the encoder values behind the rows it has just
                    // hidden.
                    resetDefaults();
                }
            }
        });
    }

    /**
     * Writes width 1920, height 1920 and framerate mode 0 (auto). Bitrate mode and frame interval
     * keep their values, and the spinners show the new values only after they are rebuilt.
     */
    void resetDefaults() {
        MirrorApplication.getInstance().setEncodeMaxWidth(1920);
        MirrorApplication.getInstance().setEncodeMaxHeight(1920);
        MirrorApplication.getInstance().setFramerateMode(0);
    }

    void showAdvancedSettings() {
        findViewById(R.id.c_mainheight).setVisibility(View.VISIBLE);
        findViewById(R.id.c_mainwidth).setVisibility(View.VISIBLE);
        findViewById(R.id.c_mirrorbiting).setVisibility(View.VISIBLE);
    }

    /**
     * Kept as a field so that onResume and initToggles can detach and reattach the same instance.
     */
    private ToggleItem.OnToggleListener batteryToggleListener = new ToggleItem.OnToggleListener() {
        @Override
        public void onToggle(ToggleItem toggle, boolean enable) {
            // Enabling asks the system to exempt this package, addressed with a package: URI. If
            // that screen cannot be started, the general optimization list is opened, and if that
            // also fails a toast is shown.
            if (enable) {
                try {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("mOnBatteryToggleListener : ", e.toString());
                    try {
                        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        startActivity(intent);
                    } catch (Exception ex) {
                        Log.e("mOnBatteryToggleListener : ", ex.toString());
                        ToastHelper.getInstance().showShortResId(R.string.application_is_not_install);
                    }
                }
            } else {
                // Disabling opens only the general optimization list, where the user makes the
                // change; the toggle is read from the system again on the next onResume.
                try {
                    Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("mOnBatteryToggleListener : ", e.toString());
                    ToastHelper.getInstance().showShortResId(R.string.application_is_not_install);
                }
            }
        }
    };

    private void setupPresetRadios() {
        presetRadio1 = (RadioButton) findViewById(R.id.preset1);
        presetRadio2 = (RadioButton) findViewById(R.id.preset2);
        presetRadio3 = (RadioButton) findViewById(R.id.preset3);
        RadioGroup rg = (RadioGroup) findViewById(R.id.preset_group);
        // Each preset id maps to pair mode 1, 2 or 3; any other checked id writes nothing.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                if (id == R.id.preset1) {
                    MirrorApplication.getInstance().setPairMode(1);
                }
                if (id == R.id.preset2) {
                    MirrorApplication.getInstance().setPairMode(2);
                }
                if (id == R.id.preset3) {
                    MirrorApplication.getInstance().setPairMode(3);
                }
            }
        });
        int presetMode = MirrorApplication.getInstance().getPairMode();

        // A stored mode outside 1 to 3 leaves every preset unchecked.
        if (presetMode == 1) {
            presetRadio1.setChecked(true);
        } else if (presetMode == 3) {
            presetRadio3.setChecked(true);
        } else if (presetMode == 2) {
            presetRadio2.setChecked(true);
        }

        rg.post(()->{});
    }
}
