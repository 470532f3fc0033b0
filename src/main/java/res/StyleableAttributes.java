package res;

import com.obtazo.swiftlink.mirror.R;

/** Attribute arrays that custom views pass to obtainStyledAttributes. */
public class StyleableAttributes {
    public static final int[] GLIDE_IMAGE_VIEW = R.styleable.GlideImageView;
}
