/*
 * A NumberPicker that offers durations from minBound to maxBound as labels and keeps the
 * local-photo duration in RenderSettings in step with them. Internally the picker's values are
 * indexes from 0 to 55, so each index maps to index plus minBound. The constructor reads the
 * stored duration as the starting index, and every change writes the new duration back. It also
 * recolors the selection divider through reflection, and each addView overload applies a fixed
 * text color to any EditText child it adds.
 */
package com.obtazo.swiftlink.mirror.ui;

import app.remote.RenderSettings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.obtazo.swiftlink.mirror.R;

import java.lang.reflect.Field;

public class MirrorNumberPicker extends NumberPicker {

    /**
     * Both bounds are inclusive, which gives 56 labels.
     */
    private static int minBound = 5;
    private static int maxBound = 60;

    public MirrorNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPicker();
    }

    private void setupPicker() {
        String pattern = getResources().getString(R.string.duration_picker_value_pattern);
        String[] values = new String[maxBound - minBound + 1];
        for (int i = minBound; i <= maxBound; i++) {
            // The label at index i minus minBound is the pattern with [NUMBER] replaced, so i
            // equal to 5 fills index 0.
            values[i - minBound] = pattern.replace("[NUMBER]", i + "");
        }

        // Get initial value
        int initialValue = RenderSettings.getInstance(RenderSettings.SourceType.LocalPhoto).getPhotoDuration() - minBound;
        // Exclude index bound errors
        if(initialValue < 0 || initialValue > values.length) {
            // A stored duration below minBound falls back to index 0, the 5 label.
            initialValue = 0;
        }

        setDisplayedValues(values);
        setMinValue(0);
        setMaxValue(values.length - 1);
        setValue(initialValue);
        // Blocks focus on the inner edit field, so a value can only be chosen by scrolling and not
        // by typing.
        setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        tintDivider();

        setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                // Converts the index back into a duration; for example, index 10 is stored as 15.
                RenderSettings.getInstance(RenderSettings.SourceType.LocalPhoto).setPhotoDuration(newValue + minBound);
            }
        });
    }

    /**
     * Looks up the private divider field by name. If no field has that name, the loop ends with no
     * change; an access failure is logged and ignored.
     */
    private void tintDivider() {
        // Recolor the selection divider via reflection
        Field[] dividers = NumberPicker.class.getDeclaredFields();

        for (Field divider : dividers) {
            if (divider.getName().equals("mSelectionDivider")) {
                divider.setAccessible(true);
                try {
                    divider.set(this, new ColorDrawable(getResources().getColor(R.color.textGray)));
                } catch (IllegalAccessException e) {
                    Log.e("setNumberPickerDividerColor : ", e.toString());
                }
                break;
            }
        }
    }

    /**
     * All three overloads pass the new child to applyTextColor, so an EditText gets the fixed
     * color whichever overload adds it.
     */
    public void addView(View child) {
        super.addView(child);

        applyTextColor(child);
    }

    public void applyTextColor(View child) {
        if(child instanceof EditText) {
            ((EditText)child).setTextColor(Color.parseColor("#FF6E7074"));
        }
    }

    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, index, params);

        applyTextColor(child);
    }

    public void addView(View child, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, params);

        applyTextColor(child);
    }

}
