/*
 * Shows a permission prompt whose title, message, icon and button text come from
 * showPermissionDialog, which stores them and the listener in fields before showing. Closing by
 * the close button, back press or outside tap reports onDismiss, the OK button reports onConfirm,
 * and each toggle of the never-prompt checkbox reports onOptionChanged. Once the checkbox has been
 * toggled, later closes no longer report onDismiss. The stored values do not survive recreation,
 * so a restored instance closes itself.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obtazo.swiftlink.mirror.R;

public class OverlayPermissionDialog extends DialogFragment {

    /**
     * Holds "class " plus the fully qualified class name, as produced by Class.toString().
     */
    static String TAG = OverlayPermissionDialog.class.toString();

    private OverlayActionListener listener;

    private String title;

    private String message;

    private int iconRes;

    private String buttonText;

    /**
     * Set on the first checkbox toggle and never reset, even if the box is toggled back; while it
     * is true, dismiss and onCancel skip onDismiss.
     */
    private boolean checkChanged = false;

    public void showPermissionDialog(FragmentManager manager, @Nullable String tag, String title, String message,
                                     String buttonText, int resId, OverlayActionListener listener) {
        this.listener = listener;
        this.title = title;
        this.message = message;
        this.iconRes = resId;
        this.buttonText = buttonText;
        show(manager, tag);
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // The close button reaches this path; the OK button calls super.dismiss directly, so a
        // confirm is not also reported as a dismiss.
        if(listener != null && checkChanged == false) {
            listener.onDismiss();
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Back presses and outside taps cancel the dialog without going through the overridden
        // dismiss, so the same notification is repeated here.
        super.onCancel(dialog);

        if(listener != null && checkChanged == false) {
            listener.onDismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflated against the content view for its layout params only, then given a transparent
        // background, full width, wrapped height and a 35% dim.
        Window window = getDialog().getWindow();
        View view = inflater.inflate(R.layout.dialog_overlay_permission,
                (ViewGroup) window.findViewById(android.R.id.content), false);

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setDimAmount(0.35f);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Recreated by the framework, e.g. after a rotation: the texts and the listener are gone.
        if (savedInstanceState != null && listener == null) {
            dismissAllowingStateLoss();
            return;
        }
        TextView titleText = view.findViewById(R.id.overlay_permission_title);
        titleText.setText(title);

        TextView messageText = view.findViewById(R.id.overlay_permission_message);
        messageText.setText(message);

        ImageView iconView = view.findViewById(R.id.overlay_permission_icon);
        iconView.setImageResource(iconRes);

        Button okayButton = view.findViewById(R.id.ok_button);
        okayButton.setText(buttonText);

        ImageView closeButton = view.findViewById(R.id.close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        CheckBox checkBox = view.findViewById(R.id.never_prompt);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(listener != null) {
                    // Reports every toggle, including unchecking: check then uncheck sends true,
                    // then false, and leaves checkChanged true, so a later close sends no
                    // onDismiss.
                    listener.onOptionChanged(isChecked);
                }
                checkChanged = true;
            }
        });

        // Without a listener, the OK button gets no click handler and does nothing.
        if(listener != null) {
            okayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onConfirm();
                    OverlayPermissionDialog.super.dismiss();
                }
            });
        }
    }

    public interface OverlayActionListener {
        void onDismiss();

        void onConfirm();

        void onOptionChanged(boolean isChecked);
    }
}
