/*
 * Adds a caching flag that is true unless overridden, and an empty hook that receives the context
 * and the Glide builder.
 */
package app.glide;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;

public abstract class ResourceLoadHandler extends ResourceLoadBase {

    public boolean shouldCache() {
        return true;
    }

    public void onResourceFetched(Context ctx, GlideBuilder builder) {
    }
}
