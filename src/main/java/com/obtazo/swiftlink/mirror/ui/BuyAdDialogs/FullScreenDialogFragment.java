/*
 * Base dialog fragment that fills the whole screen and draws behind the system bars. onCreate
 * applies the full-screen style and then calls readArguments, and onCreateView inflates
 * getLayoutId(), pads the root by the bar insets, then calls setupViews and bindListeners in that
 * order. onStart sizes the window to match its parent, makes both system bars transparent with
 * dark icons and removes dimming.
 */
package com.obtazo.swiftlink.mirror.ui.BuyAdDialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;

import com.obtazo.swiftlink.mirror.R;

public abstract class FullScreenDialogFragment extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is created from it.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_FullScreenDialog);
        // Runs before any view hook, so subclasses can use argument values in setupViews.
        readArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        // The decor does not fit system windows (set in onStart), so this padding keeps content
        // clear of the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(root, FullScreenDialogFragment::applyInsetPadding);

        setupViews(root);
        bindListeners();

        return root;
    }

    /**
     * Keeps the horizontal padding and returns the insets unconsumed, so child views still receive
     * them. For example, a 24px status bar and 48px navigation bar give padding of 24 at the top
     * and 48 at the bottom.
     */
    private static WindowInsetsCompat applyInsetPadding(View view, WindowInsetsCompat windowInsets) {
        int bottom = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        Insets statusBarInset = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
        view.setPadding(view.getPaddingLeft(), statusBarInset.top, view.getPaddingRight(), bottom);
        return windowInsets;
    }

    /**
     * Called by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} to create view associated with current dialog fragment.
     *
     * @return The related layout resource.
     */
    protected abstract int getLayoutId();

    /**
     * Override to read parameters from fragment;s arguments.
     * <p>Called by {@link #onCreate(Bundle)}.</p>
     */
    protected void readArguments(){ }

    /**
     * Called by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} before bindListeners.
     * Override to initialize views.
     */
    protected void setupViews(View root) { }

    /**
     * Called by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} as the last step.
     */
    protected void bindListeners() { }

    @Override
    public void onStart() {
        super.onStart();
        // Configure the window to be full screen
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // 宽度和高度均设置为全屏
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

                // The translucent flags must be cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                // added for the transparent bar colours below to take effect.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION |
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                window.setDimAmount(0f);
                WindowCompat.setDecorFitsSystemWindows(window, false);
                window.setStatusBarColor(Color.TRANSPARENT);
                window.setNavigationBarColor(Color.TRANSPARENT);

                WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
                if (insetsController != null) {
                    // Light bar appearance draws dark system icons on the transparent bars.
                    insetsController.setAppearanceLightStatusBars(true);
                    insetsController.setAppearanceLightNavigationBars(true);
                }

                // Available from Android Q only; it stops the system from drawing a contrast scrim
                // behind the transparent navigation bar.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    window.setNavigationBarContrastEnforced(false);
                }
            }
        }
    }
}
