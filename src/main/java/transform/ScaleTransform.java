/*
 * A Glide bitmap transformation that fits the image inside the requested size without cropping,
 * through centerInside. equals, hashCode and updateDiskCacheKey treat every instance as the same,
 * so Glide's memory and disk caches share the results of all instances.
 */
package transform;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Scales the image down to fit the target, keeping its ratio. */
public class ScaleTransform extends BitmapTransformation {
    /**
     * These bytes make up the disk cache key; changing the string gives new keys, so results
     * cached under the old ones are no longer found.
     */
    private static final byte[] ID = "transform.ScaleTransform".getBytes(StandardCharsets.UTF_8);

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // An image that already fits is returned unchanged, so it only ever scales down: 2000x1000
        // into 500x500 gives 500x250.
        return TransformationUtils.centerInside(pool, toTransform, outWidth, outHeight);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ScaleTransform;
    }

    @Override
    public int hashCode() {
        return ScaleTransform.class.hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID);
    }
}
