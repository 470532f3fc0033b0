/*
 * Shows a vertical list of product entries built from the launching intent. onCreate colors the
 * status bar, sets the layout, turns the intent's integer codes into NeroAdvEntity items, and then
 * builds the toolbar and the list. Loading comes before initViews so the adapter is handed the
 * filled list. A tablet resource flag picks MirrorPanel as the adapter, and otherwise
 * BrowserMirrorManager is used.
 */
package com.obtazo.uicommon.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.uicommon.customcontroller.NeroAdvertisement.NeroAdvEntity;

import products.BrowserMirrorManager;
import products.MirrorPanel;

import java.util.ArrayList;
import java.util.List;

public class ExploreNeroProductsActivity extends AppCompatActivity {
    private String appName;
    /**
     * Filled by loadProducts in the order of the intent's codes and passed to whichever adapter
     * initViews creates.
     */
    private List<NeroAdvEntity> advEntities = new ArrayList<>();
    private RecyclerView recyclerView;
    private BrowserMirrorManager phoneAdapter;
    private MirrorPanel tabletAdapter;

    /**
     * Expects a "products" integer list extra. Each code is mapped through UserCase.fromInt and
     * combined with the "AppName" extra, so a list of three codes yields three entries in the same
     * order.
     */
    private void loadProducts() {
        Intent intent = getIntent();

        appName = intent.getStringExtra("AppName");
        List<Integer> nums = intent.getIntegerArrayListExtra("products");
        for (int i = 0; i < nums.size(); i++) {
            NeroAdvEntity.UserCase uc = NeroAdvEntity.UserCase.fromInt(nums.get(i));
            NeroAdvEntity adv = NeroAdvEntity.createForUseCase(this, uc, appName);
            advEntities.add(adv);
        }
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.common_nero_products);
        toolbar.setTitleTextColor(getResources().getColor(R.color.black));
        toolbar.setNavigationIcon(R.mipmap.ic_back_arrow);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Only one of phoneAdapter and tabletAdapter is created here, and the other stays null for
        // the life of the activity.
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // The choice is read from resources once, when the activity is created.
        boolean isPad = getResources().getBoolean(R.bool.isTablet);
        if (isPad) {
            tabletAdapter = new MirrorPanel(this);
            recyclerView.setAdapter(tabletAdapter);
            tabletAdapter.setData(advEntities);
        } else {
            phoneAdapter = new BrowserMirrorManager(this);
            recyclerView.setAdapter(phoneAdapter);
            phoneAdapter.setData(advEntities);
        }
    }

    /**
     * Works like the base activity's version, except that a failure prints the stack trace instead
     * of logging it.
     */
    public void applyStatusBarColor(Activity activity, int color){
        try {
            Window w = activity.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(activity.getResources().getColor(color));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyStatusBarColor(this, R.color.common_status_bar_bg);
        setContentView(R.layout.activity_explore_nero_products);
        loadProducts();
        initViews();
    }
}
