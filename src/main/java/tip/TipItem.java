package tip;

import android.view.View;

/**
 * One page of the image tip dialog: a picture, a title, a description and what a tap on the
 * description does (null: nothing).
 */
public class TipItem {
    private final int imageResId;
    private final int titleResId;
    private final String description;
    private final View.OnClickListener listener;

    public TipItem(int imageResId, int titleResId, String description, View.OnClickListener listener) {
        this.imageResId = imageResId;
        this.titleResId = titleResId;
        this.description = description;
        this.listener = listener;
    }

    public int getImageResId() {
        return imageResId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public String getDescription() {
        return description;
    }

    public View.OnClickListener getListener() {
        return listener;
    }
}
