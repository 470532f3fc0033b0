/*
 * Keeps the loaded store products as static state shared by the purchase screens.
 * onSkuDetailsLoaded sorts a product list into the monthly, weekly, yearly and 3ft slots by
 * product id. It picks the ids to match by isChinaBuild and, when that is true, by isPlanA. It
 * sets hasSkus to true once both yearly and weekly are known, and clearSkus resets the slots.
 * Subclasses get an insets helper and an onAttach hook.
 */
package app.purchase;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.MutableLiveData;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;
import com.obtazo.swiftlink.mirror.pay.Product;
import com.obtazo.swiftlink.mirror.pay.SkuDetailData;

import java.util.List;

import org.apache.log4j.Logger;

public abstract class PurchaseBase {

    private static Logger logger = Logger.getLogger(PurchaseBase.class);

    public static String monthlyPrice;
    public static String weeklyPrice;
    public static String yearlyPrice;
    public static String yearly3ftPrice;
    public static SkuDetailData planSku,monthlySku, yearlySku, weeklySku, yearly3ftSku;
    /**
     * Starts false and is set true only by onSkuDetailsLoaded. postValue delivers on the main
     * thread later, so a read made right after it may still see the old value.
     */
    public static MutableLiveData<Boolean> hasSkus = new MutableLiveData<>(false);

    public interface Listener {
    }

    /**
     * The price strings keep their values; only the SKU references and hasSkus are reset.
     */
    public static void clearSkus() {
        hasSkus.postValue(false);
        monthlySku = null;
        yearly3ftSku = null;
        yearlySku = null;
        weeklySku = null;
        planSku = null;
    }

    /**
     * Installs the listener on the view with the id viewId found in window.
     */
    protected void applyInsetsListener(Window window, int viewId) {
        ViewCompat.setOnApplyWindowInsetsListener(window.findViewById(viewId), (v, insets) -> {
            return applyInsets(v, insets);
        });
    }

    // Pads the view by the insets so its content is not drawn under the bars.
    private static WindowInsetsCompat applyInsets(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insets;
    }

    /**
     * Empty hook; BuyAdDialog.show calls it first.
     */
    public void onAttach(Activity activity) {
    }

    /**
     * Matches are assigned without clearing first, so a product absent from this list keeps any
     * SKU set by an earlier call, and a later duplicate id overwrites an earlier one. In the
     * isChinaBuild branch every check runs for each item; in the other branch, continue skips the
     * remaining checks after a match.
     */
    public static void onSkuDetailsLoaded(List<SkuDetailData> skuDetails) {
        if (MirrorApplication.getInstance().isChinaBuild()) {
            for (SkuDetailData sp: skuDetails) {
                if (sp.product.getProductId().equals(Product.ADRemoveOneMonth.getProductId())) {
                    monthlySku = sp;
                    monthlyPrice = sp.price;
                }
                if (PaymentManager.getInstance().isPlanA()) {
                    if (sp.product.getProductId().equals(Product.ADRemoveOneYearPlanA.getProductId())) {
                        yearlySku = sp;
                        yearlyPrice = sp.price;
                    }
                    if (sp.product.getProductId().equals(Product.ADRemoveOneWeekPlanA.getProductId())) {
                        weeklySku = sp;
                        weeklyPrice = sp.price;
                    }
                } else {
                    if (sp.product.getProductId().equals(Product.ADRemoveOneYearPlanB.getProductId())) {
                        yearlySku = sp;
                        yearlyPrice = sp.price;
                    }
                    if (sp.product.getProductId().equals(Product.ADRemoveOneWeekPlanB.getProductId())) {
                        weeklySku = sp;
                        weeklyPrice = sp.price;
                    }
                }
                if (sp.product.getProductId().equals(Product.ADRemoveOneYear3ft.getProductId())) {
                    yearly3ftSku = sp;
                    yearly3ftPrice = sp.price;
                }
            }
        } else {
            for (SkuDetailData sp: skuDetails) {
                if (TextUtils.equals(sp.product.getProductId(), Product.DailyVIP7Days.getProductId())) {
                    weeklySku = sp;
                    weeklyPrice = sp.price;
                    continue;
                }
                if (TextUtils.equals(sp.product.getProductId(), Product.DailyVIP30Days.getProductId())) {
                    monthlySku = sp;
                    monthlyPrice = sp.price;
                    continue;
                }
                if (TextUtils.equals(sp.product.getProductId(), Product.DailyVIP365Days.getProductId())) {
                    yearlySku = sp;
                    yearlyPrice = sp.price;
                }
            }
        }

        // Partial lists leave hasSkus unchanged. A list containing only the weekly product keeps
        // whatever value hasSkus already had.
        if (yearlySku != null && weeklySku != null) {
            hasSkus.postValue(true);
        }
    }
}
