/*
 * Opens a web page in a WebView, taking the address from the intent when it is an http or https
 * URL and otherwise keeping the default page. A non-cancelable progress dialog stays up while
 * loading is below 100 percent and is dismissed at 100. Back presses first step through the page
 * history. The toolbar with its back arrow appears only when KEY_SHOW_BACK is true.
 */
package com.obtazo.uicommon.activity;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obtazo.swiftlink.mirror.R;

public class WebActivity extends AppCompatActivity
{
    private WebView webView;
    private ProgressDialog progressDialog;
    private String url;
    private boolean initialized = false;
    /**
     * Defaults to false, so the toolbar is hidden unless the intent asks for it.
     */
    private boolean showBack;
    private String source;
    private String target;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        setContentView(R.layout.activity_web);

        url = "http://www.vendor.example";
        if(null != getIntent())
        {
            // keep the default page when no web URL was passed
            String extraUrl = getIntent().getStringExtra("KEY_NOTIFICATION_URL");
            if (isWebUrl(extraUrl))
            {
                url = extraUrl;
            }
            source = getIntent().getStringExtra("source");
            target = getIntent().getStringExtra("target");
            showBack = getIntent().getBooleanExtra("KEY_SHOW_BACK", false);
        }
        webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        // JavaScript and built-in zoom are enabled for every page loaded in this view.
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                // Progress of 100 closes the dialog. Any exception from dismiss is swallowed so it
                // does not escape the callback.
                if (newProgress >= 100)
                {
                    if (progressDialog != null && progressDialog.isShowing())
                    {
                        try
                        {
                            progressDialog.dismiss();
                        }
                        catch (Exception e)
                        {

                        }
                    }
                }
                else
                {
                    // The dialog is created lazily on the first progress below 100 and reused for
                    // later loads. It is indeterminate and not cancelable, so Back does not close
                    // it.
                    if (progressDialog == null)
                    {
                        progressDialog = ProgressDialog.show(WebActivity.this, "", "Please wait...", true, false);
                    }
                    if (!progressDialog.isShowing())
                    {
                        progressDialog.show();
                    }
                }
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        if(showBack) {
            toolbar.setTitle("");
            toolbar.setNavigationIcon(R.mipmap.common_nav_back);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            toolbar.setVisibility(View.GONE);
        }
    }

    private static boolean isWebUrl(String value)
    {
        if (value == null)
        {
            return false;
        }
        String scheme = Uri.parse(value.trim()).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back steps through the WebView history while any is left. Only then does the default
        // handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy()
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        if (webView != null)
        {
            // The chrome client is cleared first, so progress callbacks stop reaching this
            // activity's dialog before the view is destroyed.
            webView.setWebChromeClient(null);
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
