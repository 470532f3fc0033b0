/*
 * Supplies a shared toolbar frame for screens. initData binds the title, toolbar, content
 * container and buttons from activity_base_toolbar, installs the toolbar as the action bar with
 * its built-in title hidden, and makes the navigation icon finish the activity. Subclasses then
 * fill the content area with setContentLayout and adjust the title, buttons, colours and back
 * handling through the public setters. These setters use the bound views directly, so they need
 * initData to have run first; only the toolbar show and hide calls check for null.
 */
package com.obtazo.swiftlink.mirror.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;

import com.obtazo.swiftlink.mirror.R;

import app.util.UiUtil;

public abstract class BaseToolbarActivity extends TargetConnectActivity {

    private LinearLayout contentContainer;
    private TextView rightText;
    private ImageView leftButton;
    private ImageView extraButton;
    private Toolbar toolbar;

    private TextView titleView;

    /**
     * Gives the navigation icon the back arrow and makes a tap finish the activity; replaceToolbar
     * runs it again so the new toolbar behaves the same way.
     */
    private void setupNavigation() {
        Drawable back = getResources().getDrawable(R.mipmap.nav_back);
        getSupportActionBar().setHomeAsUpIndicator(back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        titleView = findViewById(R.id.toolbar_title);
        toolbar = findViewById(R.id.toolbar);
        contentContainer = findViewById(R.id.content);
        leftButton = findViewById(R.id.toolbar_left_button);
        extraButton = findViewById(R.id.toolbar_extra_model_button);
        rightText = findViewById(R.id.toolbar_right_button);
        // The toolbar becomes the action bar first, so the getSupportActionBar calls that follow
        // configure it.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        setupNavigation();
        UiUtil.getInstance2(this);
    }

    @Override
    protected int getConnectType() {
        return 0;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void hideBackButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    public void hideLeftButton() {
        leftButton.setVisibility(View.GONE);
    }

    public void hideToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_base_toolbar;
    }

    @Override
    protected int getStatusBarViewId() {
        return R.id.statusBarView;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Replaces the finish-on-tap behaviour: the navigation icon and the system back press both
     * call the callback instead, and with a null callback both do nothing. Each call adds another
     * back-pressed callback tied to this activity's lifecycle, and the dispatcher runs the most
     * recently added enabled one.
     */
    public void setBackAction(NavigationCallback callback) {
        Drawable back = getResources().getDrawable(R.mipmap.nav_back);
        getSupportActionBar().setHomeAsUpIndicator(back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (callback != null) {
                    callback.onTriggered();
                }
            }
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (callback != null) {
                    callback.onTriggered();
                }
            }
        });
    }

    @Override
    public void setTitle(int title) {
        titleView.setText(title);
    }

    public void setTitleRes(int title) {
        // Sets the action bar's own title, which stays invisible while initData's
        // setDisplayShowTitleEnabled(false) is in effect; setTitle writes the visible title view.
        getSupportActionBar().setTitle(title);
    }

    public void setContentLayout(int layoutId) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The view is inflated without a parent and then added with MATCH_PARENT params, so it
        // fills the container; removeAllViews keeps only one content view at a time.
        View view = inflater.inflate(layoutId, null);
        view.setBackgroundColor(getColor(R.color.bg_gray_white));
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        contentContainer.removeAllViews();
        contentContainer.addView(view, params);
    }


    public void setLeftButtonEnabled(boolean enabled) {
        leftButton.setEnabled(enabled);
        // A disabled button is drawn at alpha 150 of 255, about 59 percent opacity.
        int alpha = enabled ? 255 : 150;
        leftButton.setImageAlpha(alpha);
    }

    public void setTitleText(String title) {
        // Null or empty text is ignored, and the previous title stays.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }

    public void setTitleClickListener(View.OnClickListener listener) {
        titleView.setOnClickListener(listener);
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

    public void replaceToolbar(int toolBarId) {
        // The old toolbar is hidden before the field is reassigned. A listener that setBackAction
        // put on the old toolbar does not carry over, because setupNavigation restores
        // finish-on-tap.
        hideToolbar();
        toolbar = findViewById(toolBarId);
        setSupportActionBar(toolbar);
        setupNavigation();
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    public void setToolbarBackground(Drawable background) {
        toolbar.setBackground(background);
    }

    public void setToolbarColor(int colorRes) {
        // colorRes is a colour resource id; it is resolved here for the toolbar and passed
        // unresolved to setStatusBarColor.
        toolbar.setBackgroundColor(getColor(colorRes));
        setStatusBarColor(this, colorRes);
    }

    public void showLeftButton() {
        leftButton.setVisibility(View.VISIBLE);
    }

    public void setLeftButton(int resId, View.OnClickListener listener) {
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setImageDrawable(getResources().getDrawable(resId));
        leftButton.setOnClickListener(listener);
    }

    public void setRightText(String text, View.OnClickListener listener) {
        rightText.setVisibility(View.VISIBLE);
        rightText.setText(text);
        rightText.setOnClickListener(listener);
    }

    public void showToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    public interface NavigationCallback {
        void onTriggered();
    }
}
