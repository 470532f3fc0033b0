package app.image;

import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.load.DecodeFormat;

import app.cache.ResourceCache;
import app.store.CacheStore;

/**
 * Holds the caches and decode format. The handler is bound to the main looper, so anything posted
 * to it runs on the UI thread.
 */
public final class ImageLoaderConfig {

    private final CacheStore diskCache;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final ResourceCache cache;

    private final DecodeFormat decodeFormat;

    public ImageLoaderConfig(ResourceCache cache, CacheStore diskCache, DecodeFormat decodeFormat) {
        super();
        this.cache = cache;
        this.diskCache = diskCache;
        this.decodeFormat = decodeFormat;
    }
}
