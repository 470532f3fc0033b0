/*
 * An image view that configures itself from XML attributes and loads images through a request
 * chain built from the view's context, with each chain ending by passing the view itself as its
 * target. Construction forces top-start scaling with adjusted bounds, reads a resource id kept in
 * placeholderRes and a pixel size, then loads that resource at once through setImage. The load
 * methods differ in their source (a file, a URL, a path string or a drawable resource) and in the
 * calls chained onto it.
 */
package com.obtazo.swiftlink.mirror.ui;

import A.i_2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;

import localimage.FileModel;
import localimage.FileModelLoader;
import remoteimage.UrlModel;
import remoteimage.UrlModelLoader;
import res.Styleables;

public class GlideImageView extends AppCompatImageView  {
    private Context context;
    private boolean animated;
    private int placeholderRes;

    protected int sizeLimit = 0;

    public GlideImageView(Context context, AttributeSet attrs) {
        super(context,attrs);
        initAttributes(context,attrs);
    }

    private void initAttributes(Context context,AttributeSet attrs) {
        setScaleType(ScaleType.FIT_START);
        setAdjustViewBounds(true);
        this.context = context;
        TypedArray attributes = context.obtainStyledAttributes(attrs, Styleables.GlideImageView);
        this.placeholderRes = attributes.getResourceId(2, 0);
        this.animated = attributes.getBoolean(5, true);

        this.sizeLimit = attributes.getDimensionPixelSize(4,0);

        // When the boolean at index 1 is set, the resource at index 3 replaces the one from index
        // 2; with neither present placeholderRes stays 0 and is still passed to setImage.
        if (attributes.getBoolean(1, false)) {
            this.placeholderRes = attributes.getResourceId(3, 0);
        }
        // The TypedArray must not be read after recycle, so every value is pulled out first.
        attributes.recycle();
        setImage(this.placeholderRes);
    }

    /**
     * Differs from loadFile by wrapping the file in a FileModel passed through FileModelLoader,
     * and by chaining H(res) where loadFile uses E(res).
     */
    public void loadFileTransformed(File file, int res) {
        i_2.t(getContext())
                .D(new FileModelLoader()).b(new FileModel(file))
                .O()
                .H(res)
                .y()
                .C()
                .n(this);
    }

    public void loadFile(File file, int res) {
        i_2.t(getContext())
                .u(file)
                .O()
                .E(res)
                .y()
                .C()
                .n(this);
    }

    public void loadUrl(String url, int res) {
        i_2.t(getContext())
                .D(new UrlModelLoader()).b(new UrlModel(url))
                .O()
                .E(res)
                .y()
                .C()
                .n(this);
    }

    public void loadLocalPath(String url,int res){
        Log.d("setLocalImage","path:"+url);
        // Null or empty paths become "/" because new File(null) throws NullPointerException; the
        // request then receives a directory rather than an image file.
        if (TextUtils.isEmpty(url)) {
            url = "/";
        }
        File file = new File(url);
        i_2.t(getContext())
                .u(file)
                .O()
                .E(res)
                .y()
                .C()
                .n(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing errors are ignored
        try {
            super.onDraw(canvas);
        } catch (Exception ignored) {
        }
    }

    public void setGifImage(int drawable) {
        i_2.t(getContext()).v(drawable).P().y().n(this);
    }

    public void setImage(int drawable) {
        i_2.t(getContext())
                .v(drawable)
                .F(placeholderRes)
                .z()

                .n(this);
    }

}
