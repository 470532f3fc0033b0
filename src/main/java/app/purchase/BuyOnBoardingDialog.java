/*
 * Drives a four-page purchase onboarding flow shown in a full-screen dialog. show2 fills the
 * per-page image and title lists and builds the dialog window. setupViews then finds the widgets
 * and draws page 0, and bindListeners wires the clicks. Each later click moves the shared page
 * index and calls updatePage again. On the last page updatePage switches the buy and skip buttons
 * to purchase, restore or close actions, and dismiss clears the shared instance so the next
 * getInstance call starts from a fresh object with page back at 0.
 */
package app.purchase;

import analytics.AnalyticsManager;
import app.util.UiUtil;


import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.PrivacyActivity;
import com.obtazo.swiftlink.mirror.activity.TermsActivity;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class BuyOnBoardingDialog extends PurchaseBase {

    /**
     * Shared instance handed out by getInstance; dismiss sets it back to null.
     */
    private static BuyOnBoardingDialog instance = null;
    private final String productId = "onboarding_subscription_202501";
    private final String closeReason = "close_to_trial";
    private Logger logger26 = Logger.getLogger("BuyOnBoardingDialog");
    private boolean yearlyPlan = true;
    /**
     * Index into imageResIds and textResIds. It grows by one on each buy click or jumps to 3 on a
     * skip click, and it stops advancing at 3 because updatePage rebinds the buy button there.
     */
    private int page = 0; // 0 1 2 3 四页表示
    private ArrayList imageResIds;
    private ArrayList textResIds;
    private ArrayList indicatorViews;

    private Activity activity;
    private Dialog dialog;

    private ImageView imageView, closeButton;
    private TextView pageCounter, titleView, descriptionView, restoreButton;
    private Button buyButton;
    private TextView footerFirst, termsView, privacyView;
    private View divider;

    private BuyOnBoardingDialog() {

    }

    /**
     * Shows the dialog unless the stored SKU flag is explicitly false; a null flag still lets it
     * show. isTrialLogic picks the trial or lifetime content for the final page and also decides
     * what the final buy button does. Any exception while building is only logged, so the caller
     * never sees it.
     */
    public void show2(Activity act, boolean isTrialLogic) {
        if (Boolean.FALSE.equals(hasSkus.getValue())) {
            return;
        }
        try {
            onAttach(act);
            yearlyPlan = isTrialLogic;
            activity = act;
            // The lists are rebuilt on each call, so a repeated show2 does not stack entries;
            // every list must hold four items in the same page order.
            imageResIds = new ArrayList<>();
            textResIds = new ArrayList<>();
            indicatorViews = new ArrayList<>();
            imageResIds.add(R.raw.onboarding_cast_cell);
            imageResIds.add(R.raw.onboarding_mirror_cell);
            imageResIds.add(R.raw.onboarding_no_ads);
            // Only the fourth entry depends on the plan: a free-trial image and text on the yearly
            // path, a lifetime one otherwise.
            imageResIds.add(yearlyPlan ? R.raw.onboarding_try_free : R.raw.onboarding_lifetime);
            textResIds.add(R.string.feature_cast);
            textResIds.add(R.string.feature_screen_mirroring);
            textResIds.add(R.string.feature_ad);
            textResIds.add(yearlyPlan ? R.string.feature_trial : R.string.feature_lifetime);

            MirrorApplication.getInstance().incrementDialogShowTimes();
            logger26.info("startDialog");
            dialog = new AlertDialog.Builder(act, R.style.CustomAlertDialogStyle).create();
            // Showing first lets the custom layout set below replace the content the AlertDialog
            // installs when it is created.
            dialog.show();
            dialog.setCancelable(true);
            Window svp = dialog.getWindow();
            if (svp != null) {
                svp.setContentView(R.layout.dialog_buy_on_boarding2);
                svp.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                svp.setStatusBarColor(act.getResources().getColor(R.color.transparent, null));
                svp.setGravity(android.view.Gravity.CENTER);
                // Stretches the window to fill the screen in both directions and dims the area
                // behind at 0.35; the display-cutout mode is only set on API 29 and above.
                WindowManager.LayoutParams params = svp.getAttributes();

                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                if (Build.VERSION.SDK_INT > 28) {
                    params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                }
                params.dimAmount = 0.35f;//模糊度
                svp.setAttributes(params);
                // setupViews must run before bindListeners, which dereferences the widget fields
                // it fills. Both sit inside the null-window check, so without a window no
                // listeners are attached.
                setupViews(svp);
                bindListeners();
            }
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Nothing to notify on cancel.
                }
            });
            // Records that the onboarding screen was shown, keyed by the product id used in every
            // later event from this dialog.
            AnalyticsManager.getInstance().logClassName(productId);
        } catch (Exception e) {
            logger26.info(e.getMessage());
        }
    }

    /**
     * Looks up each widget from the dialog window and adds the four dots in page order, so
     * indicatorViews.get(page) matches the page. The skip, terms and privacy labels are drawn
     * underlined, and the first page is rendered at the end.
     */
    private void setupViews(Window svp) {
        applyInsetsListener(svp, R.id.main);
        imageView = svp.findViewById(R.id.imageview);
        indicatorViews.add(svp.findViewById(R.id.dotLocked));
        indicatorViews.add(svp.findViewById(R.id.dotCast));
        indicatorViews.add(svp.findViewById(R.id.dotNoAds));
        indicatorViews.add(svp.findViewById(R.id.dotLifetime));
        titleView = svp.findViewById(R.id.title);
        descriptionView = svp.findViewById(R.id.description);
        buyButton = svp.findViewById(R.id.buy_button);
        pageCounter = svp.findViewById(R.id.page_counter);
        restoreButton = svp.findViewById(R.id.restore_button);
        UiUtil.setUnderline(restoreButton, activity.getString(R.string.skip));
        closeButton = svp.findViewById(R.id.close_button);
        footerFirst = svp.findViewById(R.id.footer_first);
        termsView = svp.findViewById(R.id.bottom_link);
        UiUtil.setUnderline(termsView, activity.getString(R.string.terms_of_service));
        privacyView = svp.findViewById(R.id.privacy_policy);
        UiUtil.setUnderline(privacyView, activity.getString(R.string.privacy_policy));
        divider = svp.findViewById(R.id.divider);

        updatePage();
    }

    private void updatePage() {
        // Builds the counter from the localized word plus page + 1 over a fixed total; for
        // example, page 2 gives the word followed by 3/4.
        pageCounter.setText(activity.getResources().getString(R.string.page) + " " + (page + 1) + "/4");
        // The lists hold boxed Integers, so each entry is cast back to an int resource id; page
        // must stay in 0..3 or get throws.
        imageView.setImageResource((int) imageResIds.get(page));
        titleView.setText((int) textResIds.get(page));
        ((ImageView) indicatorViews.get(page)).setBackground(activity.getDrawable(R.drawable.purchase_onboarding_selected_indicator));
        switch (page) {
            case 0:
                descriptionView.setText(R.string.onboarding_desc1);
                break;
            case 1:
                // Swaps the [ProductName] placeholder for the app's name, then lets
                // highlightBrackets color the bracketed parts with the app content color.
                String text = activity.getResources().getString(R.string.onboarding_desc2).replace("[ProductName]", MirrorApplication.getInstance().getAppName());
                UiUtil.highlightBrackets(descriptionView, text, activity.getResources().getColor(R.color.app_content_color));
                break;
            case 2:
                descriptionView.setText(R.string.onboarding_desc3);
                break;
            case 3:
                String priceText;
                if (yearlyPlan) {
                    priceText = activity.getResources().getString(R.string.american_english) + " ";
                    // On the yearly path the price comes from the loaded yearly SKU, falling back
                    // to the literal $19.99 when none is loaded, and sits between two localized
                    // text pieces.
                    priceText += PurchaseBase.yearlySku == null ? "$19.99" : PurchaseBase.yearlySku.price;
                    priceText += activity.getResources().getString(R.string.american_english2);
                } else {
                    priceText = activity.getString(R.string.onboarding_desc4);
                }
                descriptionView.setText(priceText);
                break;
        }
        // Only page 3 reaches this branch. It shows the legal footer for the yearly plan, hides
        // the dots and counter and reveals the close button. It also replaces the listeners
        // bindListeners set on the skip and buy buttons, so further clicks no longer advance the
        // page.
        if (page > 2) {
            if (yearlyPlan) {
                footerFirst.setVisibility(View.VISIBLE);
                termsView.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                privacyView.setVisibility(View.VISIBLE);
            }
            for (ImageView dot : (ArrayList<ImageView>) indicatorViews) {
                dot.setVisibility(View.INVISIBLE);
            }
            pageCounter.setVisibility(View.INVISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            restoreButton.setText(activity.getResources().getString(R.string.key_restore));
            // The former skip button now restores earlier purchases through PaymentManager.
            restoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PaymentManager.getInstance().restore(activity, true);
                    AnalyticsManager.getInstance().logScreenEvent(productId, "" , "restore");
                }
            });
            // On the yearly path the buy button starts the purchase of the yearly SKU. On the
            // lifetime path it only closes the dialog and logs the same close reason as the close
            // button.
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (yearlyPlan) {
                        PaymentManager.getInstance().buyProduct(activity, PurchaseBase.yearlySku, productId);
                        AnalyticsManager.getInstance().logScreenEvent(productId, "" , "pay");
                    } else {
                        dismiss();
                        AnalyticsManager.getInstance().logScreenEvent(productId, "", closeReason);
                    }
                }
            });
        }
    }

    /**
     * Wires the first three pages: buy advances one page and skip jumps to the last, while terms,
     * privacy and close keep their handlers on every page.
     */
    private void bindListeners() {
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page += 1;
                updatePage();
            }
        });
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping goes straight to page 3, so the last page's listeners are installed at
                // once.
                page = 3;
                updatePage();
            }
        });
        termsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, TermsActivity.class));
                AnalyticsManager.getInstance().logScreenEvent(productId, "", "terms");
            }
        });
        privacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, PrivacyActivity.class));
                AnalyticsManager.getInstance().logScreenEvent(productId, "", "privacy");
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                AnalyticsManager.getInstance().logScreenEvent(productId, "", closeReason);
            }
        });

        // A back press cancels the dialog and logs a close event. Cancel does not clear the
        // activity, dialog or instance fields the way dismiss does, and returning false leaves the
        // key event unconsumed.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.cancel();
                    AnalyticsManager.getInstance().logScreenEvent(productId, "", closeReason);
                }
                return false;
            }
        });

    }

    /**
     * Creates the shared instance on first use, or again after dismiss has cleared it.
     */
    public static BuyOnBoardingDialog getInstance() {
        if (instance == null) {
            instance = new BuyOnBoardingDialog();
        }
        return instance;
    }


    /**
     * Cancels the dialog if there is one, then drops the activity, dialog and shared instance so
     * the next getInstance builds a new object with fresh state. It returns at once if the
     * instance was already cleared, and any exception is only logged.
     */
    public void dismiss() {
        try {
            if (instance == null) {
                return;
            }
            if (dialog != null) {
                dialog.cancel();
            }
            activity = null;
            dialog = null;
            instance = null;
        } catch (Exception e) {
            logger26.info("stopDialog error ,e:" + e.toString());
        }
    }

}
