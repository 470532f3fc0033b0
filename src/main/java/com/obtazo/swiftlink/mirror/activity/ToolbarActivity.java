/*
 * Base activity that puts a custom toolbar above a content container and lets subclasses fill that
 * container and adjust the toolbar. bindViews looks up the views, installs the toolbar as the
 * support action bar with its built-in title hidden, and makes the navigation arrow finish the
 * activity. Subclasses then call addContentLayout and the title or right-button setters. Titles go
 * into a separate TextView rather than the action bar title. The navigation listener can be
 * swapped with setNavigationCallback or reset by replaceToolbar.
 */
package com.obtazo.swiftlink.mirror.activity;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.util.UiUtil;

public class ToolbarActivity extends ActivityBase {

    /**
     * Callback for setNavigationCallback. It runs in place of the default finish when the
     * navigation arrow is tapped.
     */
    public interface NavigationClickListener {

        void onNavigationClick();
    }

    private Toolbar toolbar;
    private ImageView rightButton;
    private LinearLayout contentContainer;
    private TextView titleView;
    private TextView rightTextView;

    /**
     * Sends the activity title to the toolbar's own TextView, because bindViews disables the
     * action bar title.
     */
    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    public void setTitleColor(int color){
        titleView.setTextColor(color);
    }


    public void setToolbarBackground(Drawable drawable){
        toolbar.setBackground(drawable);
    }

    public void setTitleBold(){
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_toolbar;
    }

    /**
     * The lookups must run before setSupportActionBar, and getSupportActionBar returns this
     * toolbar's bar only after that call. Subclasses that override this method should call super
     * first.
     */
    @Override
    protected void bindViews(Bundle savedInstanceState) {
        titleView = findViewById(R.id.title);
        toolbar = findViewById(R.id.toolbar);
        contentContainer = findViewById(androidx.transition.R.id.content);
        rightButton = findViewById(R.id.btn_right);
        rightTextView = findViewById(R.id.txt_right);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        setupNavigation();
        UiUtil.init(ToolbarActivity.this);
    }

    /**
     * Default navigation: tapping the left arrow closes this activity.
     */
    private void setupNavigation() {
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_left);
        this.getSupportActionBar().setHomeAsUpIndicator(upArrow);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Replaces the finish-on-tap listener set by setupNavigation. With a null listener, tapping
     * the arrow does nothing.
     */
    public void setNavigationCallback(final NavigationClickListener listener) {
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_left);
        this.getSupportActionBar().setHomeAsUpIndicator(upArrow);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onNavigationClick();
            }
        });
    }


    public void setRightIcon(int rightButtonId, View.OnClickListener onClickListener) {
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setImageDrawable(getResources().getDrawable(rightButtonId));
        rightButton.setOnClickListener(onClickListener);
    }

    public void showTxtRight(int textId, View.OnClickListener onClickListener) {
        rightTextView.setVisibility(View.VISIBLE);
        rightTextView.setText(textId);
        rightTextView.setOnClickListener(onClickListener);
    }

    public void showRightButton() {
        rightButton.setVisibility(View.VISIBLE);
    }

    public void hideRightButton() {
        rightButton.setVisibility(View.GONE);
    }

    /**
     * A disabled button is drawn at alpha 150 of 255, about 59% opacity, so it looks dimmed while
     * it ignores taps.
     */
    public void setRightEnabled(boolean enabled) {
        rightButton.setEnabled(enabled);
        int colorAlpha = enabled ? 255 : 150;
        rightButton.setImageAlpha(colorAlpha);
    }

    public void showToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    public void hideToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * A null or empty title is ignored, and the previous text stays.
     */
    public void setTitleText(String title) {
        if (!TextUtils.isEmpty(title))
            titleView.setText(title);
    }

    /**
     * Inflating with a null parent drops the layout's own root layout params, so MATCH_PARENT in
     * both directions is applied here. Each call appends another child to the container.
     */
    public void addContentLayout(int layoutId) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View contentView = layoutInflater.inflate(layoutId, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentContainer.addView(contentView, params);
    }

    /**
     * The old toolbar is hidden before the field is reassigned, because hideToolbar acts on the
     * current field. Navigation and title hiding are then set up again for the new action bar. As
     * a result, the arrow goes back to finishing the activity even if setNavigationCallback was
     * used earlier.
     */
    public void replaceToolbar(int toolbarId) {
        hideToolbar();
        toolbar = findViewById(toolbarId);
        setSupportActionBar(toolbar);
        setupNavigation();
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void enableHomeAsUp() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void disableHomeAsUp() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }
    
    public void setHomeIndicator(int indicatorRes) {
        getSupportActionBar().setHomeAsUpIndicator(indicatorRes);
    }
}
