/*
 * Obtains a cloud account authorization on a two-page screen and pushes its tokens to a paired TV
 * over HTTP. The authorization page shows the provider. A CloudAuthorizationSession reports
 * readiness, success and failure through the SessionCallbacks methods, and a per-request
 * SessionInfoListener delivers account details. When details arrive at an account stage,
 * syncAuthorization builds a JSON body and a single-thread executor posts it to the target's
 * /set_cloud_token endpoint. The UI then switches to the paired page, showing either success or a
 * retry option. An authRequestSeq counter that only ever increases is shared by every callback
 * path, so late callbacks from superseded requests are discarded.
 */
package com.obtazo.swiftlink.mirror.digitalSignage;

import analytics.AnalyticsManager;
import app.util.UiUtil;

import cloud.brimeza.AuthResult;
import cloud.brimeza.AuthorizationResult;
import cloud.brimeza.CloudAuthorizationSession;
import cloud.brimeza.CloudProvider;

import app.filetransfer.ApiClient;
import app.filetransfer.NetErrorType;
import app.filetransfer.NetRequestResult;

import app.filetransfer.NetRequestUtil;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.obtazo.swiftlink.mirror.http.ContentType;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.ConnectFailActivity;
import com.obtazo.swiftlink.mirror.activity.BaseToolbarActivity;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.enums.GeneralProto;
import com.obtazo.swiftlink.mirror.service.model.EventDigitalSignage;
import com.obtazo.swiftlink.mirror.service.model.NeroMessage;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the flow and is also the session's callback target; the readiness, success and failure
 * callbacks do nothing once destroyed is set or when they name a provider other than
 * currentProvider.
 */
public class DigitalSignageActivity extends BaseToolbarActivity
        implements CloudAuthorizationSession.SessionCallbacks {
    private static final Logger LOG = Logger.getLogger(DigitalSignageActivity.class
            .getSimpleName());

    /**
     * Tags compared in handleDialogAction to decide whether a dialog action should finish the
     * activity.
     */
    private static final String TAG_ERROR = "Digital_Signage_Error_Dialog_TAG";
    private static final String TAG_CONFIRM = "Digital_Signage_Check_If_Exit_Dialog_TAG";
    /**
     * Keys for onSaveInstanceState. The target itself is stored under KEY_TARGET_INFO, the same
     * key createIntent uses for its extra, so one helper reads both sources.
     */
    private static final String EXTRA_PROVIDER_NAME = "digital_signage.provider";
    private static final String EXTRA_PAGE_NAME = "digital_signage.page";
    private static final String EXTRA_DECIDED = "digital_signage.account_decided";

    /**
     * Because this is non-null, initData, selectProvider and handleAuthRedirect all resolve to it
     * whatever the saved state or arguments say, and a redirect for any other provider is
     * rejected.
     */
    private static final CloudProvider DEFAULT_PROVIDER = CloudProvider.ONE_DRIVE;

    /**
     * Which of the two content views is visible; saved and restored by enum name.
     */
    private enum Page { AUTHORIZATION, PAIRED_DEVICE}

    /**
     * How far the account flow had progressed when info was requested; only the two account stages
     * make a successful fetch send tokens to the TV.
     */
    private enum Stage { PROVIDER_READY, TARGET_ACCEPTED, AUTHORIZATION_COMPLETED, SAVED_ACCOUNT_CONFIRMED;
        boolean isAccountStage() {
            return this == AUTHORIZATION_COMPLETED || this == SAVED_ACCOUNT_CONFIRMED;
        }}

    /**
     * States rendered by updatePairedState: a loading dialog, success, or failure with a retry
     * button.
     */
    public enum PairingState{ Pairing, PairedSuccess, FailedToPair }

    /**
     * The method reference is bound once here so removeCallbacks can match the same Runnable
     * instance that postDelayed queued; a fresh reference each time would not match.
     */
    public DigitalSignageActivity(){
        refreshRunnable = this::resumeAuthorization;
    }

    /**
     * One worker thread runs TV sync posts off the main thread in submission order; onDestroy
     * shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires; results are passed on through onLauncherResult.
     */
    private final ActivityResultLauncher<Intent> launcher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> onLauncherResult(DigitalSignageActivity.this, result));

    private final Runnable refreshRunnable;

    private View authorizationPage;
    private View pairedPage;
    private ImageView providerIcon;
    private TextView providerTitle;
    private Button continueButton;
    private Button cancelButton;
    private ImageView deviceImage;
    private TextView statusText;
    private View pairedInfoView;
    private TextView retryHint;
    private Button retryButton;

    private CloudAuthorizationSession authManager;
    private ImageView accountAvatar;
    private TextView accountNameView;
    private TextView accountEmailView;
    private TextView deviceNameView;

    /**
     * Volatile because the executor thread reads these through isCurrentPairing while the main
     * thread may change them.
     */
    private volatile CloudProvider currentProvider;
    private volatile TargetInfo targetInfo;
    /**
     * Loading dialog shown while pairing; dismissed on success, failure, errors and destroy.
     */
    private DialogFragment pairingDialog;

    private Page currentPage = Page.AUTHORIZATION;
    private Stage providerStage = Stage.PROVIDER_READY;
    private boolean accountDecided;
    /**
     * Increased whenever outstanding authorization requests must be invalidated; listeners capture
     * the value they started with and act only while it is unchanged.
     */
    private volatile long authRequestSeq;

    /**
     * Last request id whose account info was sent to the TV, so a repeated onAuthorized for one
     * request does not post twice; ids start at 1, so -1 matches none.
     */
    private long lastSyncSeq = -1L;
    /**
     * Captured in onDestroy so a sync already queued during a configuration change can still
     * complete.
     */
    private volatile boolean changingConfigurations;
    /**
     * Guards beginAuthorization so it runs once per instance.
     */
    private boolean started;
    /**
     * Set once continue is pressed, so back and cancel ask for confirmation instead of finishing;
     * reset whenever handleAuthRedirect runs.
     */
    private boolean showExitPrompt = false;
    private volatile boolean destroyed;

    /**
     * Assigned only in onAuthorized at an account stage and null until then; retrySync reads this
     * pair.
     */
    AuthResult pendingAuthInfo = null; //For Re-Sync TV in Error State
    CloudProvider pendingProvider = null; //For Re-Sync TV in Error State

    public String providerDescription = "";

    /**
     * Processes a redirect URI carried by the launching intent. The true flag makes a recognised
     * redirect here show the authentication failure dialog, so only redirects delivered through
     * onNewIntent complete authorization.
     */
    @Override
    protected void afterCreate() {
        super.afterCreate();

        handleAuthRedirect(getIntent(), true);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        setContentLayout(R.layout.activity_digital_signage);

        bindViews();

        // Saved state wins over the launching intent, so a recreated activity keeps the target it
        // had.
        targetInfo = readTargetInfo(savedInstanceState);
        if (targetInfo == null) {
            targetInfo = targetFromIntent(getIntent());
        }
        currentProvider = DEFAULT_PROVIDER != null
                ? DEFAULT_PROVIDER
                : readProvider(savedInstanceState);
        // False on a fresh launch, since there is no bundle.
        accountDecided = savedInstanceState != null
                && savedInstanceState.getBoolean(EXTRA_DECIDED, false);

        Page requestedPage = readPage(savedInstanceState);
        // Without a target only the authorization page can be shown, whatever page was saved.
        currentPage = targetInfo == null
                ? Page.AUTHORIZATION
                : requestedPage;

        // The session reports back through this activity's SessionCallbacks and is closed in
        // onDestroy.
        authManager = new CloudAuthorizationSession(getApplicationContext(), this);

        setBackAction(new NavigationCallback() {
            @Override
            public void onTriggered() {
                exitOrDismiss();
            }
        });

        // The provider is rendered first and the page shown without animation, so restoration
        // lands directly on the saved page.
        updateProviderView(currentProvider);
        showPage(currentPage, false);
    }

    @Override
    protected void initViews() {
        super.initViews();

        continueButton.setOnClickListener(this::onContinueClick);
        cancelButton.setOnClickListener(this::onCancelClick);
        retryButton.setOnClickListener(this::onRetryClick);
    }

    @Override
    protected void initListeners() {
        // Starts authorization after the listeners are set; the started flag keeps a repeated call
        // from restarting it.
        super.initListeners();
        beginAuthorization();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current; the redirect is then processed with invalidCallback
        // false so it can complete authorization.
        setIntent(intent);

        handleAuthRedirect(intent, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Target, provider name, page and decision flag are written here and read back in
        // initData; names that no longer parse fall back to defaults there.
        if (targetInfo != null) {
            outState.putSerializable("KEY_TARGET_INFO", targetInfo);
        }

        if (currentProvider != null) {
            outState.putString(EXTRA_PROVIDER_NAME, currentProvider.name());
        }

        outState.putString(EXTRA_PAGE_NAME, currentPage.name());
        outState.putBoolean(EXTRA_DECIDED, accountDecided);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        try {
            // Dismissal allows state loss because instance state may already be saved by this
            // point.
            if (pairingDialog != null) {
                pairingDialog.dismissAllowingStateLoss();
                pairingDialog = null;
            }

            // Recorded before destroyed is set, so isCurrentPairing on the worker thread can still
            // let an in-flight sync finish across a rotation.
            changingConfigurations = isChangingConfigurations();
            destroyed = true;

            // A real finish invalidates outstanding requests; a configuration change leaves the id
            // unchanged.
            if (!changingConfigurations) {
                authRequestSeq++;
            }

            // Drops a pending delayed continue tap so resumeAuthorization cannot run after
            // destroy.
            continueButton.removeCallbacks(refreshRunnable);

            try {
                authManager.close();
            } catch (RuntimeException e) {
                LOG.warn("Failed to close authorization session", e);
            }

            // shutdown lets an already queued post run; shutdownNow attempts to interrupt it and
            // discards any task not yet started.
            if (changingConfigurations) {
                executor.shutdown();
            } else {
                executor.shutdownNow();
            }

            // Cancelling running fades keeps their end actions from touching this activity's views
            // after destroy.
            for (View page : new View[]{authorizationPage, pairedPage}) {
                page.animate().cancel();
            }
        } catch (Exception e) {
            // Failures are only logged so super.onDestroy still runs.
            LOG.warn("Exception on onDestroy, ex = " + e.getMessage());
        }

        super.onDestroy();
    }

    /**
     * Continue is enabled only when a target exists. With no cached account, info is requested at
     * the stage stored by selectProvider; at PROVIDER_READY that only fills the views and does not
     * sync.
     */
    @Override
    public void onManagerReady(CloudProvider provider, boolean hasAccount) {
        LOG.info("onProviderReady");
        if (provider == currentProvider && !destroyed) {
            continueButton.setEnabled(targetInfo != null);
            if (!hasAccount) {
                requestAuthorizationInfo(providerStage);
            }
        }
    }

    /**
     * Opens the authorization URL in a Custom Tab and returns true only when the tab launched;
     * otherwise it shows an error and returns false.
     */
    @Override
    public boolean shouldOverrideUri(Uri uri) {
        try {
            new CustomTabsIntent.Builder()
                    .build()
                    .launchUrl(this, uri);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            LOG.error("Unable to open authorization page", e);
            showDetailError("No application can open the authorization page.",
                    true);
            return false;
        }
    }

    /**
     * Invalidates the outstanding request, returns to the authorization page with continue enabled
     * and closes the pairing dialog. An OAuthExpiredOrMissing result shows the authorization-lost
     * message; any other result goes through showDetailError.
     */
    @Override
    public void onAuthFailure(AuthorizationResult result, CloudProvider provider, String errorCode,
                              String message) {
        if (!isActiveProvider(provider)) {
            return;
        }

        authRequestSeq++;
        continueButton.setEnabled(true);
        showPage(Page.AUTHORIZATION, true);
        if (pairingDialog != null) {
            pairingDialog.dismissAllowingStateLoss();
        }
        if (result == AuthorizationResult.OAuthExpiredOrMissing) {
            showErrorDialog(getString(R.string.authorization_lose_hint), false);
        } else {
            showDetailError(isBlankText2(message)
                    ? provider.getDisplayName() + " authorization failed."
                    : message, false);
        }
    }

    /**
     * AUTHORIZATION_COMPLETED is an account stage, so a successful fetch here leads on to the TV
     * sync.
     */
    @Override
    public void onAuthorizationSuccess(CloudProvider provider) {
        if (isActiveProvider(provider)) {
            LOG.info("onAuthorizationSuccess - requestAuthorizationInfo");
            requestAuthorizationInfo(Stage.AUTHORIZATION_COMPLETED);
        }
    }

    /**
     * Invalidates outstanding requests and returns to the authorization page; continue stays
     * usable only when a target exists.
     */
    @Override
    public void onInitFailed(CloudProvider provider, RuntimeException e) {
        if (provider == currentProvider && !destroyed) {
            authRequestSeq++;
            continueButton.setEnabled(targetInfo != null);
            showPage(Page.AUTHORIZATION, true);
            showDetailError("Unable to initialize " + provider.getDisplayName()
                    + " authorization.", true);
        }
    }

    /**
     * Continue stays disabled without a target, whatever the busy flag says.
     */
    @Override
    public void setBusy(boolean busy) {
        continueButton.setEnabled(targetInfo != null && !busy);
    }

    /**
     * For both the error dialog and the exit-confirmation dialog, action code 2 finishes the
     * activity; tags are matched ignoring case, and other actions only reach the base handler.
     */
    @Override
    protected void handleDialogAction(Bundle bundle) {
        super.handleDialogAction(bundle);
        int action = bundle.getInt("ACTION_TYPE");
        String tag = bundle.getString("DIALOG_TAG");

        if (TAG_ERROR.equalsIgnoreCase(tag)) {
            if (action == 2) {
                finish();
            }
        } else if (TAG_CONFIRM.equalsIgnoreCase(tag) &&
                   action == 2){
            finish();
        }
    }

    /**
     * Only failure code 3 opens ConnectFailActivity. It goes through launcher, so its result comes
     * back via forwardActivityResult; launch errors are only logged.
     */
    @Override
    protected void onPairFailed(TargetDeviceInfo targetDeviceInfo, int code) {
        super.onPairFailed(targetDeviceInfo, code);
        if (code == 3) {
            try {
                launcher.launch(ConnectFailActivity.createIntentFromDevice(
                        this,
                        targetDeviceInfo,
                        "EP_DigitalSignageActivity_onPairFail",
                        7));
            } catch (ActivityNotFoundException | SecurityException e) {
                LOG.error("Unable to open ConnectFailActivity", e);
            }
        }
    }

    /**
     * The same connection type value is passed to ConnectFailActivity in onPairFailed.
     */
    @Override
    protected int getConnectType() {
        return 7;
    }

    /**
     * Every lookup goes through findRequiredView, so a layout lacking any of these ids fails in
     * initData with the missing id in the message.
     */
    private void bindViews() {
        authorizationPage = findRequiredView(R.id.authorization_page);
        pairedPage = findRequiredView(R.id.paired_page);
        providerIcon = (ImageView) findRequiredView(R.id.auth_source_icon);
        providerTitle = (TextView) findRequiredView(R.id.auth_source_name);
        continueButton = (Button) findRequiredView(R.id.authorization_continue);
        cancelButton = (Button) findRequiredView(R.id.authorization_cancel);
        deviceImage = (ImageView) findRequiredView(R.id.device_icon);
        statusText = (TextView) findRequiredView(R.id.wireless_ds);
        pairedInfoView = findRequiredView(R.id.paired_info);
        accountAvatar = (ImageView) findRequiredView(R.id.account_icon);
        accountNameView = (TextView) findRequiredView(R.id.account_name);
        accountEmailView = (TextView) findRequiredView(R.id.account_email);
        deviceNameView = (TextView) findRequiredView(R.id.device_name);
        retryHint = (TextView) findRequiredView(R.id.fail_to_pair);
        retryButton = (Button) findRequiredView(R.id.retry_pair);
    }

    private View findRequiredView(int id) {
        View view = findViewById(id);
        if (view == null) {
            throw new IllegalStateException("Missing required view: " + id);
        }
        return view;
    }

    private void exitOrDismiss() {
        // The exit prompt applies only after continue has been pressed and before a redirect
        // resets it.
        if(showExitPrompt){
            DialogManager.showExitConfirmDialog(getSupportFragmentManager());
        }else{
            finish();
        }
    }

    private void onContinueClick(View ignored) {
        // Removing first means rapid taps restart the 600 ms delay, so only the last tap in that
        // window triggers a refresh.
        continueButton.removeCallbacks(refreshRunnable);
        continueButton.postDelayed(refreshRunnable, 600L);
    }

    private void onCancelClick(View ignored) {
        exitOrDismiss();
    }

    private void onRetryClick(View ignored) {
        retrySync();
    }

    private void beginAuthorization() {
        // Runs once per instance; without a target it stays on the authorization page and never
        // selects a provider.
        if (started) {
            return;
        }

        started = true;
        if (targetInfo == null) {
            showPage(Page.AUTHORIZATION, false);
            return;
        }

        // initData normally sets currentProvider already; this covers a null there.
        if (currentProvider == null) {
            currentProvider = CloudProvider.ONE_DRIVE;
        }
        selectProvider(currentProvider, Stage.PROVIDER_READY);
    }

    private void selectProvider(CloudProvider provider, Stage stage) {
        // Resolves the provider and resets account state when it changes. It then requests info at
        // once if the session is ready, and otherwise hands the provider to the session and waits
        // for its callbacks; any exception is only logged.
        try
        {
            CloudProvider nextProvider = DEFAULT_PROVIDER != null
                    ? DEFAULT_PROVIDER
                    : provider;
            // A provider change invalidates outstanding requests and wipes the shown account, so
            // details from the old provider cannot linger.
            if (currentProvider != nextProvider) {
                authRequestSeq++;
                accountDecided = false;
                clearAccountViews();
            }

            currentProvider = nextProvider;
            providerStage = stage;
            updateProviderView(currentProvider);
            showPage(Page.AUTHORIZATION, true);
            // Stays disabled until a session or info callback enables it again.
            continueButton.setEnabled(false);

            if (authManager.isReadyFor(currentProvider)) {
                requestAuthorizationInfo(stage);
            } else {
                authManager.setProvider(currentProvider);
            }
        } catch (Exception e) {
            LOG.error("Exception on selectProvider, ex = " + e.getMessage());
        }
    }

    private void updateProviderView(CloudProvider provider) {
        // A null provider leaves the previous icon, title and image in place.
        if (provider == null) {
            return;
        }

        // Only ONE_DRIVE has its own artwork; every other provider shares the generic icon and
        // tablet image.
        int iconResource = provider == CloudProvider.ONE_DRIVE
                ? R.drawable.one_drive_logo
                : R.drawable.ic_tab_provider;

        int deviceResource = provider == CloudProvider.ONE_DRIVE
                ? R.drawable.ic_1_tv_7_785x750
                : R.drawable.ic_4_tab_screen_761x750;

        providerIcon.setImageResource(iconResource);
        providerIcon.setContentDescription(provider.getDisplayName());
        providerDescription = provider.getDisplayName();
        providerTitle.setText(getString(R.string.digital_signage_description));
        deviceImage.setImageResource(deviceResource);
    }

    /**
     * Posted from the continue button. It needs a target, arms the exit prompt and asks the
     * session to refresh; the outcome arrives through the session's callbacks.
     */
    private void resumeAuthorization() {
        if (targetInfo == null) {
            return;
        }

        if(currentProvider == null)
        {
            currentProvider = CloudProvider.ONE_DRIVE;
        }

        showExitPrompt = true;
        authManager.requestRefresh();
    }

    private void requestAuthorizationInfo(Stage stage) {
        // Each call takes a new id and installs a listener that captures provider, id and stage; a
        // later call or any invalidation makes the earlier listener's callbacks return without
        // effect.
        try {
            LOG.info("requestAuthorizationInfo - start");
            CloudProvider provider = currentProvider;
            if (provider == null || destroyed) {
                return;
            }

            // Pre-increment makes the captured id equal the new field value; for example, the
            // field goes from 4 to 5 and the listener holds 5.
            long requestId = ++authRequestSeq;
            continueButton.setEnabled(false);

            authManager.setInfoListener(new CloudAuthorizationSession.SessionInfoListener() {
                // Stale requests are ignored. Otherwise the account is cleared and the
                // authorization page shown. At an account stage the user sees an error; at other
                // stages only codes outside isAuthErrorCode are logged, and the listed account
                // codes pass silently.
                @Override
                public void onError(String errorCode, String message) {
                    LOG.info("requestAuthorizationInfo - error");
                    if (!isCurrentRequest(provider, requestId)) {
                        return;
                    }

                    clearAccountViews();
                    continueButton.setEnabled(true);
                    showPage(Page.AUTHORIZATION, true);
                    if (pairingDialog != null) {
                        pairingDialog.dismissAllowingStateLoss();
                    }
                    if (stage.isAccountStage()) {
                        showDetailError(isBlankText2(message)
                                        ? provider.getDisplayName()
                                            + " account information is unavailable."
                                        : message,
                                true);
                    } else if (!isAuthErrorCode(errorCode)) {
                        LOG.warn("Unable to load " + provider.getDisplayName()
                                + " authorization information: " + errorCode + ", " + message);
                    }
                }

                // Views are refreshed at every stage. Only an account stage records the result for
                // retry and starts a non-forced TV sync with this request's id.
                @Override
                public void onAuthorized(AuthResult result) {
                    LOG.info("requestAuthorizationInfo - success");
                    if (!isCurrentRequest(provider, requestId)) {
                        return;
                    }

                    updateAccountView(result, provider);
                    continueButton.setEnabled(true);
                    if (stage.isAccountStage()) {
                        accountDecided = true;
                        pendingAuthInfo = result; //For Re-Sync TV in Error State
                        pendingProvider = provider; //For Re-Sync TV in Error State
                        syncAuthorization(provider, result, requestId, false);
                    }
                }
            });
        } catch (Exception e) {
            LOG.error("Exception on requestAuthorizationInfo, ex = " + e.getMessage());
        }
    }

    /**
     * The name falls back to the provider's display name when empty, and a null email shows as
     * empty text.
     */
    private void updateAccountView(AuthResult result, CloudProvider provider) {
        accountEmailView.setText(nullToEmpty(result.getEmail()));
        accountNameView.setText(TextUtils.isEmpty(result.getName())
                ? provider.getDisplayName()
                : result.getName());

        int placeholder = provider == CloudProvider.ONE_DRIVE
                ? R.drawable.one_drive_logo
                : R.drawable.ic_tab_provider;

        // The OneDrive photo is fetched with the access token. Other providers load the picture
        // URL directly, showing the placeholder while loading and on error.
        if (provider == CloudProvider.ONE_DRIVE) {
            try {
                loadOneDriveAvatar(result.getAccessToken(), placeholder);
            } catch (Exception e) {
                LOG.error("Exception on loadOneDriveAccountPicture, ex = " + e.getMessage());
            }
        } else {
            try {
                Glide.with(this)
                        .load(result.getPictureUrl())
                        .placeholder(placeholder)
                        .circleCrop()
                        .error(placeholder)
                        .into(accountAvatar);
            } catch (Exception e) {
                LOG.error("Exception on loadOtherAccountPicture, ex = " + e.getMessage());
            }
        }
    }

    private void loadOneDriveAvatar(String accessToken, int placeholder) {
        // Without a token, any earlier load into the avatar is cleared before the placeholder is
        // set, so a late load cannot overwrite it.
        if (TextUtils.isEmpty(accessToken)) {
            Glide.with(this)
                    .clear(accountAvatar);
            accountAvatar.setImageResource(placeholder);
            return;
        }

        // The base is read from the cloud.oauth.base system property when set, and the token
        // travels as a Bearer Authorization header.
        GlideUrl url = new GlideUrl(
                System.getProperty("cloud.oauth.base", "https://graph.microsoft.com") + "/v1.0/me/photos/96x96/$value",
                new LazyHeaders.Builder()
                        .addHeader("Authorization", "Bearer " + accessToken)
                        .build());
        // The memory cache is skipped for this photo, while the disk cache strategy stays
        // automatic.
        Glide.with(this)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(true)
                .placeholder(placeholder)
                .error(placeholder)
                .circleCrop()
                .into(accountAvatar);
    }

    /**
     * Checking only the email view is enough because bindViews sets all of these together; any
     * pending avatar load is also cancelled.
     */
    private void clearAccountViews() {
        if (accountEmailView != null) {
            accountEmailView.setText("");
            accountNameView.setText("");
            Glide.with(this).clear(accountAvatar);
        }
    }

    /**
     * With force true (the retry path), it shows the pairing dialog on the UI thread and skips the
     * target, duplicate and currency checks. Otherwise it returns without a target, for an id
     * already synced or for a superseded request, and records the id before posting.
     */
    private void syncAuthorization(CloudProvider provider, AuthResult result, long requestId,
                                   boolean force) {
        TargetInfo target = targetInfo;
        if (force) {
            runOnUiThread(this::showPairing);
        } else if (target == null || lastSyncSeq == requestId
                || !isCurrentRequest(provider, requestId)) {
            return;
        } else {
            lastSyncSeq = requestId;
        }

        final String json;
        try {
            // The time is taken here, so expire_in counts from when the body is built, not from
            // when it is sent.
            json = buildAuthorizationJson(provider, result, System.currentTimeMillis());
        } catch (JSONException e) {
            LOG.error("Failed to build authorization information JSON", e);
            return;
        }

        // Plain HTTP to the target's address and port.
        String url = "http://" + target.getIp() + ":" + target.getPort() + "/set_cloud_token";
        try {
            // Everything the worker needs is captured now, so later field changes do not alter
            // this request's body or destination.
            executor.execute(() -> sendAuthorizationToTv(force, provider, target, requestId, url, json, result));
        } catch (RejectedExecutionException e) {
            // A rejected task, for example after shutdown, goes straight to the failure state.
            LOG.warn("TV authorization information sync was cancelled", e);
            updatePairedState(PairingState.FailedToPair);
        }
    }

    /**
     * Returns null for missing state, blank names, or names that are not enum constants.
     */
    private static CloudProvider readProvider(Bundle state) {
        return parseProvider(state == null ? null : state.getString(EXTRA_PROVIDER_NAME));
    }

    private static CloudProvider parseProvider(String name) {
        if (isBlankText2(name)) {
            return null;
        }

        try {
            return CloudProvider.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Any missing or unknown name falls back to the authorization page.
     */
    private static Page readPage(Bundle state) {
        String name = state == null ? null : state.getString(EXTRA_PAGE_NAME);
        if (!isBlankText2(name)) {
            try {
                return Page.valueOf(name);
            } catch (IllegalArgumentException ignored) {
                // Fallback below.
            }
        }
        return Page.AUTHORIZATION;
    }

    private static TargetInfo readTargetInfo(Bundle state) {
        return targetFromBundleSafe(state);
    }

    /**
     * Whitespace-only text counts as blank.
     */
    private static boolean isBlankText2(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Current means no later id has been issued and the provider is still active.
     */
    private boolean isCurrentRequest(CloudProvider provider, long requestId) {
        return authRequestSeq == requestId && isActiveProvider(provider);
    }

    /**
     * Also requires the session to be ready for the provider, so callbacks arriving while it
     * switches providers are dropped.
     */
    private boolean isActiveProvider(CloudProvider provider) {
        return !destroyed && currentProvider == provider && authManager.isReadyFor(provider);
    }

    /**
     * Runs on the executor thread. Unlike isCurrentRequest, it tolerates a destroyed activity
     * during a configuration change and also requires the same target instance.
     */
    private boolean isCurrentPairing(CloudProvider provider, TargetInfo target, long requestId) {
        return (!destroyed || changingConfigurations)
                && authRequestSeq == requestId
                && currentProvider == provider
                && targetInfo == target;
    }

    /**
     * Codes treated as a missing or unusable account rather than a failure worth logging.
     */
    private static boolean isAuthErrorCode(String errorCode) {
        return "no_account_error".equals(errorCode)
                || "no_refresh_token".equals(errorCode)
                || "invalid_grant".equals(errorCode);
    }

    //Pairing_Handler==========================================================================
    private void retrySync() {
        // Resends the last account-stage result with force set; the 0 id is never compared because
        // force bypasses every id check on this path.
        syncAuthorization(pendingProvider, pendingAuthInfo, 0L, true);
    }

    /**
     * Runs on the executor thread, so every UI change is posted back with runOnUiThread.
     */
    private void sendAuthorizationToTv(boolean force, CloudProvider provider, TargetInfo target,
                                       long requestId, String url, String json, AuthResult result) {
        // A non-forced send is dropped if its request was superseded while it waited in the queue.
        if (!force && !isCurrentPairing(provider, target, requestId)) {
            return;
        }
        boolean success;

        try {
            Map<String, String> headers = ApiClient.deviceHeaders();
            // The device headers are extended with a keep-alive header before the JSON POST.
            headers.put("Connection", "Keep-Alive");
            NetRequestResult response = NetRequestUtil.postString(url, headers, json, ContentType.App_Json, 1, false, false);
            // Success needs both the transport result and the protocol result to be OK; any
            // exception counts as failure.
            success = response.netError == NetErrorType.Ok
                    && response.generalError == GeneralProto.GeneralError.OK;
            if (success) {
                LOG.info("TV authorization information sync success.");
            } else {
                LOG.info("TV authorization information sync with error: "
                        + response.generalError
                        + "; "
                        + response.netError);
            }
        } catch (Exception e) {
            LOG.error("Failed to sync authorization information to TV", e);
            success = false;
        }

        if (!success) {
            runOnUiThread(this::showFailedToPair);
            return;
        }

        // The paired state is posted before analytics, so a reporting failure cannot change what
        // the user sees.
        runOnUiThread(this::showPaired);
        try {
            // Client type, target id, account type, email, country and language are reported only
            // after a successful sync.
            EventDigitalSignage digitalSignage = new EventDigitalSignage(
                    target.getClientType().toString(),
                    target.getId(),
                    provider.getAccountType(),
                    result.getEmail(),
                    MirrorApplication.getInstance().getCountry(),
                    MirrorApplication.getInstance().getLocale().getLanguage());
            AnalyticsManager.getInstance().sendEvent(digitalSignage.toJson(), NeroMessage.EVENT_Digital_Signage);
        } catch (Exception e) {
            LOG.warn("Failed to report Digital Signage analytics", e);
        }
    }

    /**
     * Pairing replaces any dialog with a loading dialog naming the device and hides the result
     * views. Success and failure both move to the paired page, with different images, status
     * strings and retry visibility.
     */
    private void updatePairedState(PairingState state) {
        try {
            String template = "";

            switch (state) {
                case Pairing:
                    if (pairingDialog != null) {
                        pairingDialog.dismissAllowingStateLoss();
                    }
                    // Dismissing the earlier dialog first keeps only one loading dialog when
                    // pairing restarts.
                    pairingDialog = DialogManager.createLoadingDialog(getString(R.string.pairing_tip)
                            .replace("[DEVICE_NAME]", targetInfo.getName()), true, getSupportFragmentManager());
                    deviceNameView.setVisibility(View.GONE);
                    retryHint.setVisibility(View.GONE);
                    retryButton.setVisibility(View.GONE);
                    break;
                case PairedSuccess:
                    showPage(Page.PAIRED_DEVICE, true);
                    if (pairingDialog != null) {
                        pairingDialog.dismissAllowingStateLoss();
                    }

                    Glide.with(this)
                            .asBitmap()
                            .load(R.drawable.ic_1_tv_7_785x750)
                            .into(deviceImage);
                    template = getString(R.string.wireless_ds);
                    pairedInfoView.setVisibility(View.VISIBLE);
                    deviceNameView.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.GONE);
                    retryHint.setVisibility(View.GONE);
                    break;
                case FailedToPair:
                    showPage(Page.PAIRED_DEVICE, true);
                    if (pairingDialog != null) {
                        pairingDialog.dismissAllowingStateLoss();
                    }

                    Glide.with(this)
                            .asBitmap()
                            .load(R.drawable.ic_5_error_421x421)
                            .into(deviceImage);
                    template = getString(R.string.wireless_fs);
                    pairedInfoView.setVisibility(View.GONE);
                    deviceNameView.setVisibility(View.GONE);
                    retryButton.setVisibility(View.VISIBLE);
                    retryHint.setVisibility(View.VISIBLE);
                    break;
            }

            // For Pairing the template is still empty, so the status text is empty. Otherwise
            // DEVICE_NAME becomes the target's name, with any surrounding brackets kept for
            // highlightBrackets to colour with pink_color.
            String messageFormat = template.replace("DEVICE_NAME", targetInfo.getName());
            UiUtil.highlightBrackets(statusText, messageFormat, getColor(R.color.pink_color));
        } catch (Exception e) {
            // Failures, such as a missing target, are logged and leave the display as it was.
            LOG.error("Exception on updatePairedDevicePage, ex = " + e.getMessage());
        }
    }

    /**
     * Unreadable extras give null instead of an exception.
     */
    private static TargetInfo targetFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }

        try {
            return targetFromBundleSafe(intent.getExtras());
        } catch (BadParcelableException | ClassCastException e) {
            LOG.error("Failed to read target device Intent extras", e);
            return null;
        }
    }

    private static TargetInfo targetFromBundleSafe(Bundle bundle) {
        if (bundle == null) {
            return null;
        }

        try {
            // API 33 and above use the typed getSerializable; older versions cast the untyped
            // result, and a wrong type throws ClassCastException, caught below.
            if (Build.VERSION.SDK_INT >= 33) {
                return bundle.getSerializable("KEY_TARGET_INFO", TargetInfo.class);
            }
            return targetFromBundle(bundle);
        } catch (BadParcelableException | ClassCastException e) {
            LOG.error("Failed to read target device information", e);
            return null;
        }
    }

    private static TargetInfo targetFromBundle(Bundle bundle) {
        return (TargetInfo) bundle.getSerializable("KEY_TARGET_INFO");
    }

    /**
     * Nulls become empty strings so every key is present, because org.json's put with a null value
     * removes the key instead.
     */
    private static String buildAuthorizationJson(CloudProvider provider, AuthResult authInfo, long now)
            throws JSONException {
        JSONObject json = new JSONObject();
        json.put("access_token", nullToEmpty(authInfo.getAccessToken()));
        json.put("refresh_token", nullToEmpty(authInfo.getRefreshToken()));
        json.put("expire_in", secondsUntil(authInfo, now));
        json.put("account_type", provider.getAccountType());
        json.put("provider", provider.getId());
        json.put("email", nullToEmpty(authInfo.getEmail()));
        json.put("display_name", nullToEmpty(authInfo.getName()));
        json.put("picture", nullToEmpty(authInfo.getPictureUrl()));
        json.put("user_id", nullToEmpty(authInfo.getUserId()));
        return json.toString();
    }

    /**
     * Rounds up to whole seconds: expiresAt of now+2500 gives 2 + 1 = 3, while now+3000 gives
     * exactly 3. An unknown expiry (0 or less) yields 3600 and a past one yields 1, so the result
     * is always positive.
     */
    private static long secondsUntil(AuthResult authInfo, long now) {
        long expiresAt = authInfo.getExpiresAt();
        if (expiresAt <= 0L) {
            return 3600L;
        }
        if (expiresAt <= now) {
            return 1L;
        }
        long millis = expiresAt - now;
        return millis / 1000L + (millis % 1000L == 0L ? 0L : 1L);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * These wrappers give runOnUiThread a no-argument method reference for each state.
     */
    private void showPairing() {
        updatePairedState(PairingState.Pairing);
    }

    private void showPaired() {
        updatePairedState(PairingState.PairedSuccess);
    }

    private void showFailedToPair() {
        updatePairedState(PairingState.FailedToPair);
    }

    /**
     * Records the new page and title immediately. It then either swaps visibility directly, or
     * fades the old page out over 150 ms before crossFade brings the new one in over 180 ms.
     */
    private void showPage(Page page, boolean animate) {
        LOG.info("showPage, page = " + page);
        View nextPage = pageView(page);
        View activePage = pageView(currentPage);
        currentPage = page;
        setTitle(page == Page.AUTHORIZATION
                ? R.string.choose_cloud_account
                : R.string.connected_to_signage_device);

        // No fade is needed when the target is already active or the current page is hidden; the
        // other page is simply hidden.
        if (activePage == nextPage || activePage.getVisibility() != View.VISIBLE) {
            hideOtherPages(nextPage);
            nextPage.setAlpha(1f);
            nextPage.setVisibility(View.VISIBLE);
            return;
        }

        // Cancelling pending fades first stops an earlier withEndAction from reviving a page
        // mid-transition.
        activePage.animate().cancel();
        nextPage.animate().cancel();
        hideOtherPages(activePage);
        if (!animate) {
            activePage.setVisibility(View.GONE);
            nextPage.setAlpha(1f);
            nextPage.setVisibility(View.VISIBLE);
            return;
        }

        // Hidden during the fade-out so both pages are never visible at once.
        nextPage.setVisibility(View.GONE);
        activePage.animate()
                .alpha(0f)
                .setDuration(150L)
                .withEndAction(() -> crossFade(activePage, nextPage))
                .start();
    }

    /**
     * Any page other than PAIRED_DEVICE maps to the authorization view.
     */
    private View pageView(Page page) {
        return page == Page.PAIRED_DEVICE ? pairedPage : authorizationPage;
    }

    private void hideOtherPages(View keep) {
        // Alpha is also reset, so a page hidden mid-fade is fully opaque when shown again.
        for (View page : new View[]{authorizationPage, pairedPage}) {
            page.animate().cancel();
            if (page != keep) {
                page.setVisibility(View.GONE);
                page.setAlpha(1f);
            }
        }
    }

    /**
     * Runs as the fade-out's end action; it restores the old page's alpha for reuse and starts the
     * new page fully transparent.
     */
    private static void crossFade(View oldPage, View newPage) {
        oldPage.setVisibility(View.GONE);
        oldPage.setAlpha(1f);
        newPage.setAlpha(0f);
        newPage.setVisibility(View.VISIBLE);
        newPage.animate()
                .alpha(1f)
                .setDuration(180L)
                .start();
    }

    /**
     * With finish true it shows the signage error dialog; otherwise a message dialog titled with
     * the app name.
     */
    private void showErrorDialog(String msg, boolean finish) {
        LOG.error("showErrorMessage: " + msg + "; canExit = " + finish);
        if (finish) {
            DialogManager.createSignageErrorDialog(getSupportFragmentManager(), msg);
        } else {
            DialogManager.createMessageDialog(MirrorApplication.getInstance().getAppName(),
                    msg, getSupportFragmentManager());
        }
    }

    /**
     * The given message goes only to the log; the dialog shows the login_fail_rett string under
     * the app name.
     */
    private void showDetailError(String msg, boolean finish) {
        LOG.error("Show Detail Error Message: " + msg);
        DialogManager.createMessageDialog(MirrorApplication.getInstance().getAppName(), getString(R.string.login_fail_rett), getSupportFragmentManager());
    }

    //ActivityResult===========================================================================
    private void forwardActivityResult(ActivityResult result) {
        // Hands the launcher result to the base class with request code 104, so its
        // onActivityResult handling applies.
        super.onActivityResult(
        		104,
        		result.getResultCode(),
        		result.getData());
    }

    /**
     * Static bridge called by the launcher's result lambda.
     */
    public static void onLauncherResult(DigitalSignageActivity activity, ActivityResult result) {
        activity.forwardActivityResult(result);
    }

    //Intent===================================================================================
    public static Intent createIntent(Activity activity, TargetInfo targetInfo) {
        // A null target adds no extra; the activity then stays on the authorization page and
        // beginAuthorization stops early.
        Intent intent = new Intent(activity, DigitalSignageActivity.class);

        if (targetInfo != null) {
            intent.putExtra("KEY_TARGET_INFO", targetInfo);
        }
        return intent;
    }

    /**
     * Accepts only URIs the session maps to a provider, and only the fixed provider; other URIs
     * are logged by scheme and host and ignored. A null intent or one without data just resets the
     * exit prompt.
     */
    private void handleAuthRedirect(Intent intent, boolean invalidCallback) {
        try
        {
            LOG.info("routeAuthorizationRedirect");
            this.showExitPrompt = false;
            Uri uri = intent == null ? null : intent.getData();
            if (uri == null) {
                return;
            }

            CloudProvider provider = CloudAuthorizationSession.providerForUri(uri);
            CloudProvider required = DEFAULT_PROVIDER;
            if (provider == null
                    || (required != null && provider != required)) {
                LOG.warn("Unrecognized authorization callback: "
                        + uri.getScheme() + "://" + uri.getHost());
                return;
            }
            if (invalidCallback) {
                showErrorDialog(getString(R.string.authication_fail_hint), true);
                return;
            }
            // A redirect for a provider not currently selected switches the view and the session
            // to it before the URI is handed over.
            if (currentProvider != provider) {
                currentProvider = provider;
                updateProviderView(provider);
                showPage(Page.AUTHORIZATION, true);
                authManager.setProvider(provider);
            }
            // The pairing dialog is shown first, so it is already visible while the session
            // processes the redirect.
            updatePairedState(PairingState.Pairing);
            authManager.handleRedirect(uri);
        } catch (Exception e) {
            LOG.error("Exception on routeAuthorizationRedirect, ex = " + e.getMessage());
        }
    }

}
