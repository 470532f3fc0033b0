package res;

import com.obtazo.swiftlink.mirror.R;

/** Attribute arrays that custom views read by position. */
public class StyleableAttributes {
    /** GlideImageView: 1 keep ratio, 2 placeholder, 3 ratio placeholder, 4 size limit, 5 animate. */
    public static final int[] GLIDE_IMAGE_VIEW = R.styleable.GlideImageView;
}
