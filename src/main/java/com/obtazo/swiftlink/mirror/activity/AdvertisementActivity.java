/*
 * Acts as the launch screen that decides where the app goes next. onCreate notes whether the task
 * was started from a link with a given scheme, closes when it is not the task root, and switches
 * to full screen. It then either forwards the launch extras to ProtocolActivity until the
 * agreement is accepted, or initializes the app and hands off to MainActivity. goToMainActivity is
 * the single path to MainActivity, and the static mainShown flag, reset in onCreate, stops it from
 * launching twice. A permission result triggers fetchAD, which posts a fallback to MainActivity
 * for when adFinished stays false, and onResume also moves on once adFinished is set.
 */
package com.obtazo.swiftlink.mirror.activity;

import app.util.AgreementPrefs;
import app.util.NotchDetector;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;
import com.obtazo.swiftlink.mirror.protocol.ProtocolActivity;

import java.util.List;

import org.apache.log4j.Logger;

public class AdvertisementActivity extends Activity {
    private final int minSplashMs = 2000;
    private final int adTimeoutMs = 5000;       // 广告加载超时时间

    private final int maxRetry = 5;
    private final int windowFlags = WindowManager.LayoutParams.FLAG_FULLSCREEN;

    private Handler handler = new Handler(Looper.getMainLooper());
    private long fetchStartTime = 0;
    public boolean adFinished = false;
    public boolean reserved = false;
    private Logger logger = Logger.getLogger("AdvertisementActivity");
    public static Boolean finishOnResume = false;
    public static boolean skipAd = false;
    public static boolean adEnabled = true;
    public static boolean adShowing = false;
    public static boolean mainShown = false;
    String tag = "AdvertisementActivity D";
    public static boolean adShown;
    public static boolean isShowOpenAd = false;

    /**
     * 获取真实 intent
     */
    private Intent getRealIntent() {
        // Reads the root intent of the first entry in this app's task list rather than
        // getIntent(). It is returned only when it is an ACTION_VIEW with data, and otherwise
        // null. Errors from the ActivityManager lookup are logged and also give null.
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> appTasks = manager.getAppTasks();
            if (null != appTasks && !appTasks.isEmpty()) {
                ActivityManager.AppTask task = appTasks.get(0);
                ActivityManager.RecentTaskInfo recentTaskInfo = task.getTaskInfo();
                if (recentTaskInfo != null && recentTaskInfo.baseIntent != null) {
                    Intent realIntent = recentTaskInfo.baseIntent;
                    if (Intent.ACTION_VIEW.equals(realIntent.getAction())) {
                        if (realIntent.getData() != null) {
                            return realIntent;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("Exception on AdvertisementActivity - getRealIntent; ex = " + ex.getMessage());
        }
        return null;
    }

    /**
     * Called only from onRequestPermissionsResult. When skipAd is false it sets adShown and posts
     * a fallback that, after adTimeoutMs (5000 ms), goes to MainActivity unless adFinished has
     * become true by then. When skipAd is true it goes there at once.
     */
    private void fetchAD() {
        logger.info("fetchAD");
        fetchStartTime = System.currentTimeMillis();
        if (!skipAd) {
            adShown = true;
            logger.info("loadSplashAD");
            logger.info("Not Google Play, Not Huawei, not HONOR");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    logger.info("Run delay task !");
                    if (!adFinished) {
                        logger.info("goToMainActivity directly1");
                        goToMainActivity(false);
                    }
                }
            }, adTimeoutMs);
        } else {
            logger.info("goToMainActivity directly");
            goToMainActivity(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Two intents are read: the task's root intent for the link check, and this activity's own
        // intent, whose extras are passed on later.
        Intent qrIntent = getRealIntent();
        Intent oriIntent = getIntent();

        if (qrIntent != null) {
            Uri qrUri = qrIntent.getData();
            if (qrUri != null) {
                String uriStr = qrUri.toString();
                // The scheme test ignores case because the whole URI is lower-cased first. A match
                // sets the application-wide startedFromCloudAuthorization flag before any other
                // setup runs.
                if (uriStr.toLowerCase().startsWith("nero1001tvs")) {
                    MirrorApplication.getInstance().startedFromCloudAuthorization = true;
                }
                logger.info("AdvertisementActivity - start app from uri: " + uriStr + "; mIsStartAppFromCloudAuthorization = " + MirrorApplication.getInstance().startedFromCloudAuthorization);
            }
        }

        // A second copy of this screen launched on top of an existing task closes at once, unless
        // its intent carries the URI_LIST_KEY extra.
        if (!this.isTaskRoot() && !oriIntent.hasExtra("URI_LIST_KEY")) {
            finish();
            return;
        }

        try {
            // These static flags outlive any single instance, so they are reset for this launch.
            // Otherwise a MainActivity shown earlier would make goToMainActivity return without
            // starting it.
            adShowing = false;
            mainShown = false;
            Window window = getWindow();
            window.setFlags(windowFlags, windowFlags);
            //适配刘海屏
            if (NotchDetector.hasNotch(this)) {
                //适配Android 9.0 刘海屏的耳朵 屏
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                // layoutInDisplayCutoutMode only exists from API 28, so it sits behind the version
                // check, while the system UI flags apply to any notched device.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                }
                getWindow().setAttributes(attributes);
                int flag = window.getDecorView().getSystemUiVisibility()
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                window.getDecorView().setSystemUiVisibility(flag);
            }
            setContentView(R.layout.activity_ad);

            // Without an accepted agreement, the launch extras are copied into the
            // ProtocolActivity intent so they are kept. This screen then finishes without
            // initializing the app.
            if (!AgreementPrefs.getInstance(this).isAgree()) {
                Intent privacyIntent = new Intent(this, ProtocolActivity.class);
                Bundle oriBundle = new Bundle();
                if (oriIntent != null && oriIntent.getExtras() != null) {
                    oriBundle.putAll(oriIntent.getExtras());
                }
                privacyIntent.putExtras(oriBundle);
                startActivity(privacyIntent);

                finish();
                return;
            } else {
                logger.info("ProtocolActivity END");
                MirrorApplication.getInstance().initApp();
                PaymentManager.getInstance().setUserPrivacyState(true);
                logger.info("MirrorApplication init  END");
            }

            goToMainActivity(false);

        } catch (Exception e) {
            e.printStackTrace();
            MirrorApplication.getInstance().initApp();
            String stackTraceString = Log.getStackTraceString(e);
            logger.info("test ad goToMainActivity exception : \n " + stackTraceString);
            goToMainActivity(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.debug("AdvertisementActivity onDestroy");
        // Removes the pending fallback posted by fetchAD, so it cannot call goToMainActivity after
        // this activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //屏蔽Home键
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Synchronized so that two concurrent callers cannot both pass the mainShown check. The
     * top-activity checks only log. When isCache is false, it returns early while an ad is showing
     * and unfinished. Otherwise it sets mainShown, copies this intent's extras into the
     * MainActivity intent, starts it and finishes.
     */
    private synchronized void goToMainActivity(boolean isCache) {
        Activity topActivity = MirrorApplication.getInstance().getCurrentActivity();
        if (topActivity != null) {
            logger.info("topActivity LocalClassName:" + topActivity.getLocalClassName());
            if (topActivity.equals(MainActivity.class) || topActivity.getLocalClassName().contains("MainActivity")) {
                logger.info("goToMainActivity again");
            } else if (!topActivity.getLocalClassName().contains("gms.ads.") && !topActivity.equals(this)) {
                logger.info("goToMainActivity TopActivity is not AdvertisementActivity");
            }
        }
        if (mainShown) {
            logger.info("goToMainActivity MainActivity is show");
            return;
        } else if (!isCache && adShowing && !adFinished) {
            logger.info("goToMainActivity ad is show");
            return;
        } else {
            logger.info("goToMainActivity success");
            mainShown = true;
            Intent intent = new Intent(AdvertisementActivity.this, MainActivity.class);
            if (getIntent() != null && getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            startActivity(intent);
            finish();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MirrorApplication.getInstance().onPermissionsDenied(permissions, grantResults);
        // Denied permissions are reported first, then every permission in the request is marked as
        // requested, granted or not. After that the ad step starts.
        for (int i = 0; i < permissions.length; i++) {
            MirrorApplication.getInstance().setPermissionRequested(permissions[i]);
        }
        fetchAD();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing happens on resume until adFinished is set. After that, finishOnResume decides
        // between just closing and going on to MainActivity.
        if (adFinished) {
            if (finishOnResume) {
                finish();
            } else {
                logger.info("test ad goToMainActivity onResume");
                goToMainActivity(false);
            }
        }
    }
}
