/*
 * Accepts files shared from other apps, shows a confirmation dialog for them, and on confirmation
 * passes their URIs to AdvertisementActivity. The adLaunched flag links the pieces. Once it is
 * set, dismissing the dialog no longer finishes the activity; instead, returning to it in onResume
 * does. If the dialog is closed without confirming, the activity finishes straight away.
 */
package com.obtazo.swiftlink.mirror.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.popup.ClickCallback;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.ui.Dialog.FileShareReceiverDialog;

import java.util.ArrayList;

public class ShareReceiverActivity extends AppCompatActivity {
    /**
     * Filled once from the launching intent, then handed both to the dialog and to
     * AdvertisementActivity.
     */
    private final ArrayList uriList = new ArrayList<Uri>();
    private FileShareReceiverDialog shareDialog;
    private boolean adLaunched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_receiver);

        MirrorApplication.getInstance().initApp();

        collectShareUris(getIntent());
        showShareDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is false on the first resume after onCreate, so the activity finishes only when the
        // user comes back after the advertisement was started.
        if (adLaunched) {
            finish();
        }
    }

    /**
     * A null intent, or any action other than the two send actions, leaves the list empty; the
     * dialog is still shown with no URIs. Missing stream extras are skipped instead of being added
     * as null.
     */
    private void collectShareUris(Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();

        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action))
            return;

        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            if (list != null) {
                uriList.addAll(list);
            }
        } else {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            if (uri != null) {
                uriList.add(uri);
            }
        }
    }

    private void showShareDialog() {
        View toastRoot = findViewById(R.id.toast_view);

        // Posting defers building and showing the dialog until after onCreate has returned,
        // running on the main thread.
        toastRoot.post(new Runnable() {
            @Override
            public void run() {
                shareDialog = new FileShareReceiverDialog();
                shareDialog.setUris(uriList);

                shareDialog.setActionListener(new ClickCallback() {
                    @Override
                    public void onSingleClick(View view) {
                        // Launching first sets adLaunched before the dismissal triggers
                        // onDismissed, so that callback does not finish the activity.
                        launchAdvertisement();
                        shareDialog.dismissAllowingStateLoss();
                    }
                });

                shareDialog.setDismissListener(new FileShareReceiverDialog.DismissListener() {
                    @Override
                    public void onDismissed() {
                        if (!adLaunched){
                            finish();
                        }
                    }
                });
                shareDialog.showNow(getSupportFragmentManager(), "FileShareReceiverDialog");
            }
        });
    }

    private void launchAdvertisement() {
        adLaunched=true;

        Bundle data = new Bundle();
        // The receiving activity reads the URIs under URI_LIST_KEY.
        data.putParcelableArrayList("URI_LIST_KEY", uriList);

        Intent intent = new Intent(this, AdvertisementActivity.class);
        intent.putExtras(data);
        startActivity(intent);
    }
}
