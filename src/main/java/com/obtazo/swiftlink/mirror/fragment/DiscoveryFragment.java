/*
 * Shows a bundled HTML page from the app's assets inside a WebView, picking the Chinese or English
 * variant from the device locale's language. onCreateView inflates the layout, stores the WebView,
 * sets the page address and calls loadPage. loadPage configures the view and a client that keeps
 * link navigation inside it and scrolls to the top after each load. loadPageAt rebuilds the
 * address, optionally adds an index query parameter, and reloads; it needs webView set by
 * onCreateView first.
 */
package com.obtazo.swiftlink.mirror.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obtazo.swiftlink.mirror.R;

public class DiscoveryFragment extends Fragment {
    /**
     * Assigned only in onCreateView; loadPage dereferences it, so calls before the view exists
     * fail inside its catch.
     */
    private WebView webView;
    private String url;

    @SuppressLint("SetJavaScriptEnabled")
    protected void loadPage() {
        try {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);

            webSettings.setSupportZoom(false);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setDisplayZoomControls(false);

            webSettings.setLoadsImagesAutomatically(true);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted so the scroll runs after pending layout work, returning to
                            // the top after every finished page.
                            webView.scrollTo(0, 0);
                        }
                    });
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    view.loadUrl(request.getUrl().toString());
                    // Returning true after loading the address in this same view keeps all link
                    // navigation inside this WebView.
                    return true;
                }
            });

            webView.loadUrl(url);
        } catch (Exception e) {
            // Failures are only logged, leaving the view without new content.
            Log.e("DiscoveryFragment: ", e.toString());
        }
    }

    public void loadPageAt(int index){
        String lang = getResources().getConfiguration().locale.getLanguage();
        // Language "zh" selects the -chs page; any other language selects -en.
        if("zh".equals(lang)){
            url = "file:///android_asset/discovery/" + "index" + "-chs.html";
        }else{
            url = "file:///android_asset/discovery/" + "index" + "-en.html";
        }

        if(index != -1){
            url = url + "?" + "index" + "=" + index;
        }

        loadPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String lang = getResources().getConfiguration().locale.getLanguage();
        View mirrorDiscovery = inflater.inflate(R.layout.mirror_discovery, container, false);
        webView = (WebView) mirrorDiscovery.findViewById(R.id.mirror_discovery_web_view);
        if("zh".equals(lang)){
            url = "file:///android_asset/discovery/" + "index" + "-chs.html";
        }else{
            url = "file:///android_asset/discovery/" + "index" + "-en.html";
        }

        loadPage();
        return mirrorDiscovery;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
