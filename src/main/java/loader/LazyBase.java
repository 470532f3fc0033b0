package loader;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/** Entry point of the image requests that load FileModel and UrlModel sources. */
public class LazyBase {
    public static RequestManager with(Context context) {
        return Glide.with(context);
    }
}
