package com.obtazo.swiftlink.mirror.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.ui.Dialog.LoginDialog;
import com.obtazo.swiftlink.mirror.util.NotchUtils;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import events.AuthStatus;
import events.LoginEvent;
import events.PurchaseInfoEvent;
import events.SyncRightEvent;

/**
 * Base of the phone screens, on ActivityBase's flow: the layout is getLayoutId, bindViews runs
 * setupPrimary, initData(Bundle) and the Bundle view hooks, then ActivityBase's initView and
 * initData; initEvents runs initViews and the listener hooks, ahead of process; afterInit runs
 * afterCreate and onPostInit. Dialog results ("REQUEST_KEY") arrive in onFragmentResult and go by
 * DIALOG_TYPE to handleDialogAction (1), handlePairResult (2, the pair dialog) and
 * onDialogType3..5. The EventBus handlers take effect once a subclass registers itself.
 */
public abstract class BaseActivity extends ActivityBase implements FragmentResultListener {

    /**
     * Set when a purchase restore is due; the profile screen runs it on its next resume.
     */
    public static boolean needRestorePurchase = false;

    protected final String TAG = getClass().getSimpleName();
    protected final String tag = TAG;
    protected Logger logger = Logger.getLogger(TAG);
    protected Logger log = logger;
    protected MirrorApplication app;
    protected MirrorApplication application;
    protected LoginDialog loginDialog;

    protected abstract int getLayoutId();

    /**
     * A view that is padded by the status bar height while the layout draws behind a transparent
     * status bar; 0 keeps the default window.
     */
    protected int getStatusBarViewId() {
        return 0;
    }

    /**
     * A string resource set as the title once the layout is in place; 0 sets none.
     */
    protected int getTitleResId() {
        return 0;
    }

    protected void setupPrimary() {
    }

    protected void initData(Bundle savedInstanceState) {
    }

    protected void onInitViews(Bundle savedInstanceState) {
    }

    protected void initViews(Bundle savedInstanceState) {
    }

    protected void initViews() {
    }

    protected void initListeners() {
    }

    protected void initListener() {
    }

    protected void bindListeners() {
    }

    protected void setListeners() {
    }

    protected void onStartEvents() {
    }

    protected void afterCreate() {
    }

    protected void onPostInit() {
    }

    protected void releaseData() {
    }

    @Override
    protected int getLayoutResId() {
        return getLayoutId();
    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        app = mirrorApp;
        application = mirrorApp;
        View statusBarView = getStatusBarViewId() == 0 ? null : findViewById(getStatusBarViewId());
        if (statusBarView != null) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            statusBarView.setPadding(statusBarView.getPaddingLeft(), statusBarView.getPaddingTop() + NotchUtils.getStatusBarHeight(this),
                    statusBarView.getPaddingRight(), statusBarView.getPaddingBottom());
        }
        getSupportFragmentManager().setFragmentResultListener("REQUEST_KEY", this, this);
        setupPrimary();
        // initData comes first: subclasses look up their views there and use them in initViews.
        initData(savedInstanceState);
        if (getTitleResId() != 0) {
            setTitle(getTitleResId());
        }
        onInitViews(savedInstanceState);
        initViews(savedInstanceState);
    }

    @Override
    protected void initEvents() {
        initViews();
        initListeners();
        initListener();
        bindListeners();
        setListeners();
        onStartEvents();
    }

    @Override
    protected void afterInit() {
        afterCreate();
        onPostInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseData();
    }

    protected FragmentManager getDialogFragmentManager() {
        return getSupportFragmentManager();
    }

    /**
     * colorRes is a color resource id.
     */
    public void setStatusBarColor(Activity activity, int colorRes) {
        setWindowStatusBarColor(activity, colorRes);
    }

    public void setStatusBarColor(int colorRes) {
        setWindowStatusBarColor(this, colorRes);
    }

    /**
     * Permission results go on to onPermissionsChecked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        onPermissionsChecked(permissions, grantResults);
    }

    protected void onPermissionsChecked(String[] permissions, int[] grantResults) {
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        switch (result.getInt("DIALOG_TYPE")) {
            case 1:
                handleDialogAction(result);
                onDialogButtonClick(result);
                onDialogResult(result);
                break;
            case 2:
                handlePairResult(result);
                break;
            case 3:
                onDialogType3(result);
                break;
            case 4:
                onDialogType4(result);
                break;
            case 5:
                onDialogType5(result);
                break;
        }
    }

    /**
     * Information dialog results. For the permission dialog, "try again" (action 2, or 8 where the
     * dialog also offers "check now") hands the permission to onPermissionRationale, and "check
     * now" (action 2 there) opens the app's settings.
     */
    protected void handleDialogAction(Bundle result) {
        Bundle data = result.getBundle("DIALOG_BUNDLE_DATA");
        if (!"DIALOG_PERMISSION_GRANT".equals(result.getString("DIALOG_TAG")) || data == null) {
            return;
        }
        int action = result.getInt("ACTION_TYPE");
        boolean withCheckNow = data.getBoolean("DATA_SHOW_ADDITION");
        if (withCheckNow && action == 2) {
            app.openAppDetailsSettings(this);
        } else if (action == (withCheckNow ? 8 : 2)) {
            onPermissionRationale(data.getString("DATA_PERMISSION"), data);
            onDialogConfirmed(data.getString("DATA_PERMISSION"), data);
        }
    }

    protected void onDialogButtonClick(Bundle result) {
    }

    protected void onDialogResult(Bundle result) {
    }

    /**
     * The user asked to be asked again for permission; args holds the dialog's bundle.
     */
    protected void onPermissionRationale(String permission, Bundle args) {
    }

    protected void onDialogConfirmed(String permission, Bundle args) {
    }

    /**
     * Pair dialog results: action 4 carries DATA_PAIR_RESULT, 1 is success and any other code a
     * failure; action 1 is a cancel.
     */
    protected void handlePairResult(Bundle result) {
        int action = result.getInt("ACTION_TYPE");
        if (action == 4) {
            int pairResult = result.getInt("DATA_PAIR_RESULT");
            if (pairResult == 1) {
                onPairSuccess(MirrorController.getInstance().getTargetDevice());
            } else {
                onPairFailed(MirrorController.getInstance().getTargetDevice(), pairResult);
            }
        } else if (action == 1) {
            onPairCancel();
        }
    }

    protected void onPairSuccess(TargetDeviceInfo targetDeviceInfo) {
    }

    protected void onPairFailed(TargetDeviceInfo targetDeviceInfo, int result) {
    }

    protected void onPairCancel() {
    }

    protected void onDialogType3(Bundle result) {
    }

    protected void onDialogType4(Bundle result) {
    }

    protected void onDialogType5(Bundle result) {
    }

    /**
     * UnLogin asks the user to sign in, on the screen in front only; one dialog is kept and
     * reused.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginEvent event) {
        if (event.status != AuthStatus.UnLogin || app.getCurrentActivity() != this) {
            return;
        }
        if (loginDialog == null) {
            loginDialog = new LoginDialog();
        }
        if (!loginDialog.isAdded()) {
            loginDialog.show(getSupportFragmentManager(), "login_dialog");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPurchaseInfoEvent(PurchaseInfoEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncRightEvent(SyncRightEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivityFinishEvent(ActivityFinishEvent event) {
        finish();
    }

    /**
     * Posted to close the registered screens; a screen that must stay overrides the handler.
     */
    public static class ActivityFinishEvent {
    }
}
