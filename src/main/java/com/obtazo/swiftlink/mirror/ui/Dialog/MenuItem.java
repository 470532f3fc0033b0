package com.obtazo.swiftlink.mirror.ui.Dialog;

import android.view.View;

/**
 * One row of a BottomMenuDialog: a title in the given colour, a description under it, and the
 * action run when the row is tapped.
 */
public class MenuItem {
    private final String title;
    private final String description;
    private final int color;
    private final View.OnClickListener listener;

    public MenuItem(String title, String description, int color, View.OnClickListener listener) {
        this.title = title;
        this.description = description;
        this.color = color;
        this.listener = listener;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getColor() {
        return color;
    }

    public View.OnClickListener getListener() {
        return listener;
    }
}
