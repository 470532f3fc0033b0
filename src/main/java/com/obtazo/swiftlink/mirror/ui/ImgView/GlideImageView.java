/*
 * Image view whose content is loaded through Glide, with separate entry points for URLs, files,
 * resources and GIFs. Construction reads the styled attributes for a placeholder, takes the
 * ratioPlaceholder instead when keepRatio is set, and loads it at once through setImage. Each load
 * method builds its own Glide request into this view, so a later call takes over from an earlier
 * one.
 */
package com.obtazo.swiftlink.mirror.ui.ImgView;

import transform.ScaleTransform;
import transform.SizeTransform;

import res.StyleableAttributes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.obtazo.swiftlink.mirror.R;

import java.io.File;

import loader.FileModel;

import model.UrlModel;

public class GlideImageView  extends AppCompatImageView {

    /**
     * Pixel size from the sizeLimit attribute, 0 when the attribute is absent.
     */
    protected int maxHeight = 0;
    private Context context;
    private boolean animate;
    private int placeholderResId;

    public GlideImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context,attrs);
    }
    private void readAttributes(Context context, AttributeSet attrs) {
        // Images are scaled to fit and aligned to the top-left, and the view bounds follow the
        // image's aspect ratio.
        setScaleType(ScaleType.FIT_START);
        setAdjustViewBounds(true);
        this.context = context;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableAttributes.GLIDE_IMAGE_VIEW);
        placeholderResId = typedArray.getResourceId(R.styleable.GlideImageView_placeholderImage, 0);
        animate = typedArray.getBoolean(R.styleable.GlideImageView_useAnimation, true);
        maxHeight = typedArray.getDimensionPixelSize(R.styleable.GlideImageView_sizeLimit, 0);

        boolean keepRatio = typedArray.getBoolean(R.styleable.GlideImageView_keepRatio, false);
        // When keepRatio is set, ratioPlaceholder replaces the placeholderImage read above.
        if (keepRatio) {
            // set another placeholder idc
            placeholderResId = typedArray.getResourceId(R.styleable.GlideImageView_ratioPlaceholder, 0);
        }
        typedArray.recycle();
        // Loading the placeholder right away gives the view content before any load call. setImage
        // also falls back to this same id on error.
        setImage(placeholderResId);
    }

    /**
     * The given drawable is shown only when the load fails; nothing is shown while the load is
     * running.
     */
    public void loadUrl(String url, int noInternetIdc) {

        // loadUrl and loadFile wrap their source in UrlModel or FileModel; the other loaders pass
        // theirs to Glide as it is.
        Glide.with(
                getContext()
        ).asBitmap()
                .load(new UrlModel(url))
                .error(noInternetIdc)
                .centerInside()
                .dontAnimate()
                .into(this);
    }
    /**
     * Shows placeholderIdc while the file loads, with no separate error drawable.
     */
    public void loadFile(File file, int placeholderIdc) {

        Glide.with(
                getContext()
        ).asBitmap()
                .placeholder(placeholderIdc)
                .load(new FileModel(file))
                .centerInside()
                .dontAnimate()
                .into(this);
    }

    /**
     * Passes the File straight to Glide and shows placeholderIdc only if the load fails, with no
     * placeholder during loading.
     */
    public void loadFileWithPlaceholder(File file, int placeholderIdc) {

        Glide.with(getContext()).
                asBitmap()
                .load(file)
                .error(placeholderIdc)
                .centerInside()
                .dontAnimate()
                .into(this);
    }

    /**
     * Loads a file with two transforms, the second sized in pixels.
     *
     * @param file        File to load
     * @param placeholder Placeholder drawable
     * @param heightDp    Size in DP, converted to pixels
     */
    public void loadFileScaled(File file, int placeholder, int heightDp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // The cast drops any fraction; for example, 48 dp at density 2.75 gives 132 px.
        int heightPx = (int) (heightDp * density);

        // Unlike the other file loaders, this request isn't forced to a bitmap. transform applies
        // ScaleTransform and then SizeTransform in place of centerInside.
        Glide.with(getContext())
                .load(file)
                .error(placeholder)
                .placeholder(placeholder)
                .transform(
                        new ScaleTransform(),
                        new SizeTransform(heightPx)
                )
                .into(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any exception thrown while drawing the current drawable is swallowed, so the view skips
        // that frame's image instead of crashing.
        try {
            super.onDraw(canvas);
        }
        catch (Exception ignored){

        }
    }

    /**
     * The error fallback is the attribute placeholder read at construction.
     */
    public void setImage(int resourceId) {
        Glide.with(getContext())
                .load(resourceId)
                .error(placeholderResId)
                .centerInside()
                .into(this);
    }
    /**
     * Decodes the resource as an animated GIF, with no error fallback.
     */
    public void setGifImage(int resourceId) {
        Glide.with(getContext())
                .asGif()
                .load(resourceId)
                .centerInside()
                .into(this);
    }

}
