/*
 * Abstract base whose one hook gets a context, the Glide instance and its registry, and does
 * nothing by default.
 */
package app.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

public abstract class ResourceLoadBase {

    public void onRequestCreated(Context ctx, Glide glide,
                                 Registry registry) {
    }
}
