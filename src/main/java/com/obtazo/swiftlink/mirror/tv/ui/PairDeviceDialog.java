/*
 * Shows a small wrap-content dialog whose title reads the finding-service string, dimming the
 * screen behind it and closing on back or an outside touch. Window settings are applied in
 * onCreateView, where the dialog already exists, and the text in onViewCreated once the layout is
 * inflated.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.obtazo.swiftlink.mirror.tv.R;

public class PairDeviceDialog extends DialogFragment {

    @Override
    public void onActivityCreated (@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();

        // The content view is passed as parent only so the layout params resolve; attachToRoot is
        // false because the fragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.dialog_pair, (ViewGroup) window.findViewById(android.R.id.content), false);
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setDimAmount(0.35f);
        window.setBackgroundDrawableResource(R.drawable.bg_dialog);
        return view;
    }


    @Override public void onDestroyView () {
        super.onDestroyView();
    }

    @Override public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView title = view.findViewById(R.id.title);
        title.setText(getString(R.string.finding_service));
    }
}
