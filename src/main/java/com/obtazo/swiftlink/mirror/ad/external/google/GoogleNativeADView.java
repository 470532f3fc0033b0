/*
 * Fills an inflated native ad layout from a loaded UnifiedNativeAd and exposes it as the app's
 * ADView. setUnifiedNativeAd must run first: until then getView returns null and destroy does
 * nothing. fillADView binds each asset to its view and registers it, hiding views whose asset is
 * missing, then hands the ad to the SDK. After the first layout it sets the height to 80% of the
 * width, and after the parent's next layout it caps the height at the parent's height.
 */
package com.obtazo.swiftlink.mirror.ad.external.google;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRatingBar;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.ad.external.ADView;

import org.apache.log4j.Logger;

/**
 * Google AD 信息流
 */
class GoogleNativeADView implements ADView {

    /**
     * Set only by setUnifiedNativeAd, and null until then.
     */
    private UnifiedNativeAdView mUnifiedNativeAdView;
    private Logger mLogger = Logger.getLogger(getClass());

    GoogleNativeADView(){}

    void setUnifiedNativeAd(UnifiedNativeAd adData, UnifiedNativeAdView unifiedNativeAdView){
        mUnifiedNativeAdView = unifiedNativeAdView;
        fillADView(adData);
    }

    @Override
    public void destroy() {
        if(mUnifiedNativeAdView != null) {
            mUnifiedNativeAdView.destroy();
        }
    }

    @Override
    public View getView() {
        return mUnifiedNativeAdView;
    }

    private void fillADView(UnifiedNativeAd unifiedNativeAd) {
        ImageView iconImage = mUnifiedNativeAdView.findViewById(R.id.icon);
        NativeAd.Image icon = unifiedNativeAd.getIcon();
        // Without an icon, the image view is removed from the layout and never registered as the
        // icon view.
        if (icon != null) {
            iconImage.setImageDrawable(icon.getDrawable());
            mUnifiedNativeAdView.setIconView(iconImage);
        } else {
            iconImage.setVisibility(View.GONE);
        }

        TextView title = mUnifiedNativeAdView.findViewById(R.id.headline);
        title.setText(unifiedNativeAd.getHeadline());
        mUnifiedNativeAdView.setHeadlineView(title);

        AppCompatRatingBar ratingBar = mUnifiedNativeAdView.findViewById(R.id.rating_bar);
        TextView description = mUnifiedNativeAdView.findViewById(R.id.body);
        Double starRating = unifiedNativeAd.getStarRating();
        // A positive rating replaces the body text; otherwise the body shows and the rating bar is
        // hidden, so only one of them is registered. Example: a rating of 4.5 shows 4.5 stars with
        // no body, while null or 0 shows the body.
        if (starRating != null && starRating > 0) {
            description.setVisibility(View.GONE);
            ratingBar.setRating(starRating.floatValue());
            mUnifiedNativeAdView.setStarRatingView(ratingBar);
        } else {
            ratingBar.setVisibility(View.GONE);
            description.setText(unifiedNativeAd.getBody());
            mUnifiedNativeAdView.setBodyView(description);
        }

        String store = unifiedNativeAd.getStore();
        String advertiser = unifiedNativeAd.getAdvertiser();
        TextView storeView = mUnifiedNativeAdView.findViewById(R.id.third_line);
        // One text view serves the third line, and the advertiser takes priority over the store.
        // With neither, the view is hidden, and a visible body is given three lines.
        if (!TextUtils.isEmpty(advertiser)) {
            storeView.setText(advertiser);
            mUnifiedNativeAdView.setAdvertiserView(storeView);
        } else if (!TextUtils.isEmpty(store)) {
            storeView.setText(store);
            mUnifiedNativeAdView.setStoreView(storeView);
        } else {
            storeView.setVisibility(View.GONE);
            if (description.getVisibility() == View.VISIBLE) {
                description.setLines(3);
            }
        }

        MediaView mediaView = mUnifiedNativeAdView.findViewById(R.id.media_view);
        // Media is center-cropped to fill its view.
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        mediaView.setMediaContent(unifiedNativeAd.getMediaContent());
        mUnifiedNativeAdView.setMediaView(mediaView);

        Button button = mUnifiedNativeAdView.findViewById(R.id.action_button);
        button.setText(unifiedNativeAd.getCallToAction());
        mUnifiedNativeAdView.setCallToActionView(button);

        // Tells the Google Mobile Ads SDK that the native ad view has been populated.
        mUnifiedNativeAdView.setNativeAd(unifiedNativeAd);

        mUnifiedNativeAdView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed first so the sizing runs only once; without this,
                // setLayoutParams would trigger it again on the next layout.
                mUnifiedNativeAdView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Example: a view 1000 px wide gets an 800 px height.
                int adHeight = (int) (mUnifiedNativeAdView.getWidth() * 0.8);
                if (mUnifiedNativeAdView.getHeight() != adHeight) {
                    ViewGroup.LayoutParams layoutParams = mUnifiedNativeAdView.getLayoutParams();
                    layoutParams.height = adHeight;
                    // The ad is kept pinned to the bottom of a FrameLayout or LinearLayout parent.
                    if (layoutParams instanceof FrameLayout.LayoutParams) {
                        ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.BOTTOM;
                    } else if (layoutParams instanceof LinearLayout.LayoutParams) {
                        ((LinearLayout.LayoutParams) layoutParams).gravity = Gravity.BOTTOM;
                    }
                    mUnifiedNativeAdView.setLayoutParams(layoutParams);
                }
                // Keep the ad no taller than its parent.
                try {
                    // A null parent or one that is not a ViewGroup throws, and the catch below
                    // logs it.
                    final ViewGroup parent = (ViewGroup) mUnifiedNativeAdView.getParent();
                    parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Also one-shot. After the parent's layout, an ad taller than its
                            // parent is shrunk to the parent's height, so 800 px in a 600 px
                            // parent becomes 600 px.
                            parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            if (mUnifiedNativeAdView.getHeight() > parent.getHeight()) {
                                ViewGroup.LayoutParams layoutParams = mUnifiedNativeAdView.getLayoutParams();
                                layoutParams.height = (parent.getHeight());
                                mUnifiedNativeAdView.setLayoutParams(layoutParams);
                            }
                        }
                    });
                } catch (Exception e) {
                    mLogger.error("fillADView" + e.toString());
                }
            }
        });

    }
}
