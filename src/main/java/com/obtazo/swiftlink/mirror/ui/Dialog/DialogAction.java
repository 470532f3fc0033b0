package com.obtazo.swiftlink.mirror.ui.Dialog;

import android.view.View;

/**
 * Holds one button's title, subtitle, text colour and click listener. The class has no setters,
 * so these values are fixed once it is constructed.
 */
public class DialogAction {
    private String title;
    private String subtitle;
    private int textColor;
    private View.OnClickListener listener;
    private int style;

    /**
     * 构造函数，用于创建一个按钮
     * @param title 按钮的title
     * @param textColor 按钮subtitle的文字颜色
     * @param listener 点击按钮后的回调
     */
    public DialogAction(String title, String subtitle, int textColor, View.OnClickListener listener) {
        this.title = title;
        this.subtitle=subtitle;
        this.textColor = textColor;
        this.listener = listener;
    }

    public View.OnClickListener getListener() {
        return listener;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getStyle() {
        return style;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }
}
