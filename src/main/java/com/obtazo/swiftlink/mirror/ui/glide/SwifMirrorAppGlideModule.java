/*
 * Registers two extra Glide model loaders, so that ResourceModel and AssetModel objects can be
 * fetched as InputStreams through their factories, and answers false when asked shouldCache.
 */
package com.obtazo.swiftlink.mirror.ui.glide;

import app.glide.ResourceLoadHandler;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

import java.io.InputStream;

import asset.AssetLoaderFactory;
import asset.AssetModel;
import resource.ResourceLoaderFactory;
import resource.ResourceModel;

public class SwifMirrorAppGlideModule extends ResourceLoadHandler {
    @Override
    public void onRequestCreated(Context context, Glide glide, Registry registry) {
        // append places these factories after Glide's default and earlier-registered loaders for
        // the same types, so those are tried first.
        registry.append(ResourceModel.class, InputStream.class, new ResourceLoaderFactory());
        registry.append(AssetModel.class, InputStream.class, new AssetLoaderFactory());
    }

    @Override
    public boolean shouldCache() {
        return false;
    }
}
