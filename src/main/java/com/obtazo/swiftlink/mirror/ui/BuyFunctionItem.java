/*
 * A card view that inflates a purchase item layout into itself and offers setters for its title,
 * price and time text.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.obtazo.swiftlink.mirror.tv.R;

public class BuyFunctionItem  extends CardView {
    private LayoutInflater inflater;
    private Activity activity;
    private TextView titleView;
    private TextView priceView;
    private TextView timeView;
    public BuyFunctionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Casts the context to Activity, so creating this view with any other context throws
     * ClassCastException. The three text views must exist in the buy_item layout.
     */
    private void init(Context context, AttributeSet attrs) {
        activity = (Activity)context;
        inflater = LayoutInflater.from(activity);
        View rootView = inflater.inflate(R.layout.buy_item, this);
        titleView = rootView.findViewById(R.id.buyItemTitleView);
        priceView = rootView.findViewById(R.id.buyItemPriceView);
        timeView = rootView.findViewById(R.id.buyItemTimeView);
    }

    public void setData(BuyFunctionItem.ItemData data) {
        // Item data cannot be applied; this always fails.
        throw null;
    }
    /**
     * These setters write straight to the views found in init and keep no copy of the text.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }
    public void setTime(String time) {
        timeView.setText(time);
    }
    public void setPrice(String price){
        priceView.setText(price);
    }
    /**
     * Has no members and serves only as the parameter type of setData.
     */
    public static abstract class ItemData {
    }
}
