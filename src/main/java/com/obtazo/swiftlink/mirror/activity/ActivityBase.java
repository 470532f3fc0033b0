package com.obtazo.swiftlink.mirror.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.obtazo.swiftlink.mirror.MirrorApplication;

/**
 * Base of the toolbar screens. onCreate runs beforeSetContentView, sets getLayoutResId, then
 * bindViews (the toolbar bases look up their views there) and the hooks of both families in this
 * order: initView, initData, initRateListener, initViewListener, initEvents, process, afterInit.
 */
public abstract class ActivityBase extends AppCompatActivity {

    protected MirrorApplication mirrorApp;

    protected abstract int getLayoutResId();

    protected abstract void bindViews(Bundle savedInstanceState);

    protected void beforeSetContentView() {
    }

    protected void initView(Bundle savedInstanceState) {
    }

    protected void initData() {
    }

    protected void initRateListener() {
    }

    protected void initViewListener() {
    }

    protected void initEvents() {
    }

    protected void process() {
    }

    protected void afterInit() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mirrorApp = MirrorApplication.getInstance();
        beforeSetContentView();
        setContentView(getLayoutResId());
        bindViews(savedInstanceState);
        initView(savedInstanceState);
        initData();
        initRateListener();
        initViewListener();
        initEvents();
        process();
        afterInit();
    }

    /**
     * colorRes is a color resource id.
     */
    public void setWindowStatusBarColor(Activity activity, int colorRes) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, colorRes));
    }
}
