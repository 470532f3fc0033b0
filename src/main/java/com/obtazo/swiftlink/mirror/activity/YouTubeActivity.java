/*
 * Lets the user browse the mobile YouTube site in a WebView and send the video on the current page
 * to a UPnP/DLNA renderer chosen from a discovered-device list. Discovery callbacks wrap each
 * found device in an UpnpRenderer and register it with both the on-screen DeviceAdapter and
 * RenderManager. Picking a row makes it RenderManager's current renderer, held in castSession.
 * castCurrentPage then resolves the page URL through YoutubeFormatDetector and passes the result
 * to playItem. The renderer's RemoteListener callbacks set the shared casting flag and
 * playerState, posting PreviewBar updates to the UI thread. The activity also handles a scanned QR
 * code result for setting up mirroring.
 */
package com.obtazo.swiftlink.mirror.activity;

import com.obtazo.swiftlink.mirror.service.model.NeroMessage;
import analytics.AnalyticsManager;

import app.remote.MediaNode;
import app.remote.RemoteListener;
import app.remote.PlayResult;
import app.remote.PlayerState;

import utils.ErrorPages;
import app.util.TimeUtils;
import com.obtazo.swiftlink.mirror.util.CommonUtil;
import app.util.ToastHelper;
import app.util.AppUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchServiceManager;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchService;
import com.obtazo.swiftlink.mirror.entity.DeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.remoteControl.RemoteTvInfo;
import com.obtazo.swiftlink.mirror.entity.gallery.SearchDeviceItem;
import com.obtazo.swiftlink.mirror.service.model.EventPlayYoutube;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;
import com.obtazo.swiftlink.mirror.ui.Dialog.devicebottomdialog.DeviceAdapter;
import com.obtazo.swiftlink.mirror.ui.ProgressButton;
import com.obtazo.swiftlink.mirror.ui.tvplay.PreviewBar;

import app.cast.RenderManager;
import app.cast.Renderer;
import app.cast.UpnpRenderer;

import events.DeviceAddedEvent;
import events.DeviceListChangedEvent;
import events.PlayRequestEvent;
import event.ConnectionEvent;

import analytics.Analytics;

import app.youtube.YoutubeFormatDetector;

import dlna.DlnaManager;

import org.apache.log4j.Logger;
import org.jupnp.model.meta.Device;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives renderer playback callbacks through RemoteListener and device discovery callbacks
 * through DeviceListener; both kinds of callback post their UI work with runOnUiThread.
 */
public class YouTubeActivity extends BaseToolbarActivity implements RemoteListener, DeviceSearchService.DeviceListener {
    private Logger logger = Logger.getLogger("YouTubeActivity");
    private WebView webView;
    protected PreviewBar previewBar;
    private LinearLayout devicePanel;
    private LinearLayout castPanel;

    /**
     * Written by onStatusChanged; togglePlayback treats TRANSITIONING the same as an active cast
     * and resumes instead of starting over.
     */
    private PlayerState playerState = PlayerState.STOPPED;
    /**
     * Start position reported by onDurationChanged; reused by showPlaybackState whenever the
     * renderer reports PLAYING or playback is resumed.
     */
    protected int playbackPosition = 0;
    /**
     * Becomes true only in onDurationChanged. It is cleared by stopCasting, by castCurrentPage
     * before playItem, and when selectDeviceAndConnect switches renderers. Seek, pause, tick
     * updates, stopPlayback and the back button all check it.
     */
    private boolean casting = false;
    private int currentProgress = 0;
    /**
     * Built on the first failed detection and reused for later failures, so the device-name
     * substitution happens once.
     */
    private String errorMessage = null;
    /**
     * Error page HTML filled from the template on the first network error, then cached.
     */
    private String errorPageHtml = null;
    private int retryCount = 0;
    protected long seekOffset = 0;

    private View loadingView;

    /**
     * True between onResume and onPause; processError shows no dialog while the activity is not in
     * the foreground.
     */
    private boolean resumed;
    /**
     * Set while the codec-limitation dialog is on screen so that further errors do not stack more
     * dialogs; cleared when the user presses OK.
     */
    private boolean limitWarningShown;

    private ProgressButton playButton;
    private View castToggleView;
    private RecyclerView deviceListView;
    private LinearLayout touchDelegateArea;
    private TextView statusText;

    /**
     * Current renderer taken from RenderManager; null until a device has been selected, and no
     * shown code sets it back to null.
     */
    private Renderer castSession;
    private DeviceAdapter deviceAdapter;
    private DeviceInfo selectedDevice;

    /**
     * Marks the Stop button active, shows the progress bar and switches the bar to its playing
     * state at pos.
     */
    private void showPlaybackState(int pos) {
        previewBar.setButtonActive(PreviewBar.ButtonType.Stop, true);
        previewBar.setProgressVisible(true);
        previewBar.setPlaying(true, pos);
    }

    /**
     * Does nothing unless a cast is running. It resets the preview bar to zero and not playing,
     * runs the page's play script so the video resumes in the WebView, and then stops the
     * renderer.
     */
    private void stopPlayback() {
        if (!casting) {
            return;
        }

        previewBar.setButtonActive(PreviewBar.ButtonType.Stop, false);
        previewBar.setControlsEnabled(true, false);
        previewBar.setProgressVisible(false);
        previewBar.setProgress(0);
        previewBar.setPlaying(false, 0);
        controlWebPlayback(false);
        stopCasting();
    }

    private void initToolbar() {
        // The toolbar base has set up the action bar with its back arrow.
        setTitle(R.string.browser_yt_title);
    }

    /**
     * With reset, pauses and resumes the WebView instead of touching the video element;
     * castCurrentPage uses this after handing the video to the renderer. Without reset, calls
     * play() on the page's first video element.
     */
    private void controlWebPlayback(boolean reset) {
        if (reset && webView != null) {
            webView.onPause();
            webView.onResume();
        } else {
            runWebPlayerScript("play");
        }
    }

    /**
     * The request code is passed to DialogManager inside the bundle; the context argument is not
     * read.
     */
    private void showNotificationPermissionDialog(Context context) {
        log.warn("No notification permission, show dialog");
        Bundle data = new Bundle();
        data.putInt("NotificationDialogRequestCode", 101);
        DialogManager.getInstance().createNotificationDialog(getSupportFragmentManager(), data);
    }

    /**
     * loadingView is assigned in onInitViews, so earlier calls do nothing.
     */
    private void setLoadingVisible(boolean visible) {
        if (loadingView == null) {
            return;
        }

        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens MirrorPrepareActivity for a result with request code 2.
     */
    private void startQrScanner() {
        Intent prepare = new Intent(this, MirrorPrepareActivity.class);
        startActivityForResult(prepare, 2);
    }

    /**
     * Returns false when the row carries no jUPnP device, and true when no session exists yet.
     * Otherwise it compares the session id with the device id, ignoring case, so "uuid:ABC" and
     * "uuid:abc" count as the same device and return false.
     */
    private boolean isDifferentDevice(DeviceInfo device) {
        if (device == null || device.getDevice() == null) {
            return false;
        }

        if (castSession == null) {
            return true;
        }

        String udn = device.getDevice().getId();
        return !castSession.getId().equalsIgnoreCase(udn);
    }

    /**
     * Closes the device panel and applies the adapter's current selection. The cast panel is
     * hidden even when nothing is selected, in which case castSession keeps its old value.
     */
    private void selectDeviceAndConnect() {
        devicePanel.setVisibility(View.GONE);
        if ((selectedDevice = deviceAdapter.getSelectedDevice()) != null) {
            Renderer previous = castSession;
            // The cast requires that adapter rows hold Renderer instances, as onDeviceFound adds
            // them; otherwise a ClassCastException is thrown.
            RenderManager.getInstance().setCurrent((Renderer) selectedDevice.getDevice());
            // Read back from RenderManager rather than taken from the row, so castSession always
            // matches the manager's current renderer.
            castSession = RenderManager.getInstance().getCurrent();
            // The previous renderer is detached before it is stopped, so its stop and status
            // callbacks no longer reach this activity; this is an identity comparison, so
            // reselecting the same object keeps the session.
            if (previous != null && previous != castSession) {
                previous.setListener(null);
                previous.stop();
                casting = false;
            }
        }
        castPanel.setVisibility(View.GONE);
    }

    // Calls the given function on the first <video> element of the loaded page.
    private void runWebPlayerScript(String action) {
        try {
            // The action name is inserted between single quotes in the script, so callers pass a
            // plain function name such as "play". When the page has no video element the script
            // does nothing.
            String script = "(function() { " +
                    "var myVideoController = {};" +
                    "myVideoController = (function() {" +
                    "\"use strict\";var muted = false;var module = {" + "getVideoElement : function() {" +
                    "var videoElements = document.getElementsByTagName('video');" + "var videoElement = null;" +
                    "if(videoElements[0]) {videoElement = videoElements[0]; }" + "return videoElement;" +
                    "}," + "callVideoFunction : function(functionName) { " + "var videoElement = module.getVideoElement();" +
                    "var functionArguments = [];" + "if(videoElement !== null) {" +
                    "functionArguments = module.getSubArguments(arguments, 1);" + "if(functionArguments.length > 0) {" +
                    "videoElement[functionName](functionArguments);" + "} else {" +
                    "videoElement[functionName]();" + "}" + "}" + "}," + "setVideoProperty : function(propertyName, propertyValue) {" +
                    "var videoElement = module.getVideoElement(); " + "if(videoElement !== null) {" +
                    "videoElement[propertyName] = propertyValue;" + "}" + "}," +
                    "getSubArguments : function (args, indexFrom) {" + "var subArguments = [];" +
                    "for(var i = indexFrom; i < args.length; i++) {" + "subArguments.push(args[i]);" +
                    "}" + "return subArguments;" + "},functionVideo : function(functionName) {module.callVideoFunction(functionName);" +
                    "}," + "};return module;})();" +
                    "myVideoController.functionVideo('" + action + "'); })();";
            // The result callback is null, so the script's return value is discarded; any
            // exception is logged and otherwise ignored.
            webView.evaluateJavascript(script, null);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Only a YouTube URL with an existing session goes on to stream detection; in every other case
     * the progress bar is hidden and the call returns. Detection reports back through the
     * callback, which starts the renderer on success or shows a toast on failure.
     */
    private void castCurrentPage() {
        final String url = webView.getUrl();
        if (!YoutubeFormatDetector.isYoutubeUrl(url)) {
            ToastHelper.getInstance().showShortResId(R.string.msg_invalid_url);
            previewBar.setProgressVisible(false);
            return;
        }

        if (castSession == null) {
            previewBar.setProgressVisible(false);
            return;
        }

        // The session is prepared before the stream lookup so it is ready when playItem() is called.
        castSession.setListener(this);
        setLoadingVisible(true);
        YoutubeFormatDetector.detectFormat(url, new YoutubeFormatDetector.Callback() {
            @Override
            public void onResult(MediaNode mediaInfo) {
                // castSession is checked again here because the result comes back after the lookup
                // has run.
                if (mediaInfo != null && mediaInfo.isAvailable() && castSession != null) {
                    // casting stays false until onDurationChanged() reports the device stream; the
                    // Stop button is enabled here already.
                    casting = false;
                    // playItem starts the device stream; the progress bar switches to playing
                    // later, when the renderer calls onDurationChanged.
                    castSession.playItem(mediaInfo);
                    previewBar.setButtonActive(PreviewBar.ButtonType.Stop, true);
                    setLoadingVisible(false);
                    controlWebPlayback(true);
                    Analytics.logPlayYoutubeVideo("Success");
                    // Success and failure are both reported to analytics with the page URL, using
                    // "true" or "false" as the outcome.
                    AnalyticsManager.getInstance().sendEvent(new EventPlayYoutube(url, "true").toJson(), NeroMessage.EVENT_PLAY_BY_DLNA_YOUTUBE);
                } else {
                    AnalyticsManager.getInstance().sendEvent(new EventPlayYoutube(url, "false").toJson(), NeroMessage.EVENT_PLAY_BY_DLNA_YOUTUBE);
                    setLoadingVisible(false);
                    Analytics.logPlayYoutubeVideo("Failed");
                    // The else branch is reached only when media was found but no session exists
                    // at result time.
                    if (mediaInfo == null || !mediaInfo.isAvailable()) {
                        previewBar.setProgressVisible(false);
                        if (TextUtils.isEmpty(errorMessage)) {
                            // The "[device_name]" placeholder is replaced with Build.MODEL, the
                            // phone's model name.
                            errorMessage = getString(R.string.yt_no_video_detected).replace("[device_name]", Build.MODEL);
                        }
                        ToastHelper.getInstance().showShortText(errorMessage);
                    } else {
                        if (castSession == null) {
                            previewBar.setProgressVisible(false);
                        }
                    }
                }
            }
        });

    }

    @Override
    public void onTargetDeviceInfo(TargetDeviceInfo device) {
        // not used
    }

    /**
     * Stops the renderer and returns the preview bar and page video to local playback. Only
     * Error_LimitationOfRender opens a dialog; other errors just hide the progress bar. Exceptions
     * raised while building the dialog are logged.
     */
    private void processError(PlayResult playerError) {
        stopCasting();
        try {
            previewBar.setControlsEnabled(true, false);
            previewBar.setPlaying(false, 0);
            controlWebPlayback(false);
            // This early return also skips hiding the progress bar at the end of the method.
            if (!resumed || limitWarningShown) {
                return;
            }

            if (playerError == PlayResult.Error_LimitationOfRender) {
                String message = getResources().getString(R.string.error_not_suport_codec);
                String message2 = getResources().getString(R.string.error_not_suport_codec2);
                message = message + "\n" + message2;
                // The two codec messages are joined by a newline, and "[DEVICE_NAME]" becomes the
                // renderer's name, or an empty string without a session.
                message = message.replace("[DEVICE_NAME]", castSession == null ? "" : castSession.getName());

                String titleString = getResources().getString(R.string.error_dialog_title);
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
                dlgBuilder.setMessage(message);
                dlgBuilder.setTitle(titleString);

                String textCancel = getResources().getString(R.string.btn_ok);
                dlgBuilder.setNegativeButton(textCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        limitWarningShown = false;
                    }
                });

                AlertDialog dlg = dlgBuilder.create();
                dlg.show();
                // Set after show() so that later errors return early until OK clears it.
                limitWarningShown = true;
            }
            previewBar.setProgressVisible(false);
        } catch (Exception e) {
            Log.e("processError : ", e.toString());
        }
    }

    /**
     * Used for the paused state: hides progress and leaves the controls enabled.
     */
    private void resetPlaybackControls() {
        previewBar.setProgressVisible(false);
        previewBar.setControlsEnabled(true, false);
    }

    /**
     * The position is narrowed to int and stored immediately; the bar is only moved while casting,
     * checked on the UI thread, so ticks that arrive after stopCasting are ignored.
     */
    @Override
    public void onTick(final long position) {
        currentProgress = (int) position;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (casting) {
                    previewBar.setProgress((int) position);
                }
            }
        });
    }

    public void onMediaItemChanged(MediaNode mediaItem) {
    }

    /**
     * The first callback that marks the cast as running. The flag is set on the calling thread
     * before the bar update is posted, so seek and pause are accepted from that point.
     */
    @Override
    public void onDurationChanged(long startStreamPosition) {
        casting = true;
        // Reported by the renderer as the stream starts; narrowed to int for the preview bar.
        playbackPosition = (int) startStreamPosition;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                previewBar.setProgressVisible(true);
                previewBar.setPlaying(true, playbackPosition);
            }
        });

    }

    /**
     * Called from the preview bar's seek listener with the bar position.
     */
    public void seekTo(int position) {
        if (casting && castSession != null) {
            // Positions from the seek bar are converted to a time string; seeking does nothing
            // unless casting.
            castSession.seekTo(TimeUtils.durationToString(position));
        }
    }

    /**
     * Clears the flag before stopping the renderer, so ticks still being posted are not drawn;
     * castSession itself stays set.
     */
    public void stopCasting() {
        casting = false;
        if (castSession != null) {
            castSession.stop();
        }
    }

    public void onTextReceived(String text) {

    }

    /**
     * The adapter is cleared on the UI thread, while RenderManager is cleared and the null-device
     * list event is posted immediately on the calling thread; castSession is not reset.
     */
    @Override
    public void onClearAll() {
        Log.d(tag, "onClearAll:");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    deviceAdapter.clearDevices();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        RenderManager.getInstance().clear();
        EventBus.getDefault().post(new DeviceListChangedEvent(null));
    }

    /**
     * Any result other than Success goes to processError. Otherwise PLAYING shows playback at
     * playbackPosition, PAUSE resets the controls, and STOPPED calls stopPlayback, which does
     * nothing unless casting. Other states only update playerState.
     */
    @Override
    public void onStatusChanged(final PlayerState state, final PlayResult error) {
        playerState = state;
        // Computed before posting so the UI runnable works with the values from this callback.
        final boolean hasError = error != PlayResult.Success;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hasError) {
                    processError(error);
                } else {
                    if (state == PlayerState.PLAYING) {
                        showPlaybackState(playbackPosition);
                    } else if (state == PlayerState.PAUSE) {
                        resetPlaybackControls();
                    } else if (state == PlayerState.STOPPED) {
                        stopPlayback();
                    }
                }
            }
        });
    }

    /**
     * Wraps each found device in an UpnpRenderer, then adds it to the adapter and RenderManager
     * and announces it with DeviceAddedEvent, all on the UI thread.
     */
    @Override
    public void onDeviceFound(Device device) {
        if (device == null) {
            return;
        }

        Log.d(tag, "onStreamingDeviceAdd:" + device.getDisplayString());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UpnpRenderer streamingDevice = null;
                // Roku devices also carry the IP, port and app id from the search service's
                // matching item; other devices get nulls for all three.
                if (DeviceSearchService.isRokuDevice(device)) {
                    SearchDeviceItem searchItem = DeviceSearchService.findSearchDeviceItem(device);
                    streamingDevice = new UpnpRenderer(device, searchItem.getDeviceIp(), searchItem.getDevicePort(), searchItem.getDeviceAppId());
                } else {
                    streamingDevice = new UpnpRenderer(device, null, null, null);
                }

                deviceAdapter.addDevice(streamingDevice);
                RenderManager.getInstance().addRenderer(streamingDevice);
                EventBus.getDefault().post(new DeviceAddedEvent(streamingDevice));
            }
        });
    }

    /**
     * Builds the same kind of wrapper that onDeviceFound created so the adapter can drop the
     * matching row; RenderManager removes its entry by the device's UDN string. Exceptions are
     * printed and the rest of the removal is skipped.
     */
    @Override
    public void onDeviceLost(Device device) {
        if (device == null) {
            return;
        }

        Log.d(tag, "onDeviceRemove:" + device.getDisplayString());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    UpnpRenderer streamingDevice = null;
                    if (DeviceSearchService.isRokuDevice(device)) {
                        SearchDeviceItem searchItem = DeviceSearchService.findSearchDeviceItem(device);
                        streamingDevice = new UpnpRenderer(device, searchItem.getDeviceIp(), searchItem.getDevicePort(), searchItem.getDeviceAppId());
                    } else {
                        streamingDevice = new UpnpRenderer(device, null, null, null);
                    }

                    deviceAdapter.removeDevice(streamingDevice);
                    RenderManager.getInstance().removeRenderer(device.getIdentity().getUdn().getIdentifierString());

                    EventBus.getDefault().post(new DeviceListChangedEvent(streamingDevice));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void onMediaItemRemoved(MediaNode mediaItem) {
    }

    public void onMessageReceived(String from, boolean fromSame) {
        // ignore
    }

    @Override
    public void onIpChanged(String ip) {
    }

    @Override
    public void onTvAdded(RemoteTvInfo tvInfo) {
    }

    @Override
    public void onTvRemoved(RemoteTvInfo tvInfo) {
    }

    @Override
    public void onPairStateChanged(String deviceId, boolean isPaired, TargetDeviceInfo deviceInfo) {
    }

    /**
     * Only request code 0 is handled. An empty code shows a warning and returns; an unparsable
     * code shows a dialog with the raw content; a failed version check is only logged. A code that
     * MirrorController accepts goes on to the notification check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0: {
                if (resultCode == RESULT_OK) {
                    // On RESULT_OK the scanner's text is expected under the "result" extra.
                    String qrCode = data.getExtras().getString("result");
                    log.debug("Scanned QR Code:" + qrCode);

                    if (TextUtils.isEmpty(qrCode)) {
                        Analytics.logEventName("QR_Code_Empty");
                        AnalyticsManager.getInstance().sendEvent(qrCode, NeroMessage.EVENT_SCAN_QRCODE_FAIL);
                        ToastHelper.getInstance().showShortResId(R.string.msg_empty_qr_content_warning);
                        return;
                    }

                    TargetInfo targetInfo = TargetInfo.fromString(qrCode, this);
                    if (targetInfo != null) {
                        Analytics.logEventName("QR_Code_Successful");

                        // Version mismatches only write a log line here; any message to the user
                        // comes from AppUtil.
                        if (AppUtil.checkClientVersion(targetInfo, this)) {
                            Analytics.logEventParam("QR", "type", targetInfo.getClientType().name());
                            if (MirrorController.getInstance().applyTargetInfo(targetInfo)) {
                                // Without notification permission the permission dialog is shown
                                // instead of going on to MirrorPrepareActivity.
                                if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                                    showNotificationPermissionDialog(this);
                                } else {
                                    startQrScanner();
                                }
                            } else {
                                Analytics.logEventName("QR_Code_Invalid");
                                AnalyticsManager.getInstance().sendEvent(qrCode, NeroMessage.EVENT_SCAN_QRCODE_FAIL);
                                String warningMessage = getString(R.string.msg_invalid_qr_content_warning)
                                        .replace("[app_name]", MirrorApplication.getInstance().getAppName());
                                ToastHelper.getInstance().showShortText(warningMessage);
                            }
                        } else {
                            log.warn("Check version failed:" + targetInfo.getVersion() + " required phone version:" + targetInfo.getRequiredPhoneVersion());
                        }
                    } else {
                        Analytics.logEventName("QR_Code_Invalid");
                        AnalyticsManager.getInstance().sendEvent(qrCode, NeroMessage.EVENT_SCAN_QRCODE_FAIL);

                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                        builder.setTitle(R.string.dlg_warning_title);
                        String warningMessage = getString(R.string.msg_invalid_qr_content_warning)
                                .replace("[app_name]", MirrorApplication.getInstance().getAppName());
                        // The rejected QR content is appended directly after the warning text; the
                        // OK button just closes the dialog.
                        builder.setMessage(warningMessage + qrCode);
                        builder.setNegativeButton(R.string.dlg_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();
                    }
                } else {
                    Analytics.logEventName("QR_Code_Cancel");
                    log.warn("Scan QR code failed:" + resultCode);
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * While casting, Back stops the cast and stays on the page. Otherwise it steps back in WebView
     * history, and closes the activity only when there is no history left.
     */
    @Override
    public void onBackPressed() {
        if (casting) {
            stopPlayback();
        } else {
            if (webView.canGoBack()) {
                webView.goBack();
                return;
            }

            super.onBackPressed();
        }
    }

    /**
     * Unregisters from the bus and stops any cast before tearing down the WebView. The WebView is
     * removed from its parent, navigated to a blank page and stopped, and its clients are cleared
     * before destroy(); the reference is then set to null.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (casting) {
            stopCasting();
        }

        // The cast to ViewGroup assumes the WebView is still attached to a parent.
        if (webView != null) {
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Pauses the WebView together with the activity, and marks it as not resumed so processError
     * skips its dialog.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;

        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        webView.onResume();
    }

    /**
     * Delivered on the main thread; after a network change the SSID label is refreshed and the
     * device list emptied, but RenderManager keeps its renderers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWifiChangedEvent(ConnectionEvent event) {
        CommonUtil.setSSID(statusText, this);

        deviceAdapter.clearDevices();
    }

    /**
     * Registration here is paired with the unregister in onDestroy.
     */
    @Override
    protected void onStartEvents() {
        super.onStartEvents();

        EventBus.getDefault().register(this);
        CommonUtil.setSSID(statusText, this);
    }

    /**
     * Looks up the views and sets the title, then waits for the device search service. When it is
     * ready, the DLNA service is connected and this activity is bound as the listener for AV
     * transport devices.
     */
    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        setContentLayout(R.layout.activity_yt_browser);

        loadingView = findViewById(R.id.layout_loading);
        webView = (WebView) findViewById(R.id.webView_player);
        previewBar = (PreviewBar) findViewById(R.id.layout_preview_bar);
        previewBar.setSeekable(true);

        devicePanel = (LinearLayout) findViewById(R.id.layout_device_panel);
        castPanel = (LinearLayout) findViewById(R.id.layout_cast_panel);
        playButton = (ProgressButton) findViewById(R.id.layout_play_button);
        castToggleView = findViewById(R.id.btn_cast_toggle);
        deviceListView = (RecyclerView) findViewById(R.id.list_devices);
        touchDelegateArea = (LinearLayout) findViewById(R.id.layout_play_area);
        statusText = (TextView) findViewById(R.id.txt_play_status);

        initToolbar();
        DeviceSearchServiceManager.getInstance().whenServiceReady(new DeviceSearchServiceManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady(DeviceSearchService service) {
                // Nothing is bound if the service arrives as null, and then no devices are listed.
                if (service != null) {
                    // bind resets the search: the renderers already reported are reported again.
                    DlnaManager.getInstance().connectService();
                    service.bind(YouTubeActivity.this, DlnaManager.avTransportType);
                    service.fillDeviceByListener();
                }
            }
        });
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        castToggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (devicePanel.getVisibility() == View.VISIBLE) {
                    selectDeviceAndConnect();
                }
            }
        });

        // Enlarge the play button's touch area to the whole surrounding layout.
        touchDelegateArea.post(new Runnable() {
            @Override
            public void run() {
                // Posted so that this runs after layout; before that the measured width and height
                // are zero and the delegated area would be empty.
                touchDelegateArea.setTouchDelegate(new TouchDelegate(
                        new Rect(0, 0, touchDelegateArea.getMeasuredWidth(), touchDelegateArea.getMeasuredHeight()),
                        playButton));
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the button's progress animation and posts PlayRequestEvent for whichever
                // subscriber handles the play request.
                playButton.startProgress(0);
                EventBus.getDefault().post(new PlayRequestEvent());
                Analytics.logEventName("Play_Page");
            }
        });

        // The adapter is created here, and the discovery callbacks and the Wi-Fi handler all use
        // it.
        deviceAdapter = new DeviceAdapter(this, null);
        deviceListView.setLayoutManager(new LinearLayoutManager(this));
        deviceListView.setAdapter(deviceAdapter);
        // A null row, or the device that is already the session, is ignored. Otherwise the
        // selection becomes the session and the current page is cast to it at once; the device
        // name goes to analytics when it is not already saved.
        deviceAdapter.setListener(new DeviceAdapter.OnDeviceSelectedListener() {
            @Override
            public void onDeviceSelected(DeviceInfo deviceInfo) {
                if (deviceInfo == null) {
                    return;
                }

                boolean different = isDifferentDevice(deviceInfo);
                if (!different) {
                    return;
                }

                // The adapter has selected the row before telling this listener;
                // selectDeviceAndConnect() reads it back.
                selectDeviceAndConnect();

                // Selecting failed to produce a session, so any running cast is stopped instead.
                if (castSession == null) {
                    stopPlayback();
                    return;
                }

                if (different) {
                    castCurrentPage();
                    if (!MirrorApplication.getInstance().isDeviceSaved(deviceInfo.getName())) {
                        Analytics.sendUserDevice(deviceInfo.getName());
                    }
                }
            }
        });
    }

    /**
     * Listeners are attached before setupWebView starts the first page load.
     */
    @Override
    protected void onPostInit() {
        super.onPostInit();

        setupPreviewBarListeners();
        setupWebView();
    }

    /**
     * Hides Next, Previous and Setting, and leaves Stop visible but inactive until a cast starts.
     * The button listener routes Play to togglePlayback and Stop to stopPlayback.
     */
    protected void setupPreviewBarListeners() {
        previewBar.setButtonVisible(PreviewBar.ButtonType.Next, false);
        previewBar.setButtonVisible(PreviewBar.ButtonType.Previous, false);
        previewBar.setButtonVisible(PreviewBar.ButtonType.Setting, false);
        previewBar.setButtonVisible(PreviewBar.ButtonType.Stop, true);


        previewBar.setButtonActive(PreviewBar.ButtonType.Stop, false);
        previewBar.setPlaying(false, 0);

        previewBar.setOnSeekListener(new PreviewBar.SeekListener() {
            @Override
            public void onSeek(View view, int pos) {
                seekTo(pos);
            }
        });

        previewBar.setOnButtonListener(new PreviewBar.ButtonListener() {
            @Override
            public void onButtonClick(View view, PreviewBar.ButtonType button) {
                switch (button) {
                    case Play:
                        togglePlayback();
                        break;
                    case Pause:
                        // Pause is ignored when nothing is being cast.
                        if (casting && castSession != null) {
                            castSession.pause();
                            resetPlaybackControls();
                        }
                        break;
                    case Stop:
                        stopPlayback();
                        break;
                    case Playto:
                        // Playto works as a toggle: with the panel open it applies the selection
                        // and closes it; with the panel closed it opens both panels and stops the
                        // play button's progress.
                        if (devicePanel.getVisibility() == View.VISIBLE) {
                            selectDeviceAndConnect();
                        } else {
                            castPanel.setVisibility(View.VISIBLE);
                            devicePanel.setVisibility(View.VISIBLE);
                            playButton.stop();
                        }
                        break;
                }
            }
        });
    }

    protected void setupWebView() {

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            // Hides the loading overlay that was shown just before the first load.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                setLoadingVisible(false);
            }

            // Only connect, host lookup, proxy authentication and timeout errors replace the page
            // with the generated error HTML; other errors are left to the WebView.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (errorCode == ERROR_CONNECT ||
                        errorCode == ERROR_HOST_LOOKUP ||
                        errorCode == ERROR_PROXY_AUTHENTICATION ||
                        errorCode == ERROR_TIMEOUT) {
                    // The [title] and [body] placeholders are filled from string resources once,
                    // and the cached page is reused afterwards.
                    if (TextUtils.isEmpty(errorPageHtml)) {
                        errorPageHtml = ErrorPages.PAGE_TEMPLATE.replace("[title]", getString(R.string.browser_page_error_title)).replace("[body]", getString(R.string.browser_page_error_description));
                    }

                    webView.loadDataWithBaseURL(null, errorPageHtml, "text/html", "UTF-8", null);
                }
            }

            // Called for each resource request, off the UI thread, so the check is posted to the
            // UI thread where view.getUrl() may be read. Returning the default response lets the
            // WebView load every resource normally.
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
                // A new YouTube request while on a YouTube page restarts casting of the current page.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (view != null && request != null) {
                            final String url = view.getUrl();
                            final String resourceUrl = request.getUrl().toString();
                            // Both the page and the resource must be YouTube URLs; each such
                            // request stops any cast and calls togglePlayback, which casts the
                            // page again when a session exists.
                            if (!TextUtils.isEmpty(url)
                                    && !TextUtils.isEmpty(resourceUrl)
                                    && YoutubeFormatDetector.isYoutubeUrl(url)
                                    && YoutubeFormatDetector.isYoutubeUrl(resourceUrl)) {
                                stopCasting();
                                togglePlayback();
                            }
                        }
                    }
                });

                return super.shouldInterceptRequest(view, request);
            }

            // http and https links load inside this WebView; any other scheme is handed to an
            // ACTION_VIEW activity. If no activity can open the link, the exception makes this
            // return false and the WebView handles the URL itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String URL = request.getUrl().toString();
                try {
                    if (URL.startsWith("http:") || URL.startsWith("https:")) {
                        view.loadUrl(URL);
                        return true;
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        });

        setLoadingVisible(true);
        Intent intent = getIntent();
        if (null != intent && null != intent.getExtras()) {
            String url = intent.getExtras().getString(Intent.EXTRA_TEXT);
            if (!TextUtils.isEmpty(url) && url.startsWith("https://youtu.be")) {
                webView.loadUrl(url);
            } else {
                webView.loadUrl("https://m.youtube.com/");
            }
        } else {
            webView.loadUrl("https://m.youtube.com/");
        }
    }

    /**
     * Resumes the renderer when a cast is running or changing state. Otherwise it starts a fresh
     * cast of the current page, provided a session exists.
     */
    protected void togglePlayback() {
        // Shows playback at the last stream start position, since no new onDurationChanged arrives
        // on resume.
        if (casting || playerState == PlayerState.TRANSITIONING) {
            if (castSession != null) {
                castSession.play();
                showPlaybackState(playbackPosition);
            }
            return;
        }

        // Without a session there is nothing to cast to, so the progress bar is only hidden.
        if (castSession == null) {
            previewBar.setProgressVisible(false);
            return;
        }

        previewBar.setProgressVisible(false);
        castCurrentPage();
    }
}
