/*
 * Asks the system for screen-capture consent on behalf of MirrorController and closes itself once
 * answered. onCreate reads the mirror kind and launches the capture prompt with request code 100.
 * onActivityResult hands every answer to the controller before acting on it. Consent with data
 * records the real display size and starts the client or browser mirror; anything else stops
 * mirroring and shows a toast.
 */
package com.obtazo.swiftlink.mirror.activity;

import app.util.ToastHelper;

import app.mirror.PeerType;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.core.MirrorController;

import org.apache.log4j.Logger;

/**
 * create for get the media project
 */

public class MirrorPermissionActivity extends Activity{
    private Logger logger = Logger.getLogger("MirrorPermissionActivity");
    private PeerType mirrorType;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logger.info("onActivityResult:" + requestCode );
        // Only results for request 100 are handled, but the activity finishes either way.
        if(requestCode == 100)
        {
            MirrorController mirrorController = MirrorController.getInstance();
            logger.info("get mirror permission successfully");
            // The controller gets the raw result first, denials included, before the branch below.
            mirrorController.onActivityResult(resultCode,data,mirrorType);

            if(resultCode == RESULT_OK  && data != null)
            {
                //start to mirror
                logger.info("get mirror permission successfully");
                BrowserMirrorActivity.permissionGranted = true;
                Display defaultDisplay  =  getWindowManager().getDefaultDisplay();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                // getRealMetrics reports the full display size, including areas used by system
                // bars.
                defaultDisplay.getRealMetrics(displayMetrics);
                mirrorController.setDisplayMetrics(displayMetrics);
                // PeerType values other than Client and Browser start nothing here.
                switch (mirrorType){
                    case Client:
                        mirrorController.tryStartMirror();
                        break;
                    case Browser:
                        mirrorController.startBrowserMirror();
                        break;
                }
            }
            else
            {
                logger.info("get mirror permission failed:" + resultCode);
                logger.info("get mirror permission failed:" + data);
                mirrorController.stopMirroring();
                ToastHelper.getInstance().showLongResId(R.string.cannot_mirror);
            }
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The extra is a PeerType ordinal; 0, the default, selects the first constant.
        int type = getIntent().getIntExtra("key_mirror_type", 0);
        mirrorType = PeerType.values()[type];
        try {
            MediaProjectionManager projectionManager =  (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            logger.info("start activity for screen mirror permission.");
            startActivityForResult(projectionManager.createScreenCaptureIntent(), 100);
        }
        catch (Exception e)
        {
            // Failure to show the prompt is reported as result code 0 with no data, the same shape
            // as a cancelled request.
            MirrorController.getInstance().onActivityResult(0,null,mirrorType);
            logger.info("onCreate\uff1a" + e.getMessage());
            ToastHelper.getInstance().showLongResId(R.string.screen_mirror_disable);
            finish();
        }

    }
}
