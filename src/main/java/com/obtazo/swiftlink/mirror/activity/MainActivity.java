/*
 * Home screen that builds a blurred header from drawable resources, wires the menu tiles, scan
 * button and device list to other activities, and decides when purchase dialogs appear. Setup runs
 * through the inherited hooks initData, initViews and initListeners, and setupBlurBackground
 * defers its cropping until the header views are measured. The flags isVisible, canShowAdDialog
 * and buyAdDialogShowed are shared by the lifecycle callbacks, the startActivity override and
 * checkPurchaseState, which LiveData observers registered in onResume rerun. Each intent, whether
 * read on resume or delivered as a new intent, is checked first for a mirror target and then for a
 * URI list to forward. Dialog results arrive through onFragmentResult and handleDialogAction, and
 * activity results through onActivityResult, whose request codes tie back to launches made here.
 */
package com.obtazo.swiftlink.mirror.activity;

import com.obtazo.swiftlink.mirror.service.model.NeroMessage;
import analytics.AnalyticsManager;
import app.crashlog.CrashHandler;
import app.popup.ClickCallback;
import app.purchase.BuyAdDialog;
import app.purchase.BuyOnBoardingDialog;
import app.purchase.PurchaseBase;
import app.util.AppUtil;
import app.util.DeviceInfo2;
import app.util.NetworkMonitor;
import com.obtazo.swiftlink.mirror.util.PermissionUtil;
import app.util.ToastHelper;
import app.util.UiUtil;

import devicelist.DeviceListPresenter;
import devicelist.ListAdapterFactory;


import com.obtazo.swiftlink.mirror.service.NeroServiceManager;

import dlna.DlnaManager;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.Account.AccountManager;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchServiceManager;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;
import com.obtazo.swiftlink.mirror.remoteControl.RemoteControlDeviceActivity;
import com.obtazo.swiftlink.mirror.service.model.EventAppStart;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;
import com.obtazo.swiftlink.mirror.ui.Dialog.PairDialog;
import com.obtazo.swiftlink.mirror.ui.Dialog.TargetDeviceProvider;
import com.obtazo.swiftlink.mirror.ui.Dialog.inputdialog.IpInputDialog;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as its own TargetDeviceProvider, handing out the target built from a typed IP and port,
 * and as the device list's ItemSelectListener, receiving menu codes in onMenuItemSelected.
 */
public class MainActivity extends TargetConnectActivity implements TargetDeviceProvider, DeviceListPresenter.ItemSelectListener {
    private Logger mainLogger = Logger.getLogger("MainActivity");
    private RecyclerView recyclerView;
    private ConstraintLayout topLayout;
    private ScrollView scrollView;
    private TextView helpText;
    private DeviceListPresenter listAdapter;
    private ImageView scanButton;
    private ImageView backgroundImage;
    private View blurTargetView;
    private ConstraintLayout blurSourceLayout;
    private CardView cardView;
    private ConstraintLayout mirrorMenuItem;
    private ConstraintLayout receiverMenuItem;
    private ImageView profileButton;
    /**
     * Time of the first press in a back-press pair; 0 means none is pending, so the next press
     * always opens a new two-second window.
     */
    private long lastBackPressTime = 0;
    private int retryCount = 1;
    /**
     * True between onResume and onPause; both dialog branches of checkPurchaseState require it.
     */
    private boolean isVisible = false;
    private Handler mainHandler;
    /**
     * Starts true and is only ever cleared in this class (on pause, after the purchase toast, when
     * the isChinaBuild dialog opens), so the purchase toast shows at most once per activity
     * instance.
     */
    private boolean canShowAdDialog = true;
    protected long lastResumeTime = 0;
    private boolean dialogStarted = false;
    /**
     * Set once a buy dialog opens or any activity is launched through startActivity, and never
     * reset here, so after that checkPurchaseState opens no further buy dialog for this instance.
     */
    private boolean buyAdDialogShowed = false;
    private PaymentManager paymentManager = PaymentManager.getInstance();
    /**
     * One-shot task scheduled in initData; Timer runs it on its own background thread, not the UI
     * thread.
     */
    private TimerTask subscribeTask = null;
    private Timer subscribeTimer = null;
    private String logTag = "FunctionFragment";
    private LinearLayout selectDeviceLayout;
    private boolean hasCheckedLogin = false;
    private IpInputDialog ipInputDialog;
    /**
     * Target built from a typed IP and port in onFragmentResult and returned by getTargetDevice;
     * null until the user enters one.
     */
    private TargetDeviceInfo targetDeviceInfo = null;
    /**
     * Composite header image from createHeaderBitmap; setupBlurBackground crops both the card
     * background and the blurred overlay from it.
     */
    private Bitmap headerBitmap = null;
    /**
     * Bundle key under which the notification dialog carries the request code used when opening
     * notification settings.
     */
    private String notificationRequestCodeKey = "NotificationDialogRequestCode";

    private void startSelectDeviceActivity() {
        startActivity(SelectDeviceActivity.createFileSendIntent(MainActivity.this));
    }

    /**
     * Does nothing until purchase info has been fetched and SKUs are loaded. The branches then run
     * in order: a visible isChinaBuild screen with no dialog shown yet and no VIP opens the buy
     * dialog and returns; an account or ad-remove purchase shows the success toast once; a
     * non-China build passing the next checks opens the dialog if a purchase is still needed;
     * finally any VIP or ad-free state resets show counters and closes open buy dialogs.
     * Synchronized on the activity, as is closeBuyDialog.
     */
    private synchronized void checkPurchaseState() {
        boolean fetched = PaymentManager.getInstance().hasFetchPurchasedInfo().getValue();
        boolean hasSkus = PurchaseBase.hasSkus.getValue();
        boolean hasADRemoveBought = MirrorApplication.getInstance().isVipOrAdFree();
        mainLogger.info("isFetched:" + fetched + " hasBoughtADRemove:" + (hasADRemoveBought) + " mIsVisible:" + isVisible + "  buyAdDialogShowed:" + buyAdDialogShowed
                + "  hasADRemoveBoughtByAcc:" + MirrorApplication.getInstance().isAccountVip() + "  hasADRemoveBoughtBySubs:" + MirrorApplication.getInstance().isAdRemoveBought());

        if (fetched && hasSkus) {
            if (MirrorApplication.getInstance().isChinaBuild() && isVisible && !buyAdDialogShowed && !MirrorApplication.getInstance().isVipOrAdFree()) {
                buyAdDialogShowed = true;
                canShowAdDialog = false;
                showBuyDialog();
                return;
            }
            if (hasADRemoveBought && (MirrorApplication.getInstance().isAccountVip() || MirrorApplication.getInstance().isAdRemoveBought())) {
                if (canShowAdDialog) {
                    canShowAdDialog = false;
                    ToastHelper.getInstance().showShortResId(R.string.purchase_successful);
                }

            }
            // checkLogin(false) is evaluated only when the two checks before it pass, because &&
            // short-circuits.
            if (!MirrorApplication.getInstance().isChinaBuild() && MirrorApplication.getInstance().isWeChatInstalled() && AccountManager.getInstance().checkLogin(false) && isVisible && !buyAdDialogShowed && !MirrorApplication.getInstance().isVipOrAdFree()) {
                if (MirrorApplication.getInstance().needsPurchase()) {
                    buyAdDialogShowed = true;
                    showBuyDialog();
                    return;
                }
            }
            // Runs whenever neither dialog branch returned, so buy dialogs left open from an
            // earlier check are closed once the user becomes ad-free.
            if (hasADRemoveBought || MirrorApplication.getInstance().isVipOrAdFree()) {
                MirrorApplication.getInstance().resetShowTimes();
                // Dismissal is posted through a view, so it runs later on the UI thread's queue
                // rather than inside this check.
                backgroundImage.post(new Runnable() {
                    @Override
                    public void run() {
                        closeBuyDialog();
                    }
                });
            }
        }
    }

    /**
     * Returns a filtered copy of the whole bitmap scaled by the same factor on both axes;
     * createBitmap applies the matrix to the full source rectangle, so a 1000x400 bitmap at 0.8
     * comes back 800x320.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float scaleFactor) {
        float width = bitmap.getWidth() * 1f;
        float height = bitmap.getHeight() * 1f;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleFactor, scaleFactor);

        return Bitmap.createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, true);
    }

    /**
     * Paints an anti-aliased rounded rectangle as a mask, then draws the bitmap with SRC_IN so
     * only pixels inside the mask survive and the corners stay transparent. The output uses
     * ARGB_4444, which keeps alpha for the corners at four bits per channel.
     */
    private Bitmap roundBitmapCorners(Bitmap bitmap, float radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Posts the URI handling to the view's queue, so the select-device screen is started after the
     * current lifecycle callback returns.
     */
    private void handleIntentLater(Intent intent) {
        backgroundImage.post(() -> openSelectDeviceWithUris(intent));
    }

    private synchronized void closeBuyDialog() {
        mainLogger.info("closeBuyDialog");
        BuyAdDialog.getInstance().dismiss();
        BuyOnBoardingDialog.getInstance().dismiss();
    }

    /**
     * Builds a bitmap as wide as the screen and as tall as the main drawable: the background
     * stretched to screen width, then the logo centered 120dp above the bottom edge. A logo wider
     * than the screen minus 10dp on each side is squeezed to that width at its own height. At
     * density 3 on a 1080px screen the limit is 1020px, so a 1200px logo is drawn 1020px wide at
     * x=30; with a 1500px background and a 200px logo, y=1500-200-360=940. Any exception yields
     * null.
     */
    private Bitmap createHeaderBitmap(Context context) {
        try {
            Resources resources = context.getResources();
            // Get screen width
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            int margin = (int) (120 * displayMetrics.density); // 120dp margin

            // Load background image and logo image
            Bitmap background = BitmapFactory.decodeResource(resources, R.drawable.main);
            Bitmap logo = BitmapFactory.decodeResource(resources, R.drawable.logo);

            // Calculate new width and height
            Bitmap backgroundImage = Bitmap.createScaledBitmap(background, screenWidth, background.getHeight(), true);
            Bitmap logoImage = null;
            int allMargin = (int) (10 * displayMetrics.density) * 2;// dp to px

            if (logo.getWidth() > screenWidth - allMargin) {
                logoImage = Bitmap.createScaledBitmap(logo, screenWidth - allMargin, logo.getHeight(), true);
            }

            // Create a new bitmap to store the merged image
            Bitmap resultBitmap = Bitmap.createBitmap(screenWidth, backgroundImage.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawColor(this.getColor(R.color.blur_view_bg_color));

            // Draw background image
            canvas.drawBitmap(backgroundImage, 0, 0, null);
            // Draw logo image centered horizontally, above the bottom margin
            float logoX;
            float logoY;
            if (logoImage != null) {
                logoX = (screenWidth - logoImage.getWidth()) / 2f; // Center horizontally
                logoY = backgroundImage.getHeight() - logoImage.getHeight() - margin; // Keep the margin from the bottom
                canvas.drawBitmap(logoImage, logoX, logoY, null);
            } else {
                logoX = (screenWidth - logo.getWidth()) / 2f; // Center horizontally
                logoY = backgroundImage.getHeight() - logo.getHeight() - margin; // Keep the margin from the bottom
                canvas.drawBitmap(logo, logoX, logoY, null);
            }

            // Recycle bitmaps to avoid memory leaks
            if (background != backgroundImage) {
                background.recycle();
            }
            if (logoImage != null) {
                logo.recycle();
            }
            return resultBitmap;
        }catch (Exception e){
            return null;
        }
    }

    public static Drawable createRoundedDrawable(Context context, Bitmap bitmap, float cornerRadiusPx) {
        RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);

        // Set corner radius in pixels
        roundedDrawable.setCornerRadius(cornerRadiusPx);

        // Enable anti-aliasing for smooth edges
        roundedDrawable.setAntiAlias(true);

        return roundedDrawable;
    }

    /**
     * Cuts out the part of the source bitmap that lies under the view, sized to the view's
     * measured width and height. The canvas is shifted by the view's left and top, which are
     * offsets within its parent, so with left=40 and top=200 the source pixel (40,200) lands at
     * (0,0); this lines up only when the parent's origin matches the bitmap's. Returns null while
     * the view is unmeasured, which is why callers run it from a posted runnable.
     */
    public static Bitmap drawViewOnBitmap(Bitmap bitmap, View view) {

        int width = view.getMeasuredWidth();  // Get the width of the view
        int height = view.getMeasuredHeight();  // Get the height of the view
        if (width == 0 | height == 0) {
            return null;
        }

        // Create a new bitmap with the same dimensions as the view
        Bitmap mutableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Set up the canvas to draw on the new bitmap
        Canvas canvas = new Canvas(mutableBitmap);

        // Translate canvas to start drawing from the top-left corner of the view
        canvas.translate(-view.getLeft(), -view.getTop());

        // Draw the scaled background bitmap onto the canvas
        canvas.drawBitmap(bitmap, 0, 0, new Paint());

        // Return the bitmap with the view drawn on it
        return mutableBitmap;
    }

    /**
     * Acts only when the intent carries URI_LIST_KEY; every extra, not just the list, is copied
     * into a new bundle and passed to the select-device screen with the value 2.
     */
    private void openSelectDeviceWithUris(Intent intent) {
        if (intent != null && intent.hasExtra("URI_LIST_KEY")) {
            Bundle bundle = new Bundle();
            bundle.putAll(intent.getExtras());
            startActivity(SelectDeviceActivity.createIntentWithExtras(this, 2, bundle));
        }
    }


    /**
     * Moves the top layout down by the top system-bar inset and pads the root by the side and
     * bottom insets; the root's top padding stays 0 because topLayout's margin carries that
     * offset. The insets are returned as received, so child views still get them.
     */
    private WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        // Adjust ConstraintLayout's top margin
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) topLayout.getLayoutParams();
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        // Add margin to the top of the layout
        layoutParams.topMargin = systemBars.top;  // Set top margin to status bar height
        v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom); // Apply left, right and bottom padding
        return insets;
    }

    private void onManualInputClicked(View view) {
        showIpInputDialog();
    }

    private void showWelcomeDialog() {
        DialogManager.createVirtualIdDialog(MirrorApplication.getInstance().getString(R.string.welcome), MirrorApplication.getInstance().getString(R.string.welcome_hint), MirrorApplication.getInstance().getString(R.string.got_it), getSupportFragmentManager());
    }

    /**
     * Request codes 6 here and 7 in openTeslaMirror have no branch in onActivityResult, so their
     * results only reach its logging.
     */
    private void openBrowserMirror() {
        startActivityForResult(new Intent(MainActivity.this, BrowserMirrorActivity.class), 6);
    }

    private void openTeslaMirror() {
        startActivityForResult(new Intent(MainActivity.this, TeslaMirrorActivity.class), 7);
    }


    /**
     * Payment setup and crash-log upload run here; crash files are sent only outside debug mode,
     * and any exception is printed so startup continues.
     */
    @Override
    protected void initListeners() {
        super.initListeners();
        try {
            PaymentManager.getInstance().initPayment(this);
            if (!MirrorApplication.getInstance().isDebugMode()) {
                Log.d(logTag, "Not debug mode:");
                CrashHandler.getInstance().sendCrashFilesToServer();
            } else {
                Log.d(logTag, "Debug mode, don't send crash log.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Binds views, attaches click and scroll listeners, registers on EventBus until onDestroy,
     * schedules the start event and builds the blurred header. topLayout must be bound before the
     * insets listener is set, since applyWindowInsets reads its layout params.
     */
    @Override
    protected void initData(Bundle saveInstance) {
        super.initData(saveInstance);
        topLayout = findViewById(R.id.top_layout);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main_activity_parent_layout), (v, insets) -> applyWindowInsets(v, insets));

        AdvertisementActivity.finishOnResume = true;
        AdvertisementActivity.skipAd = false;

        EventBus.getDefault().register(this);
        recyclerView = findViewById(R.id.rv_device_list);
        helpText = findViewById(R.id.main_activity_help_text);
        cardView = findViewById(R.id.card_layout);
        selectDeviceLayout = findViewById(R.id.lay_select_phone);
        ImageView europeanIcon = findViewById(R.id.iv_europe_logo);
        String displayLanguage = Locale.getDefault().getDisplayLanguage();
        String currentLanguage = Locale.getDefault().getLanguage();
        Log.d(logTag, "displayLanguage:" + displayLanguage + " currentLanguage:" + currentLanguage);
        // Only AppUtil's country check decides the European logo; the locale values above are just
        // logged.
        if (AppUtil.isEuropeanCountry()) {
            europeanIcon.setVisibility(View.VISIBLE);
        } else {
            europeanIcon.setVisibility(View.GONE);
        }

        // The activity fills both remaining arguments; it is also the ItemSelectListener that
        // onMenuItemSelected implements.
        listAdapter = ListAdapterFactory.getInstance().createAdapter(recyclerView, this, this);

        scanButton = (ImageView) findViewById(R.id.main_activity_scan_btn);
        // Devices with a camera get QR scanning; without one the button switches to an edit icon
        // and opens the manual IP and port dialog instead.
        if (DeviceInfo2.hasCamera(this)) {
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainLogger.debug("scan clicked");
                    openQrCodeScanner();
                }
            });
        } else {
            scanButton.setImageResource(R.drawable.ic_edit);
            scanButton.setOnClickListener(view -> onManualInputClicked(view));
        }

        // Returning false leaves the long press unconsumed after the feedback dialog opens.
        helpText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DialogManager.createFeedbackDialog(getString(R.string.feedback), getString(R.string.feedback_msg), getSupportFragmentManager());
                return false;
            }
        });
        backgroundImage = findViewById(R.id.top_view_bg);
        blurTargetView = findViewById(R.id.top_view);
        blurSourceLayout = findViewById(R.id.top_bg_layout);

        profileButton = findViewById(R.id.profile_pic_button);
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
                startActivity(intent);
            }
        });

        mirrorMenuItem = findViewById(R.id.mirror_menu);
        receiverMenuItem = findViewById(R.id.receiver_menu);
        mirrorMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(SelectDeviceActivity.createMirrorIntent(MainActivity.this));
                AnalyticsManager.getInstance().logScreenEvent("main_page", "main_menu", "mirror_screen");
            }
        });
        receiverMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MirrorReceiverActivity.launch(MainActivity.this, true);
            }
        });

        // Sends the app-start event once, with subscription type 0 unless the user is VIP or
        // ad-free, in which case PaymentManager's current subscribe type is sent; the schedule
        // below delays it by 10 seconds with no repeat period.
        subscribeTask = new TimerTask() {
            /*定时器执行的方法主体*/
            @Override
            public void run() {
                int subType = 0;
                if (MirrorApplication.getInstance().isVipOrAdFree()) {
                    subType = PaymentManager.getInstance().getSubscribeType().getValue();
                }
                AnalyticsManager.getInstance().sendEvent(new EventAppStart(subType).toJson(), NeroMessage.EVENT_APPLICATION_START);
            }
        };
        subscribeTimer = new Timer();
        subscribeTimer.schedule(subscribeTask, 10 * 1000);

        scrollView = findViewById(R.id.scrollview);
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The title bar hides on returning to the top, shows on leaving it, and stays as it
                // is for every other scroll.
                if (oldScrollY != 0 && scrollY == 0) {
                    findViewById(R.id.top_title_bar).setVisibility(View.INVISIBLE);
                } else if (oldScrollY == 0 && scrollY != 0) {
                    findViewById(R.id.top_title_bar).setVisibility(View.VISIBLE);
                }
            }
        });

        setupBlurBackground();

        // The welcome dialog appears only when isNotExcludedDevice is false, and is posted to run
        // after this setup pass.
        if (!MirrorApplication.getInstance().isNotExcludedDevice()) {
            backgroundImage.post(() -> showWelcomeDialog());
        }
    }


    @Override
    protected void initViews() {
        super.initViews();
        this.selectDeviceLayout.setOnClickListener(new ClickCallback() {
            @Override
            public void onSingleClick(View unused) {
                startActivity(SelectDeviceActivity.createHomeIntent(MainActivity.this));
            }
        });
    }

    /**
     * Only result 3 gets extra handling: it opens ConnectFailActivity with request code 104, whose
     * OK result with FINISH_TYPE 2 makes onActivityResult start a new scan. Other results stop at
     * the base handling.
     */
    @Override
    protected void onPairFailed(TargetDeviceInfo targetDeviceInfo, int result) {
        super.onPairFailed(targetDeviceInfo, result);
        if (result == 3) {
            logger.info("Pair_device PAIR_RESULT_NETWORK_ERROR");
            startActivityForResult(
                    ConnectFailActivity.createIntentFromDevice(this, targetDeviceInfo, "EP_MainActivity_onPairFail", 1),
                    104);
        }
    }

    /**
     * Does not call the base method; it connects to the paired target asynchronously with this
     * activity as the callback.
     */
    @Override
    protected void onPairSuccess(TargetDeviceInfo targetDeviceInfo) {
        MirrorController.getInstance().connectAsync(this, targetDeviceInfo.getTargetInfo(), this);
    }

    /**
     * MirrorController's remote service connected here is disconnected again in onBackPressed on
     * exit.
     */
    @Override
    protected void afterCreate() {
        mainHandler = new Handler(getMainLooper());
        MirrorController.getInstance().connectRemoteService();
    }

    @Override
    protected int getConnectType() {
        return 1;
    }


    /**
     * Maps menu codes from the device list to screens; codes 2 to 7 are handled and any other is
     * ignored. Only codes 3, 5 and 7 also log a screen event.
     */
    @Override
    public void onMenuItemSelected(int menuID) {
        switch (menuID) {
            case 2:
                startSelectDeviceActivity();
                break;
            case 3:
                openFamilyAlbum();
                AnalyticsManager.getInstance().logScreenEvent("main_page", "main_menu", "family_album");
                break;
            case 4:
                openTvReceiver();
                break;
            case 5:
                openStreamingMirror();
                AnalyticsManager.getInstance().logScreenEvent("main_page", "main_menu", "streaming");
                break;
            case 6:
                openRemoteControl();
                break;
            case 7:
                openGoogleDriveSelect();
                AnalyticsManager.getInstance().logScreenEvent("main_page", "main_menu", "GoogleDrive");
                break;
            default:
        }
    }

    /**
     * Crops the header under startView, shrinks it, blurs it with a RenderScript blur run in place
     * (the allocation is both input and output), copies the pixels back, rounds the corners by
     * 10dp and sets the result as targetView's background. Returns with nothing changed when
     * startView is unmeasured. The RenderScript context is destroyed at the end.
     */
    public void blurWithRenderScript(Context context, Bitmap bitmap, View startView, View targetView, float radius) {

        Bitmap startViewBitmap = drawViewOnBitmap(bitmap, startView);
        if (startViewBitmap == null) {
            return;
        }
        // Shrunk to 80%; as a view background the BitmapDrawable is stretched back to the view's
        // bounds.
        startViewBitmap = scaleBitmap(startViewBitmap, .8f);

        // Apply blur on view content using RenderScript
        RenderScript rs = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(rs, startViewBitmap);

        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, input.getElement());
        script.setInput(input);
        script.setRadius(radius); // Set blur radius (0.0f to 25.0f)
        script.forEach(input);

        // Convert the blurred Allocation back to Bitmap
        input.copyTo(startViewBitmap);
        // Apply this blurred bitmap as background to targetView
        Bitmap roundedCornerBitmap = roundBitmapCorners(startViewBitmap, UiUtil.dpToPx(this, 10));

        Drawable blurredBackground = new BitmapDrawable(context.getResources(), roundedCornerBitmap);

        targetView.setBackground(blurredBackground);
        rs.destroy();
    }

    /**
     * Sets the cropped, shrunk and rounded header as targetView's background, then blurs the whole
     * rendered view, children included, with a RenderEffect. The effect is applied only on S or
     * later, so on older levels the background stays sharp.
     */
    public void blurWithRenderEffect(Context context, Bitmap bitmap, View startView, View targetView, float radius) {

        Bitmap startViewBitmap = drawViewOnBitmap(bitmap, startView);
        if (startViewBitmap == null) {
            return;
        }

        startViewBitmap = scaleBitmap(startViewBitmap, .8f);
        startViewBitmap = roundBitmapCorners(startViewBitmap, UiUtil.dpToPx(this, 10));

        Drawable blurredBackground = new BitmapDrawable(context.getResources(), startViewBitmap);
        targetView.setBackground(blurredBackground);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            RenderEffect blurEffect = RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP);
            targetView.setRenderEffect(blurEffect);
        }
        backgroundImage.getViewTreeObserver();
    }


    @Override
    public TargetDeviceInfo getTargetDevice() {
        return this.targetDeviceInfo;
    }

    // Reads the IP and port entered in the input dialog and opens the pair dialog for that target.
    @Override
    public void onFragmentResult(String requestKey, Bundle dialogActionResult) {
        super.onFragmentResult(requestKey, dialogActionResult);

        // ACTION_TYPE defaults to 3 when absent, which matches no branch; only dialog type 9 with
        // action 8 is acted on. A missing IP reads as an empty string and a missing port as 0.
        int dialogType = dialogActionResult.getInt("DIALOG_TYPE");
        int actionType = dialogActionResult.getInt("ACTION_TYPE", 3);

        if (dialogType == 9) {
            if (actionType == 8) {
                String ip = dialogActionResult.getString("TAG_RESULT_KEY_IP", "");
                int port = dialogActionResult.getInt("TAG_RESULT_KEY_PORT");
                mainLogger.info("input_ip_port -> " + ip + ":" + port);

                TargetInfo info = new TargetInfo();
                info.setIp(ip);
                info.setPort(port);
                targetDeviceInfo = new TargetDeviceInfo(info);
                showPairDialog();
            }

        }

    }

    /**
     * 處理 Activity  結果,利用 requestCode 來判斷結果
     *
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        mainLogger.error("back to main activity the requestCode : " + requestCode + " resultCode: " + resultCode);
        // Keeps only the low 16 bits when any upper bit is set, so codes arriving with extra high
        // bits still match below; 0x10068 becomes 0x68, which is 104.
        if ((requestCode >> 16) != 0) {
            requestCode = requestCode & 0xffff;
        }
        // Code 0, used by the scanner launch in onRequestPermissionsResult, is ignored here.
        if(requestCode != 0) {
            // For 102 and 103 the mirror screen opens only if notifications are enabled by the
            // time this result arrives.
            if (requestCode == 102) {
                if (NotificationManagerCompat.from(MainActivity.this).areNotificationsEnabled()) {
                    openTeslaMirror();
                }
            } else if (requestCode == 103) {
                if (NotificationManagerCompat.from(MainActivity.this).areNotificationsEnabled()) {
                    openBrowserMirror();
                }
            } else if (requestCode == 104) {
                if (Activity.RESULT_OK == resultCode) {
                    if (intent != null) {
                        int finishType = intent.getIntExtra("FINISH_TYPE", 0);
                        if (2 == finishType) {
                            requestScan();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(logTag, "onBackPressed");
        // A first press only records the time. Presses at 10000 and 11500 differ by 1500, so the
        // second exits; a press at 12500 after one at 10000 differs by 2500 and just restarts the
        // window.
        long diff = System.currentTimeMillis() - lastBackPressTime;
        if (diff > 2000L) {
            lastBackPressTime = System.currentTimeMillis();
            Log.d(logTag, "onBackPressed diff:" + diff);
        } else {
            // Second press within two seconds: shut down the running services and leave
            try {
                MirrorManager.getInstance().disconnectService();
                DlnaManager.getInstance().disconnectService();
                MirrorController.getInstance().disconnectRemoteService();
                DeviceSearchServiceManager.getInstance().disconnect();
                NetworkMonitor.getInstance().unregister();
                Log.d(logTag, "onBackPressed finish");
            } catch (Exception ex) {
                mainLogger.error("onBackPressed Exception:" + ex);
            }
            lastBackPressTime = 0L;
            finish();
        }
    }

    /**
     * Clearing both flags keeps checkPurchaseState from showing dialogs or the toast while hidden;
     * canShowAdDialog is not set back on resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
        canShowAdDialog = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (MirrorApplication.getInstance().isNotExcludedDevice() && !MirrorApplication.getInstance().isChinaBuild()) {

            // hasCheckedLogin is only read in this class, so the login check runs on each
            // qualifying resume.
            if (!hasCheckedLogin) {
                AccountManager.getInstance().checkLogin(true);
            }
        }
        isVisible = true;

        // Only when ads are enabled: any change of the fetched flag reruns checkPurchaseState,
        // while the SKU flag reruns it only on true. The first observer uses observeForever, which
        // is not tied to this activity's lifecycle; the second is bound to this activity.
        if (AdvertisementActivity.adEnabled) {
            PaymentManager.getInstance().hasFetchPurchasedInfo().observeForever(new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean isFetched) {
                    checkPurchaseState();
                }
            });

            PurchaseBase.hasSkus.observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean isInit) {
                    if (isInit) {
                        checkPurchaseState();
                    }
                }
            });

        }


        // handleUsbMirrorIntent clears the activity's intent with setIntent(null), so later
        // resumes read null and neither handler repeats the same intent.
        Intent intent = getIntent();
        handleUsbMirrorIntent(intent);
        handleIntentLater(intent);

        // The cloud-authorization error dialog is shown once, then the application-wide flag is
        // cleared.
        if (MirrorApplication.getInstance().startedFromCloudAuthorization) {
            DialogManager.createSignageErrorDialog(getSupportFragmentManager(), getString(R.string.device_source_not_support));
            MirrorApplication.getInstance().startedFromCloudAuthorization = false;
        }

        AnalyticsManager.getInstance().logClassName(getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Undoes the EventBus registration from initData and releases payment state and loaded SKUs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        PaymentManager.getInstance().release();
        PurchaseBase.clearSkus();
    }

    /**
     * Each launch through this method marks the buy dialog as shown, so checkPurchaseState will
     * not open one afterwards; launches made with startActivityForResult do not pass through here.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        buyAdDialogShowed = true;
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleUsbMirrorIntent(intent);
        handleIntentLater(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected int getTitleResId() {
        return 0;
    }


    /**
     * Whichever request was answered, the scanner opens once camera permission is held; its
     * request code 0 is skipped by onActivityResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionUtil.hasPermission(this, Manifest.permission.CAMERA)) {
            startActivityForResult(new Intent(this, ScanActivityForSmallQRCode.class), 0);
        }

    }

    @Override
    protected void onPermissionRationale(String permission, Bundle bundle) {
        super.onPermissionRationale(permission, bundle);
        if (permission.equals(Manifest.permission.CAMERA)) {
            startQrScan();
        }
    }

    /**
     * Dispatches on action type and dialog tag; a missing or empty tag ends handling after the
     * base class has run. Action 1 retries the scan from the Wi-Fi error dialog, action 2 opens
     * whatever screen the tagged dialog points to, and action 8 opens tethering settings from the
     * Wi-Fi error dialog.
     */
    @Override
    protected void handleDialogAction(Bundle data) {
        super.handleDialogAction(data);
        int actionType = data.getInt("ACTION_TYPE");
        String tag = data.getString("DIALOG_TAG");
        if (TextUtils.isEmpty(tag)) {
            return;
        }

        switch (actionType) {
            case 1:
                if (tag.equals("DIALOG_WIFI_ERROR")) {
                    startQrScan();
                }
                break;
            case 2:
                if (tag.equals("NotificationDialogTag")) {
                    BaseBundle bundleData = data.getBundle("DIALOG_BUNDLE_DATA");
                    // Falls back to 101 when the bundle or key is missing; the chosen code is what
                    // onActivityResult later receives.
                    int requestCode = 101;
                    if (bundleData != null) {
                        requestCode = bundleData.getInt(notificationRequestCodeKey, 101); // Default to 101 if not found
                    }
                    // The app notification settings screen is tried first; if that launch throws,
                    // the app details settings page opens with the same request code, and a second
                    // failure is only logged.
                    try{
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS );
                        intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                        intent.putExtra("android.intent.extra.CHANNEL_ID", getApplicationInfo().uid);
                        intent.putExtra("app_package", getPackageName());
                        intent.putExtra("app_uid", getApplicationInfo().uid);
                        startActivityForResult(intent, requestCode);
                    }catch (Exception e){
                        Log.e("handleInformationDialogAction", "showNotificationDialogForMirror: " + e.toString());
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivityForResult(intent, requestCode);
                        }catch (Exception ex){
                            Log.e("handleInformationDialogAction", "showNotificationDialogForMirror: " + ex.toString());
                        }
                    }
                }
                if (tag.equals("DIALOG_FEEDBACK")) {
                    AnalyticsManager.getInstance().sendFeedback(MainActivity.this, "", null, new AnalyticsManager.FeedbackCallback() {
                        @Override
                        public void onFeedbackSent(boolean result) {
                            if (result) {

                                ToastHelper.getInstance().showShortResId(R.string.feedback_message_save);
                            } else {
                                ToastHelper.getInstance().showShortResId(R.string.feedback_network_error_message);
                            }
                        }
                    });
                }
                // Wi-Fi settings open in a new task, with the general settings screen as the
                // fallback if that launch throws.
                if (tag.equals("DIALOG_WIFI_ERROR")) {
                    try {
                        Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        wifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(wifiIntent);
                    } catch (Exception ex) {
                        Intent wifiIntent = new Intent(Settings.ACTION_SETTINGS);
                        wifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(wifiIntent);
                    }
                }
                tag.equals("DIALOG_PERMISSION_GRANT");
                break;

            case 8:
                if (tag.equals("DIALOG_WIFI_ERROR")) {
                    try {
                        Intent tetherIntent = new Intent();
                        tetherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Targets the settings app's tethering screen by explicit component; if it
                        // cannot be started, the general settings screen opens instead.
                        tetherIntent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$TetherSettingsActivity"));
                        startActivity(tetherIntent);
                    } catch (Exception ex) {
                        Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
                        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(settingsIntent);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Overrides the inherited handler with an empty body, so finish events on the bus cause no
     * action here.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivityFinishEvent(BaseActivity.ActivityFinishEvent activityFinishEvent) {
    }

    public void openQrCodeScanner() {
        mainLogger.info("toQRCodeScanActivity");
        requestScan();
    }

    private void showIpInputDialog() {
        ipInputDialog = IpInputDialog.show(getSupportFragmentManager());
    }

    /**
     * When no purchase is needed, only the onboarding dialog may show, and only once, as recorded
     * by setOnBoardingShowed. Otherwise the buy dialog shows when NeroServiceManager's check
     * passes and neither isInRussia nor isInIran holds, first dismissing a visible login dialog so
     * the two do not stack. Exceptions are logged and swallowed.
     */
    private void showBuyDialog() {
        dialogStarted = true;
        try {
            if (!MirrorApplication.getInstance().needsPurchase()) {
                if (!MirrorApplication.getInstance().isOnBoardingShown()) {
                    BuyOnBoardingDialog.getInstance().show2(this, false);
                    MirrorApplication.getInstance().setOnBoardingShowed();
                }
                return;
            }
            if (NeroServiceManager.getInstance().checkInfo(NeroServiceManager.LAUNCH_BUY_DIALOG_SHOW) && !MirrorApplication.getInstance().isInRussia() && !MirrorApplication.getInstance().isInIran()) {
                if (loginDialog != null && loginDialog.isVisible()) {
                    loginDialog.dismiss();
                }
                BuyAdDialog.getInstance().show(this, getSupportFragmentManager());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            mainLogger.error("startDialog:" + ex.toString());
        }

    }

    private void showPairDialog() {
        PairDialog.showPairDialogAndCheck(getSupportFragmentManager(), true);
    }

    private void openFamilyAlbum(){
        startActivity(SelectDeviceActivity.createAlbumIntent(MainActivity.this));
    }

    private void openGoogleDriveSelect() {
        startActivity(SelectDeviceActivity.createSignageIntent(this));
    }

    private void openStreamingMirror() {
        startActivity(new Intent(MainActivity.this, MirrorMediaActivity.class));
    }

    private void openTvReceiver() {
        MirrorReceiverActivity.launch(MainActivity.this, false);
    }

    private void openRemoteControl() {
        startActivity(new Intent(MainActivity.this, RemoteControlDeviceActivity.class));
    }

    /**
     * Clears the activity's intent first so the same intent is not handled again on a later
     * resume. When the intent yields a TargetInfo that passes the client version check, a
     * background thread retries applyTargetInfo every 500ms until it returns true, then sets the
     * mirror source and connects asynchronously; an interrupt is logged and the retries go on.
     */
    private void handleUsbMirrorIntent(Intent intent) {
        setIntent(null);
        mainLogger.info("receiveStartUsbMirror ");
        if (intent != null) {
            final TargetInfo targetInfo = TargetInfo.fromIntent(intent, this);
            if (targetInfo != null) {
                if (!AppUtil.checkClientVersion(targetInfo, this)) {
                    logger.warn("Check version failed:" + targetInfo.getVersion() + " required phone version:" + targetInfo.getRequiredPhoneVersion());
                    return;
                }

                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MirrorController mirrorController = MirrorController.getInstance();
                        while (!mirrorController.applyTargetInfo(targetInfo)) {
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                                mainLogger.info("sleep fail " + e.toString());
                            }
                        }

                        mainLogger.info("service create end , targetInfo set success !");
                        mirrorController.setMirrorSource("MainActivity-receiveStartUsbMirror");
                        MainActivity.this.logger.info("StartUsbMirror");
                        mirrorController.connectAsync(MainActivity.this, targetInfo, MainActivity.this);
                    }
                })).start();
            }
        }
    }

    /**
     * If the header cannot be built, the default top layout is shown and only the card's corner
     * radius is set. Otherwise the header is displayed at once and the cropping waits for a posted
     * runnable, since drawViewOnBitmap needs measured sizes: the card gets a sharp rounded crop
     * and blurTargetView a blurred one, using RenderEffect on API 31 and up and RenderScript
     * below. Errors in that runnable are only logged.
     */
    private void setupBlurBackground() {
        headerBitmap = createHeaderBitmap(this);
        if(headerBitmap==null){
            this.findViewById(R.id.default_top_layout).setVisibility(View.VISIBLE);
            cardView.setRadius(UiUtil.dpToPx(this,10));
            return;
        }
        backgroundImage.setImageBitmap(headerBitmap);
        backgroundImage.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap topViewBitmap = drawViewOnBitmap(headerBitmap, blurSourceLayout);
                    if (topViewBitmap == null) {
                        return;
                    }

                    Drawable rounded = MainActivity.createRoundedDrawable(MainActivity.this, topViewBitmap, UiUtil.dpToPx(MainActivity.this, 10));
                    cardView.setBackground(rounded);
                    if (Build.VERSION.SDK_INT >= 31) {
                        blurWithRenderEffect(MirrorApplication.getInstance().getApplicationContext(), headerBitmap, blurSourceLayout, blurTargetView, 10f);
                    } else {
                        blurWithRenderScript(MirrorApplication.getInstance().getApplicationContext(), headerBitmap, blurSourceLayout, blurTargetView, 10f);
                    }
                } catch (Exception e) {
                    mainLogger.info("onGlobalLayout error : " + e.toString());
                }
            }
        });
    }
}
