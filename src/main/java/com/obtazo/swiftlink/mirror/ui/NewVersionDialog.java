package com.obtazo.swiftlink.mirror.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.entity.NewVersionInfo;
import com.obtazo.swiftlink.mirror.util.ToastUtil;

public class NewVersionDialog extends DialogFragment {

    private NewVersionInfo versionInfo;

    private Button marketButton;

    private ImageView closeButton;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Back presses and taps outside are ignored, so the dialog closes only through its buttons
        // or the permission result.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        // Records the shown version as reminded as soon as the dialog is created, whichever button
        // the user later picks.
        MirrorApplication.getInstance().setRemindedVersion(versionInfo.getVersion());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        // The window's content view is passed only so the root's layout params resolve; false
        // keeps the inflater from attaching it, because the DialogFragment attaches the returned
        // view itself.
        View view = inflater.inflate(R.layout.dialog_new_version,
                (ViewGroup) window.findViewById(android.R.id.content), false);

        // A transparent window background lets the layout's own background show; the window then
        // spans the full width, wraps its height and dims what is behind it to 35%.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setDimAmount(0.35f);
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Every requested permission is marked as asked before any result check, so even an empty
        // or mismatched result is remembered.
        for(int i = 0; i < permissions.length; i++) {
            MirrorApplication.getInstance().setPermissionRequested(permissions[i]);
        }

        if(permissions.length == 0 || grantResults == null || grantResults.length == 0) {
            return;
        }

        if(permissions.length != grantResults.length) {
            return;
        }

        // Acts on the first granted WRITE_EXTERNAL_STORAGE entry. With permissions
        // [WRITE_EXTERNAL_STORAGE] and results [PERMISSION_DENIED], nothing matches and the dialog
        // stays open.
        for(int i = 0; i < permissions.length; i++) {
            if(TextUtils.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissions[i])
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                versionInfo.update(getActivity());

                if(versionInfo.isMandatory()) {
                    getActivity().finish();
                } else {
                    dismiss();
                }

                return;
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView versionText = view.findViewById(R.id.new_version);
        versionText.setText(versionInfo.getVersion());
        TextView changelog = view.findViewById(R.id.release_notes);
        changelog.setMovementMethod(ScrollingMovementMethod.getInstance());
        changelog.setText(versionInfo.getReleaseNotes());

        marketButton = view.findViewById(R.id.update_now_button);
        marketButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String packageName = MirrorApplication.getInstance().getPackageName();

                String url = "market://details?id=" + packageName;

                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(marketIntent);
                } catch (ActivityNotFoundException e) {
                    ToastUtil.getInstance().showShortResource(R.string.market_not_found);
                }

                dismiss();
            }
        });

        closeButton = view.findViewById(R.id.close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public void setVersionInfo(NewVersionInfo versionInfo) {
        this.versionInfo = versionInfo;
    }
}
