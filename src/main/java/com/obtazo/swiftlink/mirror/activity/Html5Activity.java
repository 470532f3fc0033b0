/*
 * Shows a web page, passed in by intent extra, in a WebView with back, forward, reload/stop, close
 * and favorite controls, and closes itself when mirroring reports Disconnected or Stopped.
 * initData binds the views and wires the buttons, then calls setupWebView, which reads the URL
 * (finishing the activity if it is missing), installs the clients and loads the page. The
 * WebViewClient re-tints the navigation buttons and swaps the refresh button between stop and
 * reload as each page starts and finishes. Favorites live in the application's MediaWebsiteConfig
 * list; the favorite button toggles the current URL in that list and saves the whole config as
 * JSON. Full-screen video moves the custom view into fullscreenContainer and flips orientation,
 * and onConfigurationChanged sets the toolbar and window flags to match.
 */
package com.obtazo.swiftlink.mirror.activity;

import com.obtazo.swiftlink.mirror.socket.ConnectionState;
import app.mirror.MirrorQuality;
import app.mirror.MirrorState;
import app.mirror.MirrorStatus;

import app.util.JsonUtil;
import app.util.ToastHelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.core.MirrorService;
import com.obtazo.swiftlink.mirror.videosites.MediaWebsite;
import com.obtazo.swiftlink.mirror.videosites.MediaWebsiteConfig;

import java.util.ArrayList;
import java.util.Locale;

/**
 * show html5 web page
 * add web page collect function
 * switch orientation
 */
public class Html5Activity extends BaseToolbarActivity implements MirrorService.MirrorServiceListener {

    /**
     * Per instance, so each activity keeps its own WebView reference; onDestroy sets it
     * to null, which is why the posted runnable and onPageStarted check for null.
     */
    private WebView webView;
    /**
     * Holds the view given to onShowCustomView while the WebView is hidden; onHideCustomView
     * empties it and hides it again.
     */
    private FrameLayout fullscreenContainer;
    private ImageView forwardButton;
    private ImageView backButton;
    private Button refreshButton;
    private ImageView closeButton;
    private ImageView favoriteButton;
    private TextView pageTitleView;
    /**
     * Kept from onShowCustomView so that onHideCustomView can tell the WebView the custom view has
     * been dismissed.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * URL from the launch extra, read by setupWebView and by the favorite tint loop at the end of
     * initData; null or empty makes setupWebView finish the activity before anything is loaded.
     */
    private String url;

    /**
     * switch screen orientation to landscape or portrait
     */
    private void switchOrientation() {
        // Toggles against the current orientation rather than the requested one: portrait requests
        // landscape, and any other value requests portrait. Because show and hide both call it,
        // entering and leaving full screen flips there and back.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // Reads the webView field, so initData must bind the views before calling this.
        WebSettings webSettings = webView.getSettings();
        //allow web page use javascript
        webSettings.setJavaScriptEnabled(true);

        // Together these lay the page out at its viewport width and then zoom out so that the
        // whole width fits the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Zoom is off, so the zoom controls set just below stay off as well.
        webSettings.setSupportZoom(false);
        //不显示webview缩放按钮
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        // Lets the WebView load some insecure subresources on HTTPS pages instead of blocking all
        // of them.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Returning here skips setting the clients and loading a page, but initData goes on after
        // this call returns, so the rest of it runs on an activity that is finishing.
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // The key must match the one written by launch, or the activity finishes at once.
        url = intent.getStringExtra("com.obtazo.swiftlink.mirror.tv.EXTRA_LOAD_URL");
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Posted to the view so the scroll and title update run after the current work;
                // the null check covers onDestroy clearing the field before the runnable runs.
                view.post(() -> {
                    if (webView != null) {
                        webView.scrollTo(0, 0);
                        pageTitleView.setText(webView.getTitle());
                    }
                });
                // Turns the button back into reload, the opposite of what onPageStarted sets; each
                // callback replaces the click listener.
                refreshButton.setBackgroundResource(R.mipmap.html5_reload);
                //change the button to reload button
                refreshButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.reload();
                    }
                });
                // Matches by exact string equality of the loaded URL, so a URL with and without a
                // trailing slash count as different favorites.
                ArrayList<MediaWebsite> mediaWebsites = MirrorApplication.getInstance().getWebsiteConfig().getFavoriteWebsites();
                boolean isWebSiteFavorite = false;
                for (MediaWebsite mediaWebsite : mediaWebsites) {

                    if (webView.getUrl().equals(mediaWebsite.getUrl())) {
                        favoriteButton.setImageTintList(ColorStateList.valueOf(getColor(R.color.accent_highlight)));
                        isWebSiteFavorite = true;
                        break;
                    }
                }
                //not favorite
                if (!isWebSiteFavorite) {
                    favoriteButton.setImageTintList(ColorStateList.valueOf(getColor(R.color.html5_icon_normal)));
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Guards against callbacks that arrive after onDestroy has nulled the field.
                if(webView == null){
                    Log.e("Html5Activity","mWebView is null");
                    return;
                }
                // back button
                if (webView.canGoBack()) {
                    backButton.setImageTintList(ColorStateList.valueOf(getColor(R.color.html5_icon_active)));
                } else {
                    backButton.setImageTintList(ColorStateList.valueOf(getColor(R.color.html5_icon_normal)));
                }
                //forward button
                if (webView.canGoForward()) {
                    forwardButton.setImageTintList(ColorStateList.valueOf(getColor(R.color.html5_icon_active)));
                } else {
                    forwardButton.setImageTintList(ColorStateList.valueOf(getColor(R.color.html5_icon_normal)));
                }
                //change the button to stop loading button
                refreshButton.setBackgroundResource(R.mipmap.html5_stop);
                refreshButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any exception from stopLoading is printed and swallowed, so the tap does
                        // nothing more.
                        try {
                            webView.stopLoading();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only http and https stay in this WebView; other schemes such as mailto: or tel:
                // go to an ACTION_VIEW intent in the BROWSABLE category for another app to handle.
                String url = request.getUrl().toString();
                try {
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing component and selector makes the intent resolve by action,
                        // category and data alone.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception ignored) {
                    return true;
                }
                // Returning true cancels the default navigation, and the explicit loadUrl restarts
                // it in this same WebView.
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onHideCustomView() {
                // Reverses onShowCustomView: flips orientation back, notifies the stored callback,
                // shows the WebView again and empties and hides the container.
                switchOrientation();
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                }
                webView.setVisibility(View.VISIBLE);
                fullscreenContainer.removeAllViews();
                fullscreenContainer.setVisibility(View.GONE);
                super.onHideCustomView();
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Flips orientation and swaps the WebView for the page's full-screen view, keeping
                // the callback for onHideCustomView.
                switchOrientation();
                webView.setVisibility(View.GONE);
                fullscreenContainer.setVisibility(View.VISIBLE);
                fullscreenContainer.addView(view);
                customViewCallback = callback;
                super.onShowCustomView(view, callback);
            }
        });
        // Loads only after both clients are installed, so the first page already gets the
        // callbacks above.
        webView.loadUrl((url));
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a context that is not an
     * activity.
     */
    public static void launch(Context context, String title, String url) {
        Intent intent = new Intent(context, Html5Activity.class);
        intent.putExtra("com.obtazo.swiftlink.mirror.tv.EXTRA_TITLE", title);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.obtazo.swiftlink.mirror.tv.EXTRA_LOAD_URL", url);
        context.startActivity(intent);
    }

    /**
     * Order matters: the layout and views must be bound before the listeners and before
     * setupWebView reads the webView field.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        setContentLayout(R.layout.activity_html5);
        replaceToolbar(R.id.html5_toolbar);
        webView = findViewById(R.id.webview_html5);
        fullscreenContainer = findViewById(R.id.fullscreen_custom_content);
        forwardButton = findViewById(R.id.btn_forward);
        backButton = findViewById(R.id.btn_back);
        closeButton = findViewById(R.id.btn_close);
        favoriteButton = findViewById(R.id.favorite_btn);
        refreshButton = findViewById(R.id.btn_replace);
        pageTitleView = findViewById(R.id.title_view);
        // Each navigation is checked against history first, so a tap with nowhere to go does
        // nothing.
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exceptions from back navigation are printed and swallowed.
                try {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Html5Activity.this.finish();
            }
        });

        // Toggles the current page in the favorites list. If the page's URL is found it is
        // removed, the tint goes back to normal and the config is saved. If it is not found, a new
        // entry is appended whose index is the list size, so a list of 3 gains an entry with index
        // 3. A null or empty list is replaced by a new list holding one entry with index 0.
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String urlStr = webView.getUrl();
                String name = webView.getTitle();
                ArrayList<MediaWebsite> favoriteWebsiteList = new ArrayList<>();

                // The locale language is written into new entries and is also the key under which
                // the config is saved below.
                Locale locale = Locale.getDefault();
                String language = locale.getLanguage();
                MediaWebsiteConfig websiteConfig = MirrorApplication.getInstance().getWebsiteConfig();
                ArrayList<MediaWebsite> mediaWebsites = websiteConfig.getFavoriteWebsites();
                //the list is not null and has item
                if (mediaWebsites != null && mediaWebsites.size() > 0) {
                    int index = 0;
                    boolean isCancelFavorite = false;
                    for (index = 0; index < mediaWebsites.size(); index++) {
                        MediaWebsite mediaWebsite = mediaWebsites.get(index);
                        if (mediaWebsite.getUrl().equals(urlStr)) {
                            mediaWebsites.remove(mediaWebsite);
                            websiteConfig.setFavoriteWebsites(mediaWebsites);
                            //cancel the favorite
                            favoriteButton.setImageTintList(ColorStateList.valueOf(getColor(R.color.html5_icon_normal)));
                            ToastHelper.getInstance().showShortText(getString(R.string.html5_favorite_removed));
                            isCancelFavorite = true;
                        }
                    }
                    //favorite
                    if (index == mediaWebsites.size() && !isCancelFavorite) {
                        MediaWebsite mediaWebsite = new MediaWebsite();
                        mediaWebsite.setIndex(index);
                        mediaWebsite.setLanguage(locale.getLanguage());
                        mediaWebsite.setName(name);
                        mediaWebsite.setUrl(urlStr);
                        mediaWebsites.add(mediaWebsite);
                        websiteConfig.setFavoriteWebsites(mediaWebsites);
                        favoriteButton.setImageTintList(ColorStateList.valueOf(getColor(R.color.accent_highlight)));
                        ToastHelper.getInstance().showShortText(getString(R.string.html5_favorite_added));
                    }

                } else {
                    MediaWebsite mediaWebsite = new MediaWebsite();
                    mediaWebsite.setIndex(0);
                    mediaWebsite.setLanguage(locale.getLanguage());
                    mediaWebsite.setName(name);
                    mediaWebsite.setUrl(urlStr);
                    favoriteWebsiteList.add(mediaWebsite);
                    websiteConfig.setFavoriteWebsites(favoriteWebsiteList);
                    favoriteButton.setImageTintList(ColorStateList.valueOf(getColor(R.color.accent_highlight)));
                    ToastHelper.getInstance().showShortText(getString(R.string.html5_favorite_added));
                }
                // Runs on every branch, saving the whole config as JSON under the current
                // language.
                MirrorApplication.getInstance().setVideoWebsite(language, JsonUtil.toJson(websiteConfig));
            }
        });
        // Called after all views and listeners are bound, because setupWebView uses the webView
        // field and the other views.
        setupWebView();
        hideBackButton();
        // Initial reload handler, which the page start and finish callbacks replace once loading
        // begins.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
        MediaWebsiteConfig websiteConfig = MirrorApplication.getInstance().getWebsiteConfig();
        websiteConfig.getFavoriteWebsites();
        // The first tint compares the requested URL. Later tints from onPageFinished compare the
        // URL actually loaded, which may differ after redirects. Without a URL the screen is
        // already finishing and nothing matches.
        for (MediaWebsite mediaWebsite : websiteConfig.getFavoriteWebsites()) {
            if (TextUtils.equals(url, mediaWebsite.getUrl())) {
                favoriteButton.setImageTintList(ColorStateList.valueOf(getColor(R.color.accent_highlight)));
            }
        }
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void initViews() {
        // Registered here and removed in onDestroy, so mirror status callbacks reach only a live
        // activity.
        MirrorController.getInstance().addServiceListener(this);
    }

    @Override
    protected void afterCreate() {
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the WebView teardown, so no status callback arrives while the view is
        // being destroyed.
        MirrorController.getInstance().removeServiceListener(this);
        if (webView != null) {
            // Replaces the current page and drops history, then detaches the view from its parent
            // and clears the client before destroy(). Setting the field to null makes
            // pending callbacks skip their work.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onDeviceChanged(boolean newCastReceived) {
    }

    public void onMirrorStateChanged(boolean start) {

    }

    @Override
    public void onMirrorStatusChanged(MirrorState state, MirrorStatus mirrorStatus) {
        // Finishes only on Disconnected or Stopped and posts finish to the UI thread, whichever
        // thread delivers the status.
        if ((state == MirrorState.Disconnected || state == MirrorState.Stopped) && !isDestroyed()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Html5Activity.this.finish();
                }
            });
        }
    }

    @Override
    public void onAudioCaptureChanged(boolean requestStatus) {
    }

    @Override
    public void onMirrorQualityChanged(MirrorQuality mirrorQuality) {
    }

    @Override
    public void onSoundChanged(boolean isEnableSound) {
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape hides the toolbar and makes the window full screen; portrait undoes both;
        // other orientation values change nothing.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                hideToolbar();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                showToolbar();
                break;
        }
    }

    public void onServiceEvent(ConnectionState state) {
    }
}
