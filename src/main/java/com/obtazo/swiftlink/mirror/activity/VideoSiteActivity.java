/*
 * Lists streaming websites by category and opens a URL the user types in a web view screen.
 * afterCreate first fills WebsiteAdapter from the stored config. It then fetches a
 * language-specific list in the background, which replaces the stored one only when its version is
 * higher. onResume reapplies the stored config each time the screen returns. The activity also
 * listens to MirrorController and closes itself when mirroring disconnects or stops, unregistering
 * in onDestroy.
 */
package com.obtazo.swiftlink.mirror.activity;

import app.mirror.MirrorQuality;
import app.mirror.MirrorState;
import app.mirror.MirrorStatus;

import app.filetransfer.NetErrorType;
import app.filetransfer.NetRequestResult;
import app.filetransfer.NetRequestUtil;
import app.filetransfer.ResultCallback;

import app.popup.WebsiteGridView;

import app.util.JsonUtil;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.core.MirrorService;
import com.obtazo.swiftlink.mirror.videosites.MediaWebsiteConfig;
import com.obtazo.swiftlink.mirror.videosites.SerialMediaWebsite;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;

public class VideoSiteActivity extends BaseToolbarActivity implements MirrorService.MirrorServiceListener {
    /**
     * Filled from afterCreate, onResume and the network callback, possibly off the UI thread.
     */
    private WebsiteAdapter websiteAdapter;
    private RecyclerView websiteList;
    private EditText urlInput;
    private Button goButton;
    private final Logger logger = Logger.getLogger("VideoSiteActivity");
    @Override
    protected void initListeners() {
        // websiteList must already have been found by initData, or this call throws.
        websiteList.setLayoutManager(new LinearLayoutManager(this));
        websiteAdapter = new WebsiteAdapter(this);
        websiteList.setAdapter(websiteAdapter);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        setContentLayout(R.layout.activity_video_sites);
        replaceToolbar(R.id.navigation_app_bar);
        hideBackButton();

        logger.info("print one log");
        websiteList = (RecyclerView) findViewById(R.id.recycler);
        urlInput = (EditText) findViewById(R.id.et_url);
        goButton = (Button) findViewById(R.id.btn_go);
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text is passed unchanged, with an empty title, so no URL validation
                // happens here.
                Html5Activity.launch(VideoSiteActivity.this.getApplicationContext(),"",urlInput.getText().toString());
            }
        });
        urlInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP launches once per Enter press rather than on both key
                // down and key up. The launch also depends on the input method being active.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    //隐藏键盘
                    InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
                    if (inputMethodManager.isActive()) {
                        inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        Html5Activity.launch(VideoSiteActivity.this.getApplicationContext(),"",urlInput.getText().toString());
                    }
                }
                // Returning false lets the EditText still process the key normally.
                return false;
            }
        });


    }

    @Override
    protected void initViews() {
        super.initViews();


        MirrorController.getInstance().addServiceListener(this);
    }

    @Override
    protected void afterCreate() {

        MediaWebsiteConfig websitesConfig = MirrorApplication.getInstance().getWebsiteConfig();
        if (websitesConfig != null) {
            websiteAdapter.setWebsites(websitesConfig.getSerialMediaWebsites());
        }

        fetchWebsiteConfig();
    }

    private void fetchWebsiteConfig() {
        String url = "";
        // the list host: the setting video.sites.base, by default the app's site
        String base = System.getProperty("video.sites.base", "https://www.mirror-app.example");
        String languageCode = Locale.getDefault().getLanguage();
        // Only the language is compared, not the country, so every Chinese locale gets the China
        // list. "en" and any unlisted language such as "fr" fall back to the global list.
        if (languageCode.equals("zh")) {
            url = base + "/api/streaming-china.json";
        } else if (languageCode.equals("ko")) {
            url = base + "/api/streaming-korea.json";
        } else if (languageCode.equals("ru")) {
            url = base + "/api/streaming-russia.json";
        } else if (languageCode.equals("ja")) {
            url = base + "/api/streaming-japan.json";
        } else if (languageCode.equals("it")) {
            url = base + "/api/streaming-italian.json";
        } else if (languageCode.equals("en")) {
            url = base + "/api/streaming-global.json";
        } else {
            url = base + "/api/streaming-global.json";
        }
        // A final copy, because the callback stores the fetched config under this language.
        final String language = languageCode;
        NetRequestUtil.requestGetAsync(url,null, 1,false,false, new ResultCallback() {
            @Override
            public void onResult(final NetRequestResult result) {
                // Network failures are ignored silently; parsing or saving errors are only logged.
                if (result.netError == NetErrorType.Ok) {
                    try {
                        final String json = result.serverResponse.rawResponse;
                        Logger.getLogger("VideoSiteActivity").error("The json from website : " + json);
                        final MediaWebsiteConfig config = JsonUtil.fromJson(json, MediaWebsiteConfig.class);

                        MediaWebsiteConfig savedConfig = MirrorApplication.getInstance().getWebsiteConfig();
                        // The stored config (an empty one when nothing is stored) is replaced
                        // only when the fetched version is strictly higher; favourites carry over
                        // from the stored one.
                        if (config != null && savedConfig != null && config.getVersion() > savedConfig.getVersion()) {
                            config.setFavoriteWebsites(savedConfig.getFavoriteWebsites());
                            String configJson = JsonUtil.toJson(config);
                            MirrorApplication.getInstance().setVideoWebsite(language, configJson);
                            // Skipping the update after destruction avoids touching the adapter of
                            // a closed screen; the saved config still persists.
                            if (!isDestroyed()) {
                                VideoSiteActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (config != null) {
                                            websiteAdapter.setWebsites(config.getSerialMediaWebsites());
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        Log.e("executeGetRequestAsync : ", e.toString());
                    }
                }
            }
        });
    }

    @Override
    public void onMirrorStatusChanged(MirrorState state, MirrorStatus status) {
        // Either terminal mirroring state closes this screen, on the UI thread.
        if ((state == MirrorState.Disconnected || state == MirrorState.Stopped) && !isDestroyed()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    VideoSiteActivity.this.finish();
                }
            });
        }
    }

    @Override
    public void onSoundChanged(boolean isEnableSound) {

    }

    @Override
    public void onMirrorQualityChanged(MirrorQuality quality) {

    }



    @Override
    public void onAudioCaptureChanged(boolean requestStatus) {

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so the controller no longer calls back into this destroyed activity.
        MirrorController.getInstance().removeServiceListener(this);
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Shows any config saved while the screen was in the background, such as one written by
        // the fetch callback.
        final MediaWebsiteConfig websitesConfig = MirrorApplication.getInstance().getWebsiteConfig();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                websiteAdapter.setWebsites(websitesConfig.getSerialMediaWebsites());
            }
        });
    }
    /**
     * Holds one entry per category; each row is a WebsiteGridView showing that category's sites.
     */
    private class WebsiteAdapter extends RecyclerView.Adapter {
        private ArrayList websites;

        private final Context context;

        private class WebsiteViewHolder extends RecyclerView.ViewHolder {
            WebsiteGridView itemView;

            WebsiteViewHolder(View itemView) {
                super(itemView);
                this.itemView = (WebsiteGridView) itemView;
            }
        }

        WebsiteAdapter(Context context) {
            this.context = context;
        }

        /**
         * Synchronized because the network callback and the UI thread can both set the list. The
         * list reference is stored as given, and the refresh is posted to the UI thread.
         */
        public synchronized void setWebsites(ArrayList websites) {
            this.websites = websites;
            VideoSiteActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Before any config arrives the list is null, so the view shows no rows.
            if (websites != null) {
                return websites.size();
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SerialMediaWebsite website = (SerialMediaWebsite) websites.get(position);
            WebsiteViewHolder websiteHolder = (WebsiteViewHolder) holder;
            // The genre category with no sites gets the VIP-only subtitle; every other row gets an
            // empty subtitle.
            if (
                    website.getTitle().equals(getString(R.string.browse_by_genre)) &&
                            website.getMediaWebsiteArrayList().size() == 0) {
                websiteHolder.itemView.setTexts(website.getTitle(), getString(R.string.vip_only));
            } else {
                websiteHolder.itemView.setTexts(website.getTitle(), "");
            }
            websiteHolder.itemView.setWebsites(website.getTitle(), website.getMediaWebsiteArrayList());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // Item views are built in code without a parent, and WebsiteViewHolder casts them back
            // to WebsiteGridView.
            WebsiteGridView view = new WebsiteGridView(context);
            return new WebsiteViewHolder(view);
        }
    }
}
