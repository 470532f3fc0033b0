/*
 * Groups the memory cache, disk cache and decode format for image loading with a Handler on the
 * main looper; every field is final and set once.
 */
package app.image;

import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.load.DecodeFormat;

import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.MemoryCache;

public final class ImageLoaderConfig {

    private final DiskCache diskCache;

    /**
     * Bound to the main looper, whatever thread builds the config.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final MemoryCache cache;

    private final DecodeFormat decodeFormat;

    public ImageLoaderConfig(MemoryCache cache, DiskCache diskCache, DecodeFormat decodeFormat) {
        super();
        this.cache = cache;
        this.diskCache = diskCache;
        this.decodeFormat = decodeFormat;
    }
}
