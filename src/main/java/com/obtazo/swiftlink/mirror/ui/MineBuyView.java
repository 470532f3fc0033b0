/*
 * A card with two purchase options: tapping one highlights it and clears the other, and the first
 * starts selected. On creation it fills both options with two built-in entries. setData can
 * replace them, and getItemInfo1 and getItemInfo2 read back the first and second entries of
 * whichever list is current.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.obtazo.swiftlink.mirror.R;

import java.util.ArrayList;

public class MineBuyView extends CardView implements View.OnClickListener {
    private BuyFunctionItem mBuyFunctionItem1;
    private BuyFunctionItem mBuyFunctionItem2;
    private ArrayList<BuyFunctionItem.CommodityInfo> data;
    private Context mContext;
    private LayoutInflater mInflater;
    private TextView instructions;
    private TextView hint;
    private ImageView instructionsImage;


    public MineBuyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    /**
     * 初始化视图
     *
     * @param context   上下文
     * @param attrs     属性
     */
    private void initView(Context context, AttributeSet attrs) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        // 加载布局
        View view = mInflater.inflate(R.layout.view_mine_buy, this);
        mBuyFunctionItem1 = view.findViewById(R.id.buyFunctionItem1);
        mBuyFunctionItem2 = view.findViewById(R.id.buyFunctionItem2);
        instructions = view.findViewById(R.id.mineBuyViewInstructions);
        hint = view.findViewById(R.id.mineBuyViewHint);
        instructionsImage = view.findViewById(R.id.mineBuyViewIcon);
        mBuyFunctionItem1.selectThat();
        mBuyFunctionItem2.unSelectThat();

        dataInit();
    }
    // 初始化数据
    private void dataInit() {
        // Both items share this view as their listener, and onClick tells them apart by view id.
        mBuyFunctionItem1.setOnClickListener(this);
        mBuyFunctionItem2.setOnClickListener(this);
        // Built-in entries shown until setData supplies others; index 0 fills the first item and
        // index 1 the second.
        data = new ArrayList<>();
        data.add(new BuyFunctionItem.CommodityInfo("Most Popular", "\u00a538.00", "/year"));
        data.add(new BuyFunctionItem.CommodityInfo("Most Flexible", "\u00a53.99", "/month"));
        mBuyFunctionItem1.setData(data.get(0));
        mBuyFunctionItem2.setData(data.get(1));

    }

    /**
     * A null list is ignored. A one-entry list updates only the first item. An empty list leaves
     * both items showing their old data, while getData and the getters report the new list.
     */
    public void setData(ArrayList<BuyFunctionItem.CommodityInfo> info) {
        if (info == null) {
            return;
        }
        // Stored by reference, so later changes to the caller's list show through getData and the
        // getters.
        this.data = info;
        if (data.size() > 0) {
            mBuyFunctionItem1.setData(data.get(0));
        }
        if (data.size() > 1) {
            mBuyFunctionItem2.setData(data.get(1));
        }
    }

    public ArrayList<BuyFunctionItem.CommodityInfo> getData() {
        return data;
    }

    /**
     * Returns null when there is no first entry, for example after setData with an empty list.
     */
    public BuyFunctionItem.CommodityInfo getItemInfo1 () {
        if (data == null || data.isEmpty()) {
            return  null;
        }else {
            return data.get(0);
        }
    }
    public BuyFunctionItem.CommodityInfo getItemInfo2 () {
        if (data == null || data.size() < 2) {
            return  null;
        }else {
            return data.get(1);
        }
    }
    /**
     * No selected index is stored here; switching only calls selectThat on the tapped item and
     * unSelectThat on the other.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buyFunctionItem1:
                mBuyFunctionItem1.selectThat();
                mBuyFunctionItem2.unSelectThat();
                break;
            case R.id.buyFunctionItem2:
                mBuyFunctionItem2.selectThat();
                mBuyFunctionItem1.unSelectThat();
                break;
            default:
                break;
        }
    }
}
