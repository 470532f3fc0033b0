/*
 * Fills the About screen and wires its taps. initData inflates the layout, binds every view field
 * and picks a Chinese or default logo from the device's display language. initListeners then
 * relies on those fields being set: it shows the installed version name and attaches handlers that
 * open the website, the privacy and terms screens, a community page or the store listing. The
 * website host and the community link are chosen by different tests, the first by the
 * application's locale check and the second by the display-language string. A hidden image counts
 * taps and cancels the subscription through PaymentManager on the sixth.
 */
package com.obtazo.swiftlink.mirror.activity;

import app.util.ToastHelper;
import app.util.UiUtil;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;

import java.util.Locale;

import org.apache.log4j.Logger;

public class AboutActivity extends BaseToolbarActivity {

    private TextView devTagText;
    private ImageView easterEggImage;
    private LinearLayout communityLayout;
    private ImageView logoImage;
    private LinearLayout rateLayout;
    private TextView websiteText;
    private TextView privacyText;
    private TextView termsText;
    private TextView appInfoText;
    private TextView versionText;

    private Logger classLogger = Logger.getLogger("AboutActivity");

    /**
     * Opens the locale-specific home page in whatever app handles ACTION_VIEW. Any exception from
     * startActivity, such as no app being able to open the link, is logged and swallowed, so the
     * tap simply does nothing.
     */
    private void openWebsite(View view) {
        try {
            if(MirrorApplication.getInstance().isChineseLocale()){ // China
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.product-cn.example"));
                startActivity(intent);
            }
            else{
                Intent intent = new Intent( Intent.ACTION_VIEW , Uri.parse("https://www.product.example"));
                startActivity( intent );
            }

        }catch (Exception e){
            Log.i(tag,"open uri fail " + e.toString());
        }
    }


    /**
     * Reads this package's own versionName. If the package lookup fails, the label is set to the
     * empty string instead of being left unchanged.
     */
    private void showVersion() {
        String versionName = "";
        try {
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            classLogger.debug(e.toString());
        }
        versionText.setText(versionName);
    }

    /**
     * Uses the view fields bound in initData, so initData has to run first or the setters below
     * fail on null fields. The underlined host text is picked by the same locale check that
     * openWebsite uses, so the label matches the page that opens.
     */
    @Override
    protected void initListeners() {
        showVersion();
        String websiteHost = MirrorApplication.getInstance().isChineseLocale() ? "www.product-cn.example" : "www.product.example";
        UiUtil.setUnderline(websiteText, websiteHost);

        websiteText.setOnClickListener(v -> {
            openWebsite(v);
        });

        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, PrivacyActivity.class);
                startActivity(intent);
            }
        });
        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, TermsActivity.class);
                startActivity(intent);
            }
        });
        UiUtil.setUnderline(privacyText, getString(R.string.privacy_policy));
        UiUtil.setUnderline(termsText, getString(R.string.term_of_use));

        // The counter lives in this anonymous listener, so it survives across taps but starts
        // again from zero when the activity is recreated. On the sixth tap it cancels the
        // subscription and resets to zero, so a twelfth or eighteenth tap triggers it again.
        easterEggImage.setOnClickListener(new View.OnClickListener() {
            int clickCount = 0; // Counter for the number of clicks

            @Override
            public void onClick(View v) {
                clickCount++; // Increment the click count

                if (clickCount == 6) { // If the user has clicked 6 times
                    PaymentManager.getInstance().CancelSubscription(); // Call the method to cancel the subscription
                    clickCount = 0;
                }
            }
        });
        MirrorApplication.getInstance().isChineseLocale();
        // The developer tag is shown unconditionally, whatever the locale.
        devTagText.setVisibility(View.VISIBLE);
        communityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares the default locale's display language with the language's name written
                // in Chinese. That only matches when the name is rendered in Chinese, and every
                // other language gets the second URL.
                String url = Locale.getDefault().getDisplayLanguage().equals("中文")? "https://www.xiaohongshu.com/user/profile/000000000000000000000000":"https://www.youtube.com/c/ExampleChannel" ;

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    startActivity(intent);
                }catch (Exception e){
                    Log.i(tag,"open uri fail " + e.toString());
                }

            }
        });
        // Shows the device UUID reported by the application after a localized title, joined by " :
        // ".
        appInfoText.setText(getText(R.string.about_app_info_title)+ " : "+ MirrorApplication.getInstance().getDeviceUuid());


        rateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A market URI needs an installed app store to handle it. If none is installed,
                // startActivity throws ActivityNotFoundException, and a toast says the store was
                // not found instead of the activity crashing.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ToastHelper.getInstance().showShortResId(R.string.about_google_play_not_found);
                }
            }
        });

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // The layout is set before the lookups below so that they find their views.
        setContentLayout(R.layout.activity_about);
        setTitle(R.string.about_title);
        String displayLanguage = Locale.getDefault().getDisplayLanguage();
        versionText = (TextView) findViewById(R.id.about_version_text);
        websiteText = (TextView) findViewById(R.id.about_website_text);
        communityLayout = findViewById(R.id.about_red_community_layout);
        logoImage = findViewById(R.id.about_logo_image);
        rateLayout = findViewById(R.id.about_rate_layout);
        devTagText = findViewById(R.id.about_dev_tag_text);
        privacyText = findViewById(R.id.about_privacy_text);
        termsText = findViewById(R.id.about_terms_text);
        easterEggImage = findViewById(R.id.about_easter_egg_image);
        appInfoText = findViewById(R.id.about_app_info_text);

        // Uses the same display-language test as the community link: a display name written in
        // Chinese selects the Chinese logo.
        if (displayLanguage.equals("中文")) {
            logoImage.setImageResource(R.drawable.dark_logo_cn);
        } else {
            logoImage.setImageResource(R.drawable.dark_logo);
        }
    }

    @Override
    protected void afterCreate() {

    }

    @Override
    protected void initViews() {
        super.initViews();

    }
}
