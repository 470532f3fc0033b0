package model;

import com.bumptech.glide.load.model.GlideUrl;

/** A remote image address as a load source; Glide's URL loader fetches it. */
public class UrlModel extends GlideUrl {
    public UrlModel(String url) {
        super(url);
    }
}
