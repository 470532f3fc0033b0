package com.obtazo.swiftlink.mirror.remoteControl;

import analytics.Analytics;
import analytics.AnalyticsManager;
import com.obtazo.swiftlink.mirror.service.NeroServiceManager;
import remote.command.CommandManager;
import org.greenrobot.eventbus.EventBus;
import app.pair.PairManager;
import app.util.ToastHelper;
import app.util.UiUtil;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.BaseToolbarActivity;
import com.obtazo.swiftlink.mirror.activity.FileSendActivity;
import com.obtazo.swiftlink.mirror.activity.MirrorPrepareActivity;
import com.obtazo.swiftlink.mirror.activity.SurveyActivity;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.core.MirrorService;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceStatusTypes;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage.RemoteDirection;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage.RemoteKeyCode;
import com.obtazo.swiftlink.mirror.ui.BuyAdDialogs.BuyDialogBeforeUse;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;
import com.obtazo.swiftlink.mirror.ui.Dialog.InputPairCodeDialog;
import com.obtazo.swiftlink.mirror.ui.Dialog.ReminderDialog;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Implements the pair, command-connection, reconnect, target-info and mirror-connect listener
 * interfaces itself, so it passes this to each manager and receives every result in the callbacks
 * below, many of them on worker threads.
 */
public class RemoteControlActivity extends BaseToolbarActivity implements PairManager.PairListener,
        CommandManager.ConnectStatusListener, View.OnClickListener, View.OnLongClickListener,
        CommandManager.ReconnectCallback, TargetInfoFetcher.Callback, MirrorController.ConnectStateListener {
    private static final Logger logger = Logger.getLogger(RemoteControlActivity.class.getSimpleName());
    private boolean firstLaunch = true;
    /**
     * Target address from the intent extra; when it is empty the activity closes before any
     * connection is tried, and every connect, reconnect, pair and fetch call below uses this
     * value.
     */
    private String deviceIp = null;
    /**
     * Display name from the same intent; may be null; it is written into the header only when
     * non-empty and is otherwise only substituted into toast templates and dialog states.
     */
    private String deviceName = null;
    /**
     * Set by the two launch buttons before the target info is fetched: true makes openTarget start
     * a mirror connection, false opens the file-send screen; it also picks 1 or 2 as the mode
     * passed to the purchase and reminder dialogs.
     */
    private boolean mirroring = false;
    private PairManager pairManager;
    private CommandManager commandManager;
    private RemoteDialogManager dialogManager;
    /**
     * Future of the initial connect task; onReconnectStatus cancels it with interruption when
     * pairing takes over, and that task's catch block reads it so that a cancelled attempt does
     * not show the connect-fail state.
     */
    private Future checkFuture = null;
    /**
     * True once the command link is up (code accepted, reconnect confirmed or connect success);
     * onClick drops every tap while false, and reconnect clears it before retrying, so a further
     * break during the retry shows connect_fail instead of starting a second retry.
     */
    private boolean connected = false;
    /**
     * Last target built by onTargetInfo; onShopResult opens it again when the shop page returns,
     * and it is null until a fetch succeeds, which openTarget checks for.
     */
    private TargetDeviceInfo targetDevice;
    private ScrollView scrollView;
    /**
     * Three-thread scheduled pool created in initData and shut down in onDestroy; it runs all
     * command and pairing calls and the delayed release of a long press.
     */
    private ScheduledExecutorService executor;
    /**
     * Tag of the not-supported message dialog; handleDialogAction closes the activity when a
     * dialog with this tag reports action 3.
     */
    private final String notSupportDialogTag = "NOT_SUPPORT_DIALOG_TAG";
    /**
     * Keeps the connect-success toast to one showing per activity instance, so reconnects later on
     * dismiss dialogs without toasting again.
     */
    private boolean connectToastShown = false;
    /**
     * Pair-code input dialog shown by onPairComplete; kept so onDestroy can dismiss it.
     */
    private DialogFragment dialogFragment;
    /**
     * Created only by routeToTarget when the ads check passes, so it stays null on every other
     * route; callers check it or reach it only from its own listener.
     */
    private BuyDialogBeforeUse buyDialog;
    /**
     * The running TargetInfoFetcher, if any; while it is alive the launch buttons do not start
     * another, onTargetInfo drops the reference after routing, and onRemoteError and onDestroy
     * cancel it.
     */
    private TargetInfoFetcher socketThread;
    private ConstraintLayout rootLayout;
    boolean restored = false;
    /**
     * Tag of the power-off confirmation dialog; only action 2 from a dialog carrying this tag
     * sends the power key.
     */
    private final String POWER_ACTION_TAG = "POWER_ACTION_CONFIRM";

    /**
     * Reads the target from the intent, attaches the dialog manager and starts the connection in
     * the background. It calls submitTask, so the executor created in initData must already exist;
     * an empty IP closes the activity before any manager is created, which leaves them null for
     * onDestroy's null checks.
     */
    @Override
    protected void initListeners() {
        super.initListeners();
        deviceIp = getIntent().getStringExtra("DEVICE_IP");
        deviceName = getIntent().getStringExtra("DEVICE_NAME");
        if (TextUtils.isEmpty(deviceIp)) {
            logger.info("deviceIP is null, deviceName is " + deviceName);
            // finish only schedules the close; the return below is what keeps the setup from
            // running with no address.
            finish();
            ToastHelper.getInstance().showLongResId(R.string.toast_can_not_connect);
            return;
        }

        if (!TextUtils.isEmpty(deviceName)) {
            TextView nameView = findViewById(R.id.connect_device_name);
            nameView.setText(deviceName);
        }

        dialogManager = RemoteDialogManager.getInstance();
        dialogManager.attach(this);
        pairManager = new PairManager();
        commandManager = CommandManager.getInstance();

        // The task shows the connecting state and then calls connect with this as all three
        // listeners. A failure shows connect_fail unless onReconnectStatus has cancelled the task;
        // the null check also covers a failure raised before submitTask's result has been stored
        // in checkFuture.
        checkFuture = submitTask(() -> {
            try {
                dialogManager.onConnectionStateChanged(RemoteDialogManager.DialogState.connecting, deviceName);
                commandManager.connect(deviceIp, this, this, this);
            } catch (Exception e) {
                logger.info("checkPairStatus error : ", e);
                if (checkFuture == null || !checkFuture.isCancelled()) {
                    dialogManager.onConnectionStateChanged(RemoteDialogManager.DialogState.connect_fail, deviceName);
                }
            }
        });

    }

    /**
     * Sets the layout and creates the executor before listeners and views need them, applies the
     * saved style, registers with EventBus and listens for the shop page's fragment result, which
     * onShopResult turns into opening the stored target.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        setContentLayout(R.layout.activity_remote_control);
        setTitle(R.string.connect_fragment_title);
        executor = Executors.newScheduledThreadPool(3);
        scrollView = findViewById(R.id.remote_scroll);

        rootLayout = findViewById(R.id.connect_change_layout);
        // The stored style flag picks the branch: true paints the dark variant, false the light
        // one.
        applyTheme(MirrorApplication.getInstance().isRemotePageStyle());

        EventBus.getDefault().register(this);
        // Registered with this activity as lifecycle owner, so the fragment manager drops the
        // listener once the activity is destroyed.
        getSupportFragmentManager().setFragmentResultListener("KEY_SHOP_PAGE_RESULT", this, (requestKey, result) -> {
            onShopResult(requestKey, result);
        });
    }

    @Override
    protected void initViews() {
        super.initViews();
        // 触摸板控制监听
        findViewById(R.id.path_down).setOnClickListener(this);
        findViewById(R.id.path_left).setOnClickListener(this);
        findViewById(R.id.path_right).setOnClickListener(this);
        findViewById(R.id.path_up).setOnClickListener(this);
        findViewById(R.id.path_select).setOnClickListener(this);
        findViewById(R.id.btn_netflix).setOnClickListener(this);
        findViewById(R.id.btn_youtube).setOnClickListener(this);
        findViewById(R.id.btn_hbo).setOnClickListener(this);
        findViewById(R.id.btn_amazon).setOnClickListener(this);
        findViewById(R.id.btn_peacock).setOnClickListener(this);
        findViewById(R.id.btn_disney_plus).setOnClickListener(this);
        findViewById(R.id.btn_spotify).setOnClickListener(this);
        findViewById(R.id.btn_google_store).setOnClickListener(this);
        findViewById(R.id.connect_change_layout).setOnClickListener(this);
        findViewById(R.id.btn_power).setOnClickListener(this);
        findViewById(R.id.btn_change_style).setOnClickListener(this);

        findViewById(R.id.btn_play).setOnClickListener(this);
        findViewById(R.id.btn_mute).setOnClickListener(this);

        findViewById(R.id.btn_home).setOnClickListener(this);
        findViewById(R.id.btn_setting).setOnClickListener(this);
        findViewById(R.id.btn_menu).setOnClickListener(this);
        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.btn_rewind).setOnClickListener(this);
        findViewById(R.id.btn_forward).setOnClickListener(this);

        findViewById(R.id.btn_voiceDown).setOnClickListener(this);
        findViewById(R.id.btn_voiceUp).setOnClickListener(this);

        findViewById(R.id.btn_launch_big_screen_play_video).setOnClickListener(this);
        findViewById(R.id.btn_launch_big_screen_mirror).setOnClickListener(this);

        // The centre pad is the only view with a long-press listener, which sends a held select
        // through sendLongKey.
        findViewById(R.id.path_select).setLongClickable(true);
        findViewById(R.id.path_select).setOnLongClickListener(this);
    }

    /**
     * Repaints the whole page for one of two styles: false gives light gradients, the plain
     * drawables and black text, and true gives dark gradients, the _dark drawables and white or
     * grey text. Both branches set the same views, plus the toolbar colour, title colour, back
     * icon and device icon, so calling this again after the toggle in onClick fully replaces the
     * previous look.
     */
    private void applyTheme(boolean black) {
        if (!black) {
            // Each view gets its own gradient from a separate call, so no drawable object is
            // shared between views.
            rootLayout.setBackground(buildPrimaryGradient());
            findViewById(R.id.buy_vip_set_layout).setBackground(buildPrimaryGradient());
            findViewById(R.id.remote_layout).setBackground(buildPrimaryGradient());
            findViewById(R.id.ad_layout).setBackground(buildPrimaryGradient());
            findViewById(R.id.bg_controller).setBackground(getDrawable(R.drawable.remote_bg_controller));
            findViewById(R.id.remote_line).setBackgroundColor(getColor(R.color.common_white));
            findViewById(R.id.connect_title_layout).setBackgroundColor(getColor(R.color.remote_header_bg));
            findViewById(R.id.btn_launch_big_screen_mirror).setBackground(getDrawable(R.drawable.background_launch_button));
            findViewById(R.id.btn_launch_big_screen_play_video).setBackground(getDrawable(R.drawable.background_launch_button));

            // For each remote button, the background selector is set first and then the icon, both
            // from the light set.
            findViewById(R.id.btn_return).setBackgroundResource(R.drawable.button_remote_selector);
            ((ImageButton) findViewById(R.id.btn_return))
                    .setImageResource(R.drawable.remote_back);

            findViewById(R.id.btn_home).setBackgroundResource(R.drawable.button_remote_selector);
            ((ImageButton) findViewById(R.id.btn_home))
                    .setImageResource(R.drawable.remote_home);

            findViewById(R.id.btn_menu).setBackgroundResource(R.drawable.button_remote_selector);
            ((ImageButton) findViewById(R.id.btn_menu))
                    .setImageResource(R.drawable.remote_menu);

            findViewById(R.id.btn_voiceDown).setBackgroundResource(R.drawable.button_remote_selector);
            ((ImageButton) findViewById(R.id.btn_voiceDown))
                    .setImageResource(R.drawable.remote_voice_down);

            findViewById(R.id.btn_voiceUp).setBackgroundResource(R.drawable.button_remote_selector);
            ((ImageButton) findViewById(R.id.btn_voiceUp))
                    .setImageResource(R.drawable.remote_voice_up);

            findViewById(R.id.btn_mute).setBackgroundResource(R.drawable.button_remote_selector);
            ((ImageButton) findViewById(R.id.btn_mute))
                    .setImageResource(R.drawable.remote_mute_selector);

            findViewById(R.id.btn_rewind).setBackgroundResource(R.drawable.button_remote_selector);
            ((ImageButton) findViewById(R.id.btn_rewind))
                    .setImageResource(R.drawable.remote_rewind);

            findViewById(R.id.btn_play).setBackgroundResource(R.drawable.button_remote_selector);
            ((ImageButton) findViewById(R.id.btn_play))
                    .setImageResource(R.drawable.remote_play);

            findViewById(R.id.btn_forward).setBackgroundResource(R.drawable.button_remote_selector);
            ((ImageButton) findViewById(R.id.btn_forward))
                    .setImageResource(R.drawable.remote_forward);

            findViewById(R.id.btn_power).setBackgroundResource(R.drawable.button_remote_power_selector);
            ((ImageButton) findViewById(R.id.btn_power))
                    .setImageResource(R.drawable.remote_power);

            findViewById(R.id.btn_change_style).setBackgroundResource(R.drawable.button_remote_style_selector);
            ((ImageButton) findViewById(R.id.btn_change_style))
                    .setImageResource(R.drawable.remote_style);

            findViewById(R.id.btn_netflix).setBackgroundResource(R.drawable.button_remote_fill_selector);
            ((ImageButton) findViewById(R.id.btn_netflix))
                    .setImageResource(R.drawable.remote_netflix_icon);

            findViewById(R.id.btn_youtube).setBackgroundResource(R.drawable.button_remote_fill_selector);
            ((ImageButton) findViewById(R.id.btn_youtube))
                    .setImageResource(R.drawable.remote_youtube_icon);

            findViewById(R.id.btn_hbo).setBackgroundResource(R.drawable.button_remote_fill_selector);
            ((ImageButton) findViewById(R.id.btn_hbo))
                    .setImageResource(R.drawable.remote_hbo_icon);

            findViewById(R.id.btn_amazon).setBackgroundResource(R.drawable.button_remote_fill_selector);
            ((ImageButton) findViewById(R.id.btn_amazon))
                    .setImageResource(R.drawable.remote_amazon_icon);

            findViewById(R.id.btn_disney_plus).setBackgroundResource(R.drawable.button_remote_fill_selector);
            ((ImageButton) findViewById(R.id.btn_disney_plus))
                    .setImageResource(R.drawable.remote_disney_icon);

            findViewById(R.id.btn_peacock).setBackgroundResource(R.drawable.button_remote_fill_selector);
            ((ImageButton) findViewById(R.id.btn_peacock))
                    .setImageResource(R.drawable.remote_peacock_icon);

            findViewById(R.id.btn_spotify).setBackgroundResource(R.drawable.button_remote_fill_selector);
            ((ImageButton) findViewById(R.id.btn_spotify))
                    .setImageResource(R.drawable.remote_spotify_icon);

            findViewById(R.id.btn_google_store).setBackgroundResource(R.drawable.button_remote_fill_selector);
            ((ImageButton) findViewById(R.id.btn_google_store))
                    .setImageResource(R.drawable.remote_google_play_icon);

            findViewById(R.id.btn_setting).setBackgroundResource(R.drawable.button_remote_fill_selector);
            ((ImageButton) findViewById(R.id.btn_setting))
                    .setImageResource(R.drawable.remote_settings);

            ((TextView) findViewById(R.id.connect_title)).setTextColor(getColor(R.color.text_color_black));
            ((TextView) findViewById(R.id.connect_device_name)).setTextColor(getColor(R.color.text_color_black));
            ((TextView) findViewById(R.id.checkbox_show)).setTextColor(getColor(R.color.text_color_white));
            ((TextView) findViewById(R.id.remote_desc)).setTextColor(getColor(R.color.text_color_black));
            ((TextView) findViewById(R.id.launch_mirror_desc)).setTextColor(getColor(R.color.text_color_black));
            ((TextView) findViewById(R.id.ad_desc)).setTextColor(getColor(R.color.text_color_black));
            ((TextView) findViewById(R.id.ad_title)).setTextColor(getColor(R.color.text_color_black));

            setToolbarColor(R.color.common_white);
            setTitleColor(getColor(R.color.text_color_black));
            setTitleRes(R.drawable.back_icon_remote);
            ((ImageView)findViewById(R.id.connect_device_icon)).setBackgroundResource(R.drawable.remote_tv);
        } else {
            // Dark counterpart of the light branch, using the secondary gradient and the _dark
            // drawables for the same views.
            rootLayout.setBackground(buildSecondaryGradient());
            findViewById(R.id.buy_vip_set_layout).setBackground(buildSecondaryGradient());
            findViewById(R.id.remote_layout).setBackground(buildSecondaryGradient());
            findViewById(R.id.ad_layout).setBackground(buildSecondaryGradient());
            findViewById(R.id.bg_controller).setBackground(getDrawable(R.drawable.remote_bg_controller_dark));
            findViewById(R.id.remote_line).setBackgroundColor(getColor(R.color.common_black));
            findViewById(R.id.connect_title_layout).setBackgroundColor(getColor(R.color.text_color_black));
            findViewById(R.id.btn_launch_big_screen_mirror).setBackground(getDrawable(R.drawable.background_launch_button_dark));
            findViewById(R.id.btn_launch_big_screen_play_video).setBackground(getDrawable(R.drawable.background_launch_button_dark));

            findViewById(R.id.btn_return).setBackgroundResource(R.drawable.button_remote_image_match_size_selector_dark);
            ((ImageButton) findViewById(R.id.btn_return))
                    .setImageResource(R.drawable.remote_back_dark);

            findViewById(R.id.btn_home).setBackgroundResource(R.drawable.button_remote_image_match_size_selector_dark);
            ((ImageButton) findViewById(R.id.btn_home))
                    .setImageResource(R.drawable.remote_home_dark);

            findViewById(R.id.btn_menu).setBackgroundResource(R.drawable.button_remote_image_match_size_selector_dark);
            ((ImageButton) findViewById(R.id.btn_menu))
                    .setImageResource(R.drawable.remote_menu_dark);

            findViewById(R.id.btn_voiceDown).setBackgroundResource(R.drawable.button_remote_image_match_size_selector_dark);
            ((ImageButton) findViewById(R.id.btn_voiceDown))
                    .setImageResource(R.drawable.remote_voice_down_dark);

            findViewById(R.id.btn_voiceUp).setBackgroundResource(R.drawable.button_remote_image_match_size_selector_dark);
            ((ImageButton) findViewById(R.id.btn_voiceUp))
                    .setImageResource(R.drawable.remote_voice_up_dark);

            findViewById(R.id.btn_mute).setBackgroundResource(R.drawable.button_remote_image_match_size_selector_dark);
            ((ImageButton) findViewById(R.id.btn_mute))
                    .setImageResource(R.drawable.remote_mute_selector_dark);

            findViewById(R.id.btn_rewind).setBackgroundResource(R.drawable.button_remote_image_match_size_selector_dark);
            ((ImageButton) findViewById(R.id.btn_rewind))
                    .setImageResource(R.drawable.remote_rewind_dark);

            findViewById(R.id.btn_play).setBackgroundResource(R.drawable.button_remote_image_match_size_selector_dark);
            ((ImageButton) findViewById(R.id.btn_play))
                    .setImageResource(R.drawable.remote_play_dark);

            findViewById(R.id.btn_forward).setBackgroundResource(R.drawable.button_remote_image_match_size_selector_dark);
            ((ImageButton) findViewById(R.id.btn_forward))
                    .setImageResource(R.drawable.remote_forward_dark);

            findViewById(R.id.btn_power).setBackgroundResource(R.drawable.button_remote_image_match_size_selector_dark);
            ((ImageButton) findViewById(R.id.btn_power))
                    .setImageResource(R.drawable.remote_power_dark);

            findViewById(R.id.btn_change_style).setBackgroundResource(R.drawable.button_remote_style_selector_dark);
            ((ImageButton) findViewById(R.id.btn_change_style))
                    .setImageResource(R.drawable.remote_style_dark);

            findViewById(R.id.btn_netflix).setBackgroundResource(R.drawable.button_remote_image_fill_selector_dark);
            ((ImageButton) findViewById(R.id.btn_netflix))
                    .setImageResource(R.drawable.remote_netflix_icon_dark);

            findViewById(R.id.btn_youtube).setBackgroundResource(R.drawable.button_remote_image_fill_selector_dark);
            ((ImageButton) findViewById(R.id.btn_youtube))
                    .setImageResource(R.drawable.remote_youtube_icon_dark);

            findViewById(R.id.btn_hbo).setBackgroundResource(R.drawable.button_remote_image_fill_selector_dark);
            ((ImageButton) findViewById(R.id.btn_hbo))
                    .setImageResource(R.drawable.remote_hbo_icon_dark);

            findViewById(R.id.btn_amazon).setBackgroundResource(R.drawable.button_remote_image_fill_selector_dark);
            ((ImageButton) findViewById(R.id.btn_amazon))
                    .setImageResource(R.drawable.remote_amazon_icon_dark);

            findViewById(R.id.btn_disney_plus).setBackgroundResource(R.drawable.button_remote_image_fill_selector_dark);
            ((ImageButton) findViewById(R.id.btn_disney_plus))
                    .setImageResource(R.drawable.remote_disney_icon_dark);

            findViewById(R.id.btn_peacock).setBackgroundResource(R.drawable.button_remote_image_fill_selector_dark);
            ((ImageButton) findViewById(R.id.btn_peacock))
                    .setImageResource(R.drawable.remote_peacock_icon_dark);

            findViewById(R.id.btn_spotify).setBackgroundResource(R.drawable.button_remote_image_fill_selector_dark);
            ((ImageButton) findViewById(R.id.btn_spotify))
                    .setImageResource(R.drawable.remote_spotify_icon_dark);

            findViewById(R.id.btn_google_store).setBackgroundResource(R.drawable.button_remote_image_fill_selector_dark);
            ((ImageButton) findViewById(R.id.btn_google_store))
                    .setImageResource(R.drawable.remote_google_play_icon_dark);

            findViewById(R.id.btn_setting).setBackgroundResource(R.drawable.button_remote_image_fill_selector_dark);
            ((ImageButton) findViewById(R.id.btn_setting))
                    .setImageResource(R.drawable.remote_settings_dark);

            findViewById(R.id.btn_power).setBackgroundResource(R.drawable.button_remote_image_fill_selector_dark);
            ((ImageButton) findViewById(R.id.btn_power))
                    .setImageResource(R.drawable.remote_power_dark);

            findViewById(R.id.btn_change_style).setBackgroundResource(R.drawable.button_remote_style_selector_dark);
            ((ImageButton) findViewById(R.id.btn_change_style))
                    .setImageResource(R.drawable.remote_style_dark);

            ((TextView) findViewById(R.id.connect_title)).setTextColor(getColor(R.color.common_white));
            ((TextView) findViewById(R.id.connect_device_name)).setTextColor(getColor(R.color.common_white));
            ((TextView) findViewById(R.id.checkbox_show)).setTextColor(getColor(R.color.common_little_white));
            ((TextView) findViewById(R.id.remote_desc)).setTextColor(getColor(R.color.common_gray));
            ((TextView) findViewById(R.id.launch_mirror_desc)).setTextColor(getColor(R.color.common_gray));
            ((TextView) findViewById(R.id.ad_desc)).setTextColor(getColor(R.color.common_gray));
            ((TextView) findViewById(R.id.ad_title)).setTextColor(getColor(R.color.common_gray));

            // The toolbar, title and back icon are switched together with the page so the header
            // matches the chosen style.
            setToolbarColor(R.color.common_black);
            setTitleColor(getColor(R.color.common_white));
            setTitleRes(R.drawable.back_icon_remote_dark);
            ((ImageView)findViewById(R.id.connect_device_icon)).setBackgroundResource(R.drawable.remote_tv_dark);
        }
    }

    /**
     * Light-style background: a left-to-right rectangle gradient between the two primary colours,
     * with 18 dp corners and a 1 dp border in the primary border colour; a new object on every
     * call.
     */
    private GradientDrawable buildPrimaryGradient(){
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        g.setColors(new int[]{ getColor(R.color.remote_bg_gradient_start), getColor(R.color.remote_bg_gradient_end) });
        g.setCornerRadius(UiUtil.dpToPx(this, 18));
        // The border width is cast to int, so any fraction of a pixel from the dp conversion is
        // dropped.
        g.setStroke((int) UiUtil.dpToPx(this, 1), getColor(R.color.remote_border_primary));
        return g;
    }

    /**
     * Dark-style background with the same shape, orientation, 18 dp corners and 1 dp border as the
     * light one, but with the dark gradient colours and a white border.
     */
    private GradientDrawable buildSecondaryGradient() {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        g.setColors(new int[] { getColor(R.color.remote_bg_gradient_start_dark), getColor(R.color.remote_bg_gradient_end_dark) });
        g.setCornerRadius(UiUtil.dpToPx(this, 18));
        g.setStroke((int) UiUtil.dpToPx(this, 1), Color.WHITE);
        return g;
    }
    /**
     * Only defers to the base class; handlePairResult reaches it for action 1.
     */
    @Override
    protected void onPairCancel() {
        super.onPairCancel();
    }

    /**
     * Does nothing here, so a non-success result handled by handlePairResult leaves the screen
     * unchanged.
     */
    @Override
    protected void onPairFailed(TargetDeviceInfo targetDeviceInfo, int resultCode) {
    }

    /**
     * Action listener of the purchase dialog: opens the target with the current mirroring choice,
     * then dismisses the dialog.
     */
    private void onShopPurchased(TargetDeviceInfo device) {
        openTarget(device);
        buyDialog.dismissSafely();
    }

    /**
     * Checks run in order and the first match wins: mirroring with no purchase needed, then an
     * active mirror or a VIP/ad-free user, open the target directly; otherwise, when the ads check
     * passes, the purchase dialog is shown; otherwise a remaining free use opens the target.
     * Example: file sending (mirroring false) by a non-VIP user with no active mirror and ads
     * enabled shows the dialog with mode 2. When every check fails, nothing happens.
     */
    private void routeToTarget(TargetDeviceInfo device) {
        if (mirroring && !MirrorApplication.getInstance().needsPurchase()) {
            openTarget(device);
            return;
        }
        if (MirrorController.getInstance().isMirrorActive() || MirrorApplication.getInstance().isVipOrAdFree()) {
            openTarget(device);
            return;
        }
        if (NeroServiceManager.getInstance().checkInfo(NeroServiceManager.ADS_SHOW)) {
            buyDialog = BuyDialogBeforeUse.newInstance(getSupportFragmentManager(), device.getTargetInfo(),
                    mirroring ? 1 : 2);
            // A purchase made from the dialog goes through onShopPurchased, which opens this same
            // device.
            buyDialog.setActionListener(() -> onShopPurchased(device));
            buyDialog.setDismissListener(new BuyDialogBeforeUse.DismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // On dismissal, a reminder may be shown; its title is the survey string with
                    // an escaped character appended, and tapping it opens SurveyActivity.
                    ReminderDialog.showReminderIfEligible(
                            RemoteControlActivity.this,
                            getString(R.string.survey_dialog_title) + "\uD83C\uDF81",
                            R.drawable.ic_dialog_common_icon,
                            mirroring ? 1 : 2,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent(RemoteControlActivity.this, SurveyActivity.class));
                                }
                            }
                    );
                }
            });
        } else if (NeroServiceManager.getInstance().hasFreeTimes()) {
            openTarget(device);
        }
    }

    /**
     * Runs when the shop page posts its fragment result; any purchase dialog is dismissed with
     * state loss allowed, because the result can arrive around a saved state, and the target from
     * the last fetch is then opened.
     */
    private void onShopResult(String requestKey, Bundle bundle) {
        if (buyDialog != null) {
            buyDialog.dismissAllowingStateLoss();
        }
        openTarget(targetDevice);
    }

    /**
     * Result handler for RemoteTvPairManager.startPair. Accept stores the device as paired and
     * continues to routeToTarget; Cancel, Refuse, Timeout and NetWork_Error each show their own
     * dialog state, and any other value is ignored.
     */
    private void onPairResult(TargetDeviceInfo device, RemoteTvPairManager.PairResult result) {
        logger.info("pairResult " + result);
        switch (result) {
            case Accept:
                MirrorApplication.getInstance().setPairedDevice(device);
                // Dialog dismissal and routing touch views and fragments, so they are moved to the
                // UI thread; connectOnUiThread posts again, which adds only one more hop.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogManager.dismissDialogs();
                        connectOnUiThread(device);
                    }
                });
                break;
            case Cancel:
                dialogManager.onConnectionStateChanged(RemoteDialogManager.DialogState.pair_cancel_1001tvs, deviceName);
                break;
            case Refuse:
                dialogManager.onConnectionStateChanged(RemoteDialogManager.DialogState.pair_refuse_1001tvs, deviceName);
                break;
            case Timeout:
                dialogManager.onConnectionStateChanged(RemoteDialogManager.DialogState.pair_timeout_1001tvs, deviceName);
                break;
            case NetWork_Error:
                dialogManager.onConnectionStateChanged(RemoteDialogManager.DialogState.pair_network_1001tvs, deviceName);
                break;
            default:
                break;
        }
    }

    /**
     * Starts TV-side pairing for a target that is not yet paired; it runs on the UI thread through
     * pairOnUiThread and does nothing once the activity is closing.
     */
    private void startPairing(TargetInfo target) {
        TargetDeviceInfo device = new TargetDeviceInfo(TargetDeviceStatusTypes.OnlinePaired, target);
        if (isDestroyed() || isFinishing()) {
            return;
        }
        // The result lambda captures this device, so onPairResult stores and routes the same
        // target that was paired.
        RemoteTvPairManager.getInstance().startPair(target, result -> onPairResult(device, result));
        dialogManager.dismissDialogs();
        // Posted so the scroll to the top runs after any pending layout of the page.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.smoothScrollTo(0, 0);
            }
        });
    }

    /**
     * Called from onConnectBroken on the UI thread. Only a link that was up is retried, and
     * clearing connected first makes a second break during the retry fall into the else branch;
     * the blocking reconnect call runs on its own thread, and its failure shows connect_fail.
     */
    private void reconnect() {
        if (connected) {
            connected = false;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        commandManager.reconnect(deviceIp,
                                RemoteControlActivity.this, RemoteControlActivity.this);
                    } catch (Exception e) {
                        logger.info("reConnect catch : " + e.toString());
                        dialogManager.onConnectionStateChanged(RemoteDialogManager.DialogState.connect_fail, deviceName);
                    }
                }}).start();
        } else {
            dialogManager.onConnectionStateChanged(RemoteDialogManager.DialogState.connect_fail, deviceName);
        }
    }

    /**
     * Queues one short press on the executor; any send failure is treated as a broken link, and
     * onConnectBroken starts the reconnect flow.
     */
    private void sendKey(RemoteKeyCode keyCode) {
        submitTask(new Runnable() {
            public void run() {
                try {
                    commandManager.sendKeyCode(keyCode, RemoteDirection.SHORT);
                } catch (Exception e) {
                    logger.info("sendKeyEvent error : ", e);
                    onConnectBroken();
                }
            }
        });
    }

    /**
     * Simulates a held key: START_LONG is queued at once and END_LONG is scheduled 2000 ms later
     * on the same pool. For example, a long press at t=0 sends the start immediately and the end
     * at about t=2 s, however long the finger actually stays down.
     */
    private void sendLongKey(RemoteKeyCode keyCode) {
        submitTask(new Runnable() {
            public void run() {
                try {
                    commandManager.sendKeyCode(keyCode, RemoteDirection.START_LONG);
                } catch (Exception e) {
                    logger.info("sendKeyEvent error : ", e);
                    onConnectBroken();
                }
            }
        });
        executor.schedule(new Runnable() {
            public void run() {
                try {
                    commandManager.sendKeyCode(keyCode, RemoteDirection.END_LONG);
                } catch (Exception e) {
                    logger.info("sendKeyEvent error : ", e);
                    onConnectBroken();
                }
            }
        }, 2000, TimeUnit.MILLISECONDS);
    }

    /**
     * Sends a link as a text command with a SHORT direction, the package label and an optional
     * title; every caller here passes a null title. A failure takes the same broken-link path as a
     * key.
     */
    private void sendUrlLaunch(String url, String packageName, String title) {
        submitTask(new Runnable() {
            public void run() {
                try {
                    commandManager.sendText(url, RemoteDirection.SHORT, packageName, title);
                } catch (Exception e) {
                    logger.info("sendKeyEvent error : ", e);
                    onConnectBroken();
                }
            }
        });
    }

    /**
     * Moves pairing onto the UI thread, because onTargetInfo may arrive from the fetcher's thread.
     */
    private void pairOnUiThread(TargetInfo target) {
        runOnUiThread(() -> startPairing(target));
    }

    /**
     * Moves routing onto the UI thread, because routeToTarget may show dialogs.
     */
    private void connectOnUiThread(TargetDeviceInfo device) {
        runOnUiThread(() -> routeToTarget(device));
    }

    /**
     * Returns null once onDestroy has shut the pool down, so callbacks that arrive late are
     * dropped instead of being submitted; only initListeners keeps the returned Future.
     */
    private Future submitTask(Runnable task) {
        if (executor.isShutdown()) {
            return null;
        }
        return executor.submit(task);
    }

    /**
     * A null device is logged and ignored, which covers onShopResult firing before any target has
     * been fetched.
     */
    private void openTarget(TargetDeviceInfo device) {
        if (device == null) {
            logger.info("toTargetFunction return targetDeviceInfo == null");
            return;
        }
        // 投屏走镜像流程，否则进入文件发送页
        if (mirroring) {
            // The mirror connection reports back through onPrepareMirror, because this activity is
            // passed as the listener.
            MirrorController.getInstance().connectAsync(this, device.getTargetInfo(), this);
        } else {
            startActivity(FileSendActivity.createIntent(this, device.getTargetInfo()));
        }
    }

    /**
     * IME package reports from the command link are not used by this screen.
     */
    @Override
    public void onImeAppPackage(String pkg) {
    }

    /**
     * Handles an error only when it carries an app-link launch request. A link that contains the
     * companion-app URL cancels the waiting fetcher and shows a download prompt; any other link
     * shows a generic message; errors without such a request are ignored.
     */
    @Override
    public void onRemoteError(Remotemessage.RemoteMessage msg) {
        if (msg.getRemoteError().getMessage() != null
                && msg.getRemoteError().getMessage().hasRemoteAppLinkLaunchRequest()) {
            if (msg.getRemoteError().getMessage().getRemoteAppLinkLaunchRequest().getAppLink().toString()
                    .contains("app://www.tvapp.example")) {
                if (socketThread != null) {
                    socketThread.cancel();
                    socketThread = null;
                }
                // The [PRODUCT_NAME] placeholder in the template is replaced with the download app
                // name before the toast is shown.
                String templateWithoutEmoji = getString(R.string.remote_control_to_download_app)
                        .replace("[PRODUCT_NAME]", getString(R.string.connect_download_app_name));
                ToastHelper.getInstance().showLongText(templateWithoutEmoji);
            } else {
                ToastHelper.getInstance().showLongText(getString(R.string.TVSH_PIN_0010_Msg01));
            }
        }
    }

    /**
     * Result of MirrorController.connectAsync from openTarget. On success the mirror source is
     * tagged and an analytics event logged before MirrorPrepareActivity opens; on failure a toast
     * shows, with [device_name] replaced by this app's name.
     */
    @Override
    public void onPrepareMirror(boolean result, TargetInfo targetInfo) {
        if (result) {
            MirrorController.getInstance().setMirrorSource("TV_remote");
            Analytics.logEventName("TV_remote");
            try {
                logger.info("set targetInfo : " + targetInfo);
                startActivity(new Intent(this, MirrorPrepareActivity.class));
            } catch (Exception e) {
                logger.error("prepareMirror Exception: " + e.toString());
            }
        } else {
            ToastHelper.getInstance().showLongText(getString(R.string.toast_not_qualified).replace("[device_name]", MirrorApplication.getInstance().getAppName()));
        }
    }

    /**
     * Pairing code accepted: marks the link as usable, toasts only if this activity is in front,
     * then connects the command server on the executor, whose failure is only logged.
     */
    @Override
    public void onCodeAccepted() {
        logger.debug("onPairSuccess : ");
        connected = true;
        runOnUiThread(new Runnable() {
            public void run() {
                if (MirrorApplication.getInstance().getCurrentActivity() instanceof RemoteControlActivity) {
                    ToastHelper.getInstance().showLongText(MirrorApplication.getInstance().getString(R.string.connect_pair_ok).
                            replace("[device_name]", deviceName));
                }}
        });
        submitTask(new Runnable() {
            public void run() {
                try {
                    commandManager.connectServer(deviceIp,
                            RemoteControlActivity.this, RemoteControlActivity.this);
                } catch (Exception e) {
                    logger.info("CommandManager connectServer error : ", e);
                }
            }
        });
    }

    /**
     * Pairing code rejected: shows an invalid-code toast and closes, but only while this activity
     * is in front; otherwise neither happens.
     */
    @Override
    public void onCodeRejected() {
        logger.debug("onPairingCodeError : ");
        runOnUiThread(new Runnable() {
            public void run() {
                if (MirrorApplication.getInstance().getCurrentActivity() instanceof RemoteControlActivity) {
                    ToastHelper.getInstance().showLongText(MirrorApplication.getInstance().getString(R.string.pair_invalid_msg));
                    logger.info("onRemotePairingCodeError finish");
                    finish();
                }
            }
        });
    }

    /**
     * Shows the pair-code input dialog on the UI thread after clearing status dialogs; the typed
     * code comes back through onDialogType5 with action 7.
     */
    @Override
    public void onPairComplete() {
        logger.debug("onVerifyRequest : ");
        runOnUiThread(new Runnable() {
            public void run() {
                dialogManager.dismissDialogs();
                try {
                    dialogFragment = InputPairCodeDialog.showPairCodeDialog(
                            deviceName,
                            RemoteControlActivity.this.getSupportFragmentManager());
                } catch (Exception e) {
                    logger.info("inputPairCodeDialog error , e:" + e.toString());
                }
            }
        });
    }

    /**
     * Synchronized, so breaks reported at the same time by several executor threads are checked
     * one at a time. It is skipped while closing or while the command manager is already
     * reconnecting.
     */
    @Override
    public synchronized void onConnectBroken() {
        logger.debug("onConnectBroken : ");
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (commandManager.isReconnecting()) {
            return;
        }
        logger.info(" RemoteStatusDialog onConnectBroken try to reConnect");
        runOnUiThread(new Runnable() {
            public void run() {
                if (MirrorApplication.getInstance().getCurrentActivity() instanceof RemoteControlActivity) {
                    dialogManager.onConnectionStateChanged(RemoteDialogManager.DialogState.reconnecting, deviceName);
                }
            // reconnect runs even when another activity is in front; only the reconnecting dialog
            // depends on this screen being current.
            reconnect();
            }
        });

    }

    /**
     * Pairing failed with no usable code: toasts and closes, but only while this activity is in
     * front.
     */
    @Override
    public void onPairError() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (MirrorApplication.getInstance().getCurrentActivity() instanceof RemoteControlActivity) {
                    ToastHelper.getInstance().showLongText(MirrorApplication.getInstance().getString(R.string.pair_no_valid_msg));
                    logger.info("onRemotePairingFail finish");
                    finish();
                }
        }});
    }

    /**
     * Pairing failed on the network side: toasts with [device_name] replaced by the device name
     * and closes, again only while this activity is in front.
     */
    @Override
    public void onPairFailed() {
        logger.debug("onPairFailNetwork : ");
        runOnUiThread(new Runnable() {
            public void run() {
                if (MirrorApplication.getInstance().getCurrentActivity() instanceof RemoteControlActivity) {
                    ToastHelper.getInstance().showLongText(MirrorApplication.getInstance().getString(R.string.toast_pair_fail).
                            replace("[device_name]", deviceName));
                    logger.info("onRemotePairFailNetwork finish");
                    finish();
                }
            }
        });
    }

    /**
     * Result of the TargetInfoFetcher started by a launch button, ignored once the activity is
     * closing. A null target shows launch_fail. Otherwise: silent mode connects if paired and
     * pairs if not; first-time mode that is already paired connects; a busy target only toasts;
     * everything else pairs. Example: first-time mode, unpaired and not busy, ends in
     * pairOnUiThread.
     */
    @Override
    public void onTargetInfo(TargetInfo targetInfo) {
        if (!isDestroyed() && !isFinishing()) {
            if (targetInfo == null) {
                dialogManager.onConnectionStateChanged(RemoteDialogManager.DialogState.launch_fail_1001tvs, deviceName);
                return;
            }
            dialogManager.dismissDialogs();
            // Kept in targetDevice so onShopResult can open the same device after the shop page.
            targetDevice = new TargetDeviceInfo(TargetDeviceStatusTypes.OnlinePaired, targetInfo);
            if (targetInfo.getPairMode() == TargetInfo.PAIR_MODE_SILENT) {
                if (targetInfo.isPaired()) {
                    connectOnUiThread(targetDevice);
                } else {
                    pairOnUiThread(targetInfo);
                }
            } else if (targetInfo.getPairMode() == TargetInfo.PAIR_MODE_FIRST_TIME && targetInfo.isPaired()) {
                connectOnUiThread(targetDevice);
            } else if (targetInfo.isBusy()) {
                ToastHelper.getInstance().showLongText(getString(R.string.already_being_mirrored));
            } else {
                pairOnUiThread(targetInfo);
            }
            // Dropping the reference lets the next launch tap start a fresh fetcher without
            // relying on isAlive.
            socketThread = null;
        }
    }

    /**
     * Answer to the initial connect. true marks the link live and reuses onConnectSuccess; false
     * cancels the connect task and starts code pairing on the executor.
     */
    @Override
    public void onReconnectStatus(boolean status) {
        logger.debug("onCheckResult : " + status);
        if (status) {
            connected = true;
            dialogManager.dismissDialogs();
            onConnectSuccess();
        } else {
            if(checkFuture != null) {
                checkFuture.cancel(true);
            }
            submitTask(() -> {
                try {
                    pairManager.pair(deviceIp, this, RemoteControlActivity.this);
                } catch (Exception e) {
                    logger.info("remote pair error : " + e.toString());
                    // If pairing cannot even start, a not-supported message is shown under
                    // notSupportDialogTag, and handleDialogAction closes the activity when that
                    // dialog reports action 3.
                    DialogManager.createMessageDialogWithTag(
                            getString(R.string.remote_control_dialog_title),
                            getString(R.string.TVSH_PIN_0001_Msg01),
                            RemoteControlActivity.this.getSupportFragmentManager(), notSupportDialogTag);
                }
            });
        }
    }

    // View.OnClickListener
    @Override
    public void onClick(View v) {
        // Every tap, including the close header, is dropped until the link is up; haptic feedback
        // and the click counter come only after this check.
        if(!connected){
            return;
        }
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // Volume taps are not counted toward the remote click count; every other tap is.
        if(v.getId() != R.id.btn_voiceUp && v.getId() != R.id.btn_voiceDown){
            MirrorApplication.getInstance().incrementRemoteClickCount();
        }
        switch (v.getId()) {
            case R.id.path_down:
                sendKey(RemoteKeyCode.KEYCODE_DPAD_DOWN);
                break;
            case R.id.path_left:
                sendKey(RemoteKeyCode.KEYCODE_DPAD_LEFT);
                break;
            case R.id.path_right:
                sendKey(RemoteKeyCode.KEYCODE_DPAD_RIGHT);
                break;
            case R.id.path_up:
                sendKey(RemoteKeyCode.KEYCODE_DPAD_UP);
                break;
            case R.id.path_select:
                sendKey(RemoteKeyCode.KEYCODE_DPAD_CENTER);
                break;
            case R.id.connect_change_layout:
                logger.info("connect_change_layout finish");
                finish();
                break;
            case R.id.btn_return:
                sendKey(RemoteKeyCode.KEYCODE_BACK);
                break;
            case R.id.btn_play:
                sendKey(RemoteKeyCode.KEYCODE_MEDIA_PLAY);
                break;
            case R.id.btn_rewind:
                sendKey(RemoteKeyCode.KEYCODE_MEDIA_REWIND);
                break;
            case R.id.btn_forward:
                sendKey(RemoteKeyCode.KEYCODE_MEDIA_FAST_FORWARD);
                break;
            case R.id.btn_home:
                sendKey(RemoteKeyCode.KEYCODE_HOME);
                break;
            case R.id.btn_setting:
                sendKey(RemoteKeyCode.KEYCODE_SETTINGS);
                break;
            case R.id.btn_menu:
                sendKey(RemoteKeyCode.KEYCODE_MENU);
                break;
            case R.id.btn_voiceDown:
                sendKey(RemoteKeyCode.KEYCODE_VOLUME_DOWN);
                break;
            case R.id.btn_voiceUp:
                sendKey(RemoteKeyCode.KEYCODE_VOLUME_UP);
                break;
            case R.id.btn_mute:
                sendKey(RemoteKeyCode.KEYCODE_MUTE);
                break;
            // Power is not sent directly: a confirmation dialog tagged POWER_ACTION_TAG opens, and
            // handleDialogAction sends the power key on action 2.
            case R.id.btn_power:
                DialogManager.createInformationDialog(
                        getString(R.string.remote_control_dialog_title),
                        getString(R.string.remote_control_power_off_tip),
                        RemoteControlActivity.this.getSupportFragmentManager(),
                        POWER_ACTION_TAG);
                break;
            // Each app button sends a launch link with a short package label through
            // sendUrlLaunch; the TV side decides how to open it.
            case R.id.btn_google_store:
                sendUrlLaunch("https://play.google.com/store/", "googlePlay", null);
                break;
            case R.id.btn_youtube:
                sendUrlLaunch("https://www.youtube.com", "youtube", null);
                break;
            case R.id.btn_hbo:
                sendUrlLaunch("https://play.hbomax.com", "hbomax", null);
                break;
            case R.id.btn_amazon:
                sendUrlLaunch("https://app.primevideo.com", "primevideo", null);
                break;
            case R.id.btn_peacock:
                sendUrlLaunch("https://www.peacocktv.com/deeplink", "peacocktv", null);
                break;
            case R.id.btn_netflix:
                sendUrlLaunch("https://www.netflix.com/deeplink", "netflix", null);
                break;
            case R.id.btn_disney_plus:
                sendUrlLaunch("https://www.disneyplus.com", "disneyplus", null);
                break;
            case R.id.btn_spotify:
                sendUrlLaunch("spotify://", "spotify", null);
                break;
            // Ignored while RemoteTvPairManager is pairing. The mirroring choice is set before the
            // fetcher check, so tapping this button while a fetch is running still changes what
            // openTarget does once the target arrives.
            case R.id.btn_launch_big_screen_mirror:
                if (RemoteTvPairManager.getInstance().isPairing()) {
                    break;
                }
                mirroring = true;
                if (socketThread != null && socketThread.isAlive()) {
                    break;
                }
                // Asks the TV to open the companion app, shows the waiting state, then polls the
                // TV on port 6001 with this activity as the callback that receives onTargetInfo.
                sendUrlLaunch("app://www.tvapp.example", "1001tvs", null);
                dialogManager.onConnectionStateChanged(RemoteDialogManager.DialogState.waiting_app_start, deviceName);
                socketThread = new TargetInfoFetcher(deviceIp, 6001, this);
                socketThread.setCallback(this);
                socketThread.start();
                break;
            case R.id.btn_launch_big_screen_play_video:
                if (RemoteTvPairManager.getInstance().isPairing()) {
                    break;
                }
                // Same flow as the mirror button, but with mirroring false, so the target ends up
                // on the file-send screen.
                mirroring = false;
                if (socketThread != null && socketThread.isAlive()) {
                    break;
                }
                sendUrlLaunch("app://www.tvapp.example", "1001tvs", null);
                dialogManager.onConnectionStateChanged(RemoteDialogManager.DialogState.waiting_app_start, deviceName);
                socketThread = new TargetInfoFetcher(deviceIp, 6001, this);
                socketThread.setCallback(this);
                socketThread.start();
                break;
            case R.id.btn_change_style:
                // Flips the stored style and repaints at once, so the choice also holds the next
                // time initData runs.
                MirrorApplication.getInstance().setRemotePageStyle(!MirrorApplication.getInstance().isRemotePageStyle());
                applyTheme(MirrorApplication.getInstance().isRemotePageStyle());
                break;
            default:
                break;
        }
    }

    /**
     * Releases everything in one try block: the pair manager, an async command disconnect, the
     * fetcher, the code dialog, any pending TV pairing, the purchase dialog, the EventBus
     * registration and the executor. An exception from any step is logged and the remaining steps
     * are skipped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (pairManager != null) {
                pairManager.close();
                pairManager = null;
            }
            if (commandManager != null) {
                commandManager.disconnectAsync();
                commandManager = null;
            }
            if (socketThread != null) {
                socketThread.cancel();
                socketThread = null;
            }
            if (dialogFragment != null) {
                dialogFragment.dismissAllowingStateLoss();
                dialogFragment = null;
            }
            RemoteTvPairManager.getInstance().cancelPair();
            if (buyDialog != null) {
                buyDialog.dismissSafely();
            }
            EventBus.getDefault().unregister(this);
            // shutdownNow interrupts running tasks and discards queued ones, including a pending
            // END_LONG, and from then on submitTask returns null.
            executor.shutdownNow();
        } catch (Exception e) {
            logger.info("onDestroy ", e);
        }
    }

    // View.OnLongClickListener
    @Override
    public boolean onLongClick(View v) {
        // Only the centre pad has this listener; it sends a held select.
        if (v.getId() == R.id.path_select) {
            sendLongKey(RemoteKeyCode.KEYCODE_DPAD_CENTER);
        }
        // Returning true consumes the long press, so no ordinary click fires after it.
        return true;
    }

    /**
     * Records this screen's class name with the analytics manager each time it comes to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsManager.getInstance().logClassName(getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Reached from the command layer and from onReconnectStatus(true), so the page-open count goes
     * up on every successful connect or reconnect; the toast is shown only the first time and only
     * while this activity is in front.
     */
    @Override
    public void onConnectSuccess() {
        logger.debug("onConnectSuccess : ");
        connected = true;
        MirrorApplication.getInstance().incrementRemotePageOpenTime();
        runOnUiThread(new Runnable() {
                          public void run() {
                              if (MirrorApplication.getInstance().getCurrentActivity() instanceof RemoteControlActivity) {
                                  dialogManager.dismissDialogs();
                                  if (!connectToastShown) {
                                      ToastHelper.getInstance().showLongText(MirrorApplication.getInstance().getString(R.string.remote_connect_success_msg).
                                              replace("[device_name]", deviceName));
                                      connectToastShown = true;
                                  }
                              }
                          }
        });
    }

    /**
     * Routes results from message dialogs: action 2 with the power tag sends the power key, and
     * action 3 with the not-supported tag closes the activity; any other combination does nothing
     * here.
     */
    @Override
    protected void handleDialogAction(Bundle result) {
        super.handleDialogAction(result);
        int actionType = result.getInt("ACTION_TYPE");
        String dialogTag = result.getString("DIALOG_TAG");

        if (actionType == 2) {
            if (POWER_ACTION_TAG.equals(dialogTag)) {
                sendKey(RemoteKeyCode.KEYCODE_POWER);
            }
        } else if (actionType == 3) {
            if (!TextUtils.isEmpty(dialogTag)) {
                if (dialogTag.equals(notSupportDialogTag)) {
                    logger.info("handleInformationDialogAction finish");
                    finish();
                }
            }
        }
    }

    /**
     * Action 4 reads DATA_PAIR_RESULT, where 1 calls onPairSuccess with MirrorController's target
     * and any other value goes to the empty onPairFailed; action 1 goes to onPairCancel.
     */
    @Override
    protected void handlePairResult(Bundle data) {
        int actionType = data.getInt("ACTION_TYPE");
        if (actionType == 4) {
            int result = data.getInt("DATA_PAIR_RESULT");
            if (result == 1) {
                log.info("Pair_device PAIR_RESULT_SUCCESS");
                onPairSuccess(MirrorController.getInstance().getTargetDevice());
            } else {
                onPairFailed(MirrorController.getInstance().getTargetDevice(), result);
            }
        } else if (actionType == 1) {
            onPairCancel();
        }
    }

    @Override
    protected void onDialogType3(Bundle result) {
    }

    @Override
    protected void onDialogType4(Bundle data) {
        super.onDialogType4(data);
    }

    /**
     * Result of the pair-code input dialog: a missing action is read as 3, which closes the
     * activity; action 7 submits the typed code.
     */
    @Override
    protected void onDialogType5(Bundle result) {
        int actionType = result.getInt("ACTION_TYPE", 3);
        if (actionType == 3) {
            logger.info("handleInputDialogAction finish");
            finish();
        } else if (actionType == 7) {
            // A missing code value is read as "000000" rather than null.
            String input = result.getString("DATA_INPUT_CODE_VALUE", "000000");
            submitTask(new Runnable() {
                public void run() {
                    // Submitted on the executor so handing the code to the pair manager stays off
                    // the UI thread.
                    pairManager.handleCodeSecret(input);
                }
            });
        }
    }

}
