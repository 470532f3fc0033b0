package com.obtazo.tuneitupcommon.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.tuneitupcommon.viewcontrols.OverheadActionView;

import java.util.Locale;

/**
 * Base for screens that use the shared toolbar. Subclasses add their views through
 * setContentLayout and override shouldShowOverhead to show the overhead banner.
 */
public class ToolbarActivity extends ActivityBase {

    private Toolbar toolbar;
    private LinearLayout contentLayout;
    private ImageView rightImage;
    private OverheadActionView overheadView;


    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        setStatusBarColor(this, R.color.common_status_bar_bg);

        toolbar = findViewById(R.id.toolbar);
        contentLayout = findViewById(R.id.content);
        rightImage = findViewById(R.id.imgRight);
        setSupportActionBar(toolbar);
        setupNavigation();
        // Compares language only, so every "zh" locale hides the right image, whatever its region.
        // INVISIBLE keeps the image's space in the toolbar.
        if (Locale.getDefault().getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage())) {
            rightImage.setVisibility(View.INVISIBLE);
        } else {
            rightImage.setVisibility(View.VISIBLE);
        }


        overheadView = findViewById(R.id.overheadView);
        overheadView.setVisibility(shouldShowOverhead() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every resume so the action bar never shows the activity label.
        toolbar.setTitle("");
        toolbar.getSubtitle();
    }

    protected boolean shouldShowOverhead(){
        return false;
    }

    /**
     * The child fills the content area. Each call adds another child instead of replacing the
     * previous one.
     */
    public void setContentLayout(View childView) {
        ViewGroup.LayoutParams mLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        contentLayout.addView(childView, mLayoutParams);
    }


    private void setupNavigation() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation button only closes this activity.
                finish();
            }
        });
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.common_activity_toolbar;
    }

}
