/*
 * Shared base for the promo dialogs. It holds static SKU and price fields that the dialogs read,
 * the listener interfaces they call back, and calcDiscountPercent, which turns two price texts
 * into a percent through parsePrice.
 */
package app.promo;

import android.app.Activity;

import com.obtazo.swiftlink.mirror.pay.SkuDetailData;

import com.obtazo.swiftlink.mirror.pay.PaymentManager;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.log4j.Logger;

public abstract class PromoBase {
    private static Logger logger = Logger.getLogger(PromoBase.class);

    /**
     * Read by the dialogs as the full price; they also read it whenever discountSku is set.
     */
    public static SkuDetailData sku;
    public static SkuDetailData yearlySku;
    public static SkuDetailData lifetimeSku;
    public static SkuDetailData discountSku;

    public static SkuDetailData monthlySku;


    public static String yearlyPrice;
    public static String lifetimePrice;
    public static String discountPrice;
    public static String monthlyPrice;


    public static Boolean isEnabled = false;


    public interface RewardListener {
        void onRewarded();

    }

    /**
     * The yellow dialogs call this from their cancel listeners, so it fires on cancel but not on a
     * plain dismiss.
     */
    public interface CloseListener {
        void onClose();

    }

    public static void showPurchaseDialog(Activity context) {
        PaymentManager.getInstance().initPayment(context);
    }


    // keeps only the digits of a price text, e.g. "$14.99" -> 1499
    private BigDecimal parsePrice(String priceText) {
        // If the text has no digits, this stays empty, new BigDecimal throws, and
        // calcDiscountPercent catches the error. Decimal points are dropped, so two prices compare
        // correctly only when they have the same count of decimal places.
        String result = "";
        for (int i = 0; i < priceText.length(); i++) {
            char c = priceText.charAt(i);
            if (c <= '9' && c >= '0') {
                result += c;
            }
        }
        return new BigDecimal(result);

    }

    // discount rounded down to a multiple of ten percent; 30 when the prices cannot be parsed
    protected int calcDiscountPercent(String discountPrice, String normalPrice) {

        int result = 30;

        try {
            BigDecimal price1 = parsePrice(normalPrice);
            BigDecimal price2 = parsePrice(discountPrice);

            double value = price2.divide(price1, 3, RoundingMode.HALF_UP).doubleValue();
            int percent = (int) (value * 10);
            result = 100 - percent * 10;

        } catch (Exception e) {
            logger.error(e.toString());
        }


        return result;

    }
}
