/*
 * Gives subclass activities a shared start-up sequence: onCreate colors the status bar, stores the
 * activity as context, lets the subclass build its view in initView, and only then configures the
 * toolbar. Because initToolbar reads title once, a subclass must set its layout and call
 * setTitleText inside initView for either to reach the toolbar.
 */
package com.obtazo.uicommon.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obtazo.swiftlink.mirror.R;

import app.support.AppIntents;

public abstract class BaseActivity extends AppCompatActivity {
    protected Context context;
    protected String title;

    /**
     * Any exception from the window or the color lookup is caught and logged, so a failure leaves
     * the status bar as it was instead of stopping onCreate.
     */
    public void applyStatusBarColor(Activity activity, int color){
        try {
            Window w = activity.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(activity.getResources().getColor(color));
        } catch (Exception e) {
            Log.e("setWindowStatusBar: ", e.toString());
        }
    }

    protected void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The whole setup is skipped when AppIntents.isNull reports the toolbar, so layouts
        // without R.id.toolbar get no toolbar handling.
        if(!AppIntents.isNull(toolbar)) {
            // A null or empty title falls back to the shared products string.
            if (TextUtils.isEmpty(title)) {
                toolbar.setTitle(R.string.common_nero_products);
            } else {
                toolbar.setTitle(title);
            }
            toolbar.setTitleTextColor(getResources().getColor(R.color.black));
            toolbar.setNavigationIcon(R.mipmap.ic_back_arrow);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     *  Called from onCreate before the toolbar is set up.
     */
    protected abstract void initView();

    /**
     *  Sets the text used as the toolbar title.
     */
    protected void setTitleText(String title) {
        this.title = title;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyStatusBarColor(this, R.color.common_status_bar_bg);
        context = this;
        initView();
        initToolbar();
    }
}
