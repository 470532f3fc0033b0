/*
 * Fills the inherited introduceItems list with three pages, each built from a string, a drawable,
 * a second string, the white colour and a listener.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.obtazo.swiftlink.mirror.R;

public class TeslaIntroduceView extends IntroduceView {

    public TeslaIntroduceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void populateItems() {
        // Only the first page receives the inherited wifiSettingsListener.
        introduceItems.add(new IntroduceItem(
                getResources().getString(R.string.add_device_1),
                R.drawable.addtesla1,
                getResources().getString(R.string.second_page_title_1),
                getResources().getColor(R.color.white),
                wifiSettingsListener));
        // The second and third pages pass null in place of a listener.
        introduceItems.add(new IntroduceItem(
                getResources().getString(R.string.add_device_2),
                R.drawable.addtesla2,
                getResources().getString(R.string.email_login_prompt_password),
                getResources().getColor(R.color.white),
                null));
        introduceItems.add(new IntroduceItem(
                getResources().getString(R.string.add_device_3),
                R.drawable.addtesla44,
                getResources().getString(R.string.select_car_model_done),
                getResources().getColor(R.color.white),
                null));
    }
}
