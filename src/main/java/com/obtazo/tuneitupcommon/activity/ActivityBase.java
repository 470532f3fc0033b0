package com.obtazo.tuneitupcommon.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * Base of the shared-toolbar screens: onCreate sets getContentLayoutId, then runs onInitialize
 * (the toolbar base binds its views there) and initView (the screen fills the content).
 */
public abstract class ActivityBase extends AppCompatActivity {

    protected abstract int getContentLayoutId();

    protected void onInitialize(Bundle savedInstanceState) {
    }

    protected void initView(Bundle savedInstanceState) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentLayoutId());
        onInitialize(savedInstanceState);
        initView(savedInstanceState);
    }

    /**
     * colorRes is a color resource id.
     */
    public void setStatusBarColor(Activity activity, int colorRes) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, colorRes));
    }
}
