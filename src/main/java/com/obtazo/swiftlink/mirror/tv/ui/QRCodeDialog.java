/*
 * Shows a full-screen dialog with a QR code image, an address line and a banner, switching among
 * loading, code and error states. Callers may pass the bitmap and address before or after the view
 * exists: the setters cache them and touch the views only while the fragment is added, and
 * onViewCreated applies what was cached. The isAdding flag, set in show and cleared in onStop,
 * turns away repeated show calls while one instance is on screen.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obtazo.swiftlink.mirror.tv.R;

public class QRCodeDialog extends DialogFragment {
    private ImageView mQRCodeImage;
    private TextView mIpAndPort;
    private TextView mBannerText;
    private ProgressBar mProgressBar;
    private ConstraintLayout mQRCodeImageContainer;
    private ConstraintLayout mQRCodeImageFailedContainer;
    private Bitmap bitmap;
    private String ipAndPort;
    private boolean isAdding = false;

    public QRCodeDialog () {
    }

    public String getIpAndPort () {
        return ipAndPort;
    }

    public boolean isAdding () {
        return isAdding;
    }

    @Override
    public void onActivityCreated (@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(R.color.global_dialog_bg);

        View view = inflater.inflate(R.layout.dialog_qr_code, (ViewGroup) window.findViewById(android.R.id.content), false);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        window.setDimAmount(0.35f);
        return view;
    }

    @Override
    public void onStop () {
        Log.d("TAG", "onStop: isAdding false !");
        // Clearing the flag here lets the same dialog be shown again after it leaves the screen.
        isAdding = false;
        super.onStop();
    }

    @Override public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mQRCodeImage = view.findViewById(R.id.qr_code);
        mIpAndPort = view.findViewById(R.id.ip_and_port);
        mProgressBar = view.findViewById(R.id.progress_bar);
        mQRCodeImageContainer = view.findViewById(R.id.qr_code_container);
        mQRCodeImageFailedContainer = view.findViewById(R.id.qr_code_container_failed);

        // Without a cached bitmap the view starts in the loading state; setQRCode only swaps the
        // image, so showCodePage must also be called to hide the spinner.
        if (bitmap != null) {
            mQRCodeImage.setImageBitmap(bitmap);
        } else {
            showLoadingPage();
        }
        if (ipAndPort != null) {
            mIpAndPort.setText(ipAndPort);
        }
        mBannerText = view.findViewById(R.id.banner_text);
        if (mBannerText != null) {
            // Fills the [app_name] placeholder with the app name; skipped when the layout has no
            // banner view.
            mBannerText.setText(getString(R.string.pc_name_qr).replace("[app_name]", getString(R.string.app_name)));
        }
    }

    public void setIpAndPort (String qrCodeContent) {
        this.ipAndPort = qrCodeContent;
        if (isAdded()) {
            mIpAndPort.setText(qrCodeContent);
        }
    }

    /**
     * Same caching rule as setIpAndPort, so a view created later still shows the bitmap.
     */
    public void setQRCode (Bitmap qrCodeBitmap) {
        this.bitmap = qrCodeBitmap;
        if (isAdded()) {
            mQRCodeImage.setImageBitmap(qrCodeBitmap);
        }
    }

    @Override
    public void show (FragmentManager manager, String tag) {
        Log.d("TAG", "show: isAdding true !");
        // A repeat call before onStop returns at once instead of adding a second instance.
        if (isAdding) {
            return;
        }
        isAdding = true;
        // showNow commits immediately, so isAdded() is already true when this returns.
        super.showNow(manager, tag);
    }

    public void showCodePage () {
        if (isAdded()) {
            mQRCodeImageContainer.setVisibility(View.VISIBLE);
            mQRCodeImage.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mQRCodeImageFailedContainer.setVisibility(View.GONE);
        }
    }

    public void showErrorPage () {
        if (isAdded()) {
            mQRCodeImageContainer.setVisibility(View.GONE);
            mQRCodeImageFailedContainer.setVisibility(View.VISIBLE);
        }
    }

    public void showLoadingPage () {
        if (isAdded()) {
            mQRCodeImageContainer.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the image's space in the container while the spinner shows.
            mQRCodeImage.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            mQRCodeImageFailedContainer.setVisibility(View.GONE);
        }
    }
}
