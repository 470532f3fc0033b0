/*
 * Base activity for the main screens: a toolbar plus a navigation drawer whose radio buttons
 * switch between those screens. bindViews looks up the views and shows the shop entry only when
 * payments are supported. It also installs the toolbar with a drawer-opening navigation button and
 * checks the radio that matches the running subclass. initRateListener then attaches the radio,
 * drawer and button listeners. Choosing another screen in the drawer starts it and finishes the
 * current one, so these screens replace each other, while settings, shop and feedback open on top.
 * The drawer icon follows the mirrorApp navigation flag and is rebuilt whenever the drawer opens.
 */
package com.obtazo.swiftlink.mirror.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import analytics.Analytics;

import com.obtazo.swiftlink.mirror.pay.PaymentManager;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.uicommon.feedback.CreateTicketActivity;
import com.obtazo.swiftlink.mirror.util.UiUtil;

public class ToolbarWithDrawerActivity extends ActivityBase {

    private View headerView;
    private View settingsView;
    private View shopView;
    private ImageButton feedbackButton;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private TextView titleView;
    private LinearLayout contentContainer;
    private ImageButton backButton;

    private RadioButton navMirrorRadio;
    private RadioButton navMediaRadio;
    private RadioButton navFileRadio;
    private RadioButton navGalleryRadio;
    private RadioButton navYouTubeRadio;

    /**
     * Picks the checked or unchecked drawer icon from mirrorApp.isNavigationShown(). Callers
     * rebuild it right after setShowNavigation so the toolbar reflects the current flag.
     */
    private Drawable getDrawerIcon() {
        int iconId = mirrorApp.isNavigationShown() ? R.drawable.brick_ic_mc_checked : R.drawable.brick_ic_mc_unchecked;
        return getResources().getDrawable(iconId);
    }

    /**
     * Each drawer target starts its activity and then finishes this one, so drawer screens do not
     * pile up on the back stack.
     */
    public void openMirrorScreen() {
        Analytics.logNavigationMirrorFunction("Mirror_Screen");
        startActivity(new Intent(ToolbarWithDrawerActivity.this, MainActivity.class));
        finish();
    }
    public void openYouTube(){
        Analytics.logNavigationMirrorFunction("YouTube");
        startActivity(new Intent(ToolbarWithDrawerActivity.this, YouTubeActivity.class));
        finish();
    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {

        setWindowStatusBarColor(ToolbarWithDrawerActivity.this, R.color.blue_bg);

        drawerLayout = findViewById(R.id.drawer_layout);
        headerView = findViewById(R.id.header);
        settingsView = findViewById(R.id.btn_settings);
        shopView = findViewById(R.id.btn_shop);
        titleView = findViewById(R.id.title);
        toolbar = findViewById(R.id.toolbar);
        contentContainer = findViewById(androidx.transition.R.id.content);
        feedbackButton = findViewById(R.id.btn_feedback);
        navMirrorRadio = findViewById(R.id.nc_rd_mirror_screen);
        navMediaRadio = findViewById(R.id.nc_rd_mirror_medias);
        navFileRadio = findViewById(R.id.nc_rd_file_transfer);
        navGalleryRadio = findViewById(R.id.nc_rd_digital_gallery);
        navYouTubeRadio = findViewById(R.id.nc_rd_youtube);
        backButton = findViewById(R.id.btn_back);

        // The shop entry is shown only if the payment provider is ready when the views are bound.
        boolean isProviderReady = PaymentManager.getInstance().isSupportPayment();
        setShopVisible(isProviderReady);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        setupNavigation();
        // Checks the radio that matches this subclass. If navCheckListener were already attached,
        // this check would start the same screen again and finish this one.
        selectNavItem(this);
        UiUtil.init(ToolbarWithDrawerActivity.this);
    }

    /**
     * Only the checked event acts, so a radio being unchecked triggers nothing. The id comparisons
     * pick the target: tapping the file transfer radio matches navFileRadio and calls
     * openFileTransfer.
     */
    private CompoundButton.OnCheckedChangeListener navCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                final int id = buttonView.getId();

                if (id == navMediaRadio.getId()) {
                    openMirrorMedia();
                }
                if (id == navFileRadio.getId()) {
                    openFileTransfer();
                }
                if (id == navMirrorRadio.getId()) {
                    openMirrorScreen();
                }
                if (id == navGalleryRadio.getId()) {
                    openDigitalGallery();

                }
                if (id == navYouTubeRadio.getId()){
                    openYouTube();
                }
            }
        }
    };

    @Override
    protected void initRateListener() {
        navMediaRadio.setOnCheckedChangeListener(navCheckListener);
        navMirrorRadio.setOnCheckedChangeListener(navCheckListener);
        navGalleryRadio.setOnCheckedChangeListener(navCheckListener);
        navYouTubeRadio.setOnCheckedChangeListener(navCheckListener);
        navFileRadio.setOnCheckedChangeListener(navCheckListener);
		
        // Settings, shop and feedback start without finishing this activity, so going back returns
        // to the current drawer screen.
        settingsView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startActivity(new Intent(ToolbarWithDrawerActivity.this, SettingActivity.class));
            }
        });

        shopView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startActivity(new Intent(ToolbarWithDrawerActivity.this, ShopActivity.class));
            }
        });

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int state) {
            }

            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            // Opening the drawer by swiping records the navigation flag and refreshes the icon,
            // the same as tapping the navigation button in setupNavigation does.
            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                mirrorApp.setShowNavigation();
                getSupportActionBar().setHomeAsUpIndicator(getDrawerIcon());
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
            }
        });

        feedbackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startActivity(new Intent(ToolbarWithDrawerActivity.this, CreateTicketActivity.class));
            }
        });

        // The YouTube entry is hidden in the drawer, but selectNavItem still checks it when the
        // running activity is YouTubeActivity.
        navYouTubeRadio.setVisibility(View.GONE);

    }

    /**
     * Uses the runtime class, so a subclass of one of these screens also checks that screen's
     * radio. An activity that matches none of them checks nothing.
     */
    protected void selectNavItem(ActivityBase activity) {
        if (activity instanceof MainActivity) {
            navMirrorRadio.setChecked(true);
        } else if (activity instanceof MirrorMediaActivity) {
            navMediaRadio.setChecked(true);
        } else if (activity instanceof FileSendActivity) {
            navFileRadio.setChecked(true);
        } else if (activity instanceof DigitalGalleryActivity) {
            navGalleryRadio.setChecked(true);
        } else if (activity instanceof YouTubeActivity){
            navYouTubeRadio.setChecked(true);
        }
    }

    /**
     * setNavigation calls this again to restore the drawer button after setBackArrow, re-enabling
     * the home-as-up button that setBackArrow turned off.
     */
    public void setupNavigation() {
        this.getSupportActionBar().setHomeAsUpIndicator(getDrawerIcon());
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mirrorApp.setShowNavigation();
                getSupportActionBar().setHomeAsUpIndicator(getDrawerIcon());
                drawerLayout.openDrawer(Gravity.START);
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_toolbar_drawer;
    }

    /**
     * Writes into the toolbar's own title TextView, because bindViews disables the built-in action
     * bar title.
     */
    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    public void openMirrorMedia() {
        Analytics.logNavigationMirrorFunction("Mirror_Medias");
        startActivity(new Intent(ToolbarWithDrawerActivity.this, MirrorMediaActivity.class));
        finish();
    }

    public void openFileTransfer() {
        Analytics.logNavigationMirrorFunction("File_Transfer");
        startActivity(new Intent(ToolbarWithDrawerActivity.this, FileSendActivity.class));
        finish();
    }

    public void openDigitalGallery() {
        startActivity(new Intent(ToolbarWithDrawerActivity.this, DigitalGalleryActivity.class));
        finish();
    }

    /**
     * Inflates directly into the content container, so the layout keeps the layout params its XML
     * declares for that container.
     */
    public void setContentLayout(int layoutId) {
        getLayoutInflater().inflate(layoutId, contentContainer, true);
    }

    /**
     * The action button is not kept in a field, so it is looked up on every call.
     */
    public void showRightActionButton(boolean show) {
        findViewById(R.id.btnAction).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** The toolbar's back arrow in place of the drawer button. */
    public void setBackArrow(View.OnClickListener listener) {
        // Turning off home-as-up removes the drawer button, leaving backButton as the only
        // navigation control. setNavigation undoes both changes.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(listener);
    }

    /** The drawer button again in place of the back arrow. */
    public void setNavigation() {
        backButton.setVisibility(View.GONE);
        setupNavigation();
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden shop entry takes no space in the drawer.
     */
    protected void setShopVisible(boolean visible) {
        shopView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

}
