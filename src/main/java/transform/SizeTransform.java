/*
 * A Glide bitmap transformation that resizes to the fixed height given at construction, the width
 * following the ratio, whatever size the target asks for. equals, hashCode and the disk cache key
 * all include the height, so results for different heights are cached apart and equal heights
 * share them.
 */
package transform;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Scales the image to a height in pixels, keeping its ratio. */
public class SizeTransform extends BitmapTransformation {
    private final int height;

    public SizeTransform(int height) {
        this.height = height;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // A height of zero or less turns the transformation off, and an image already at the
        // height is returned as it is, with no new bitmap.
        if (height <= 0 || toTransform.getHeight() == height) {
            return toTransform;
        }
        // The width follows the ratio: 1920x1080 at height 360 gives 1920 * 360 / 1080 = 640; the
        // floor of 1 stops a very narrow image, 1x1000 at height 100, from rounding to a width of
        // 0.
        int width = Math.max(1, Math.round(toTransform.getWidth() * (float) height / toTransform.getHeight()));
        return Bitmap.createScaledBitmap(toTransform, width, height, true);
    }

    @Override
    public boolean equals(Object o) {
        // Instances are equal only when their heights are, matching the hash and the disk cache
        // key below.
        return o instanceof SizeTransform && ((SizeTransform) o).height == height;
    }

    @Override
    public int hashCode() {
        return 31 * SizeTransform.class.hashCode() + height;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The height is part of the key, so height 360 and height 720 give different keys and
        // never share a cached result.
        messageDigest.update(("transform.SizeTransform" + height).getBytes(StandardCharsets.UTF_8));
    }
}
