/*
 * Image view that draws its drawable center-cropped to fill the padded content area, masked to the
 * largest circle that fits there. onDraw turns the drawable into a bitmap and reuses a cached
 * cover matrix while the bitmap's size is unchanged. It then composites the bitmap onto a filled
 * circle inside an offscreen layer. onSizeChanged drops the cached matrix, so the next draw
 * rebuilds it for the new size.
 */
package com.obtazo.swiftlink.mirror.ui.ImgView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CircleImageView extends AppCompatImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    /**
     * Cached center-crop transform, valid for the bitmap size recorded in the two fields below and
     * for the current view size. Null means it is rebuilt on the next draw.
     */
    private Matrix shaderMatrix;
    private int matrixBitmapWidth;
    private int matrixBitmapHeight;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Renders this view in software; onDraw relies on saveLayer and a PorterDuff mode to cut
        // out the circle.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        shaderMatrix = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onDraw(canvas);
            return;
        }

        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        int viewWidth = getWidth() - paddingLeft - paddingRight;
        int viewHeight = getHeight() - paddingTop - paddingBottom;
        if (viewWidth <= 0 || viewHeight <= 0) return;

        Bitmap bitmap = toBitmap(drawable);
        if (bitmap == null) return;

        if (shaderMatrix == null || matrixBitmapWidth != bitmap.getWidth()
                || matrixBitmapHeight != bitmap.getHeight()) {
            shaderMatrix = createCoverMatrix(bitmap, viewWidth, viewHeight);
            matrixBitmapWidth = bitmap.getWidth();
            matrixBitmapHeight = bitmap.getHeight();
        }

        // The circle and bitmap are drawn into an offscreen layer, so SRC_IN composites only
        // against the circle and not against whatever is already on the canvas.
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);

        // For a 200×100 content area with 10 px padding on each side, the radius is 50 and the
        // center is (110, 60).
        float radius = Math.min(viewWidth, viewHeight) / 2f;
        float cx = paddingLeft + viewWidth / 2f;
        float cy = paddingTop + viewHeight / 2f;

        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.drawPath(clipPath, paint);

        // SRC_IN keeps bitmap pixels only where the circle already covers the layer, so everything
        // outside the circle stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // The matrix maps into padded content coordinates, so the canvas is shifted by the padding
        // first and shifted back afterward.
        canvas.translate(paddingLeft, paddingTop);
        canvas.drawBitmap(bitmap, shaderMatrix, paint);

        canvas.translate(-paddingLeft, -paddingTop);
        // The Xfermode is cleared so the next draw paints its circle normally.
        paint.setXfermode(null);
        canvas.restoreToCount(saveCount);
    }

    /**
     * A BitmapDrawable supplies its bitmap directly. Any other drawable is rendered into a new
     * ARGB_8888 bitmap at its intrinsic size, with each side at least 1 because intrinsic sizes
     * can be -1.
     */
    private Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    private Matrix createCoverMatrix(Bitmap bitmap, int viewWidth, int viewHeight) {
        Matrix matrix = new Matrix();
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();

        // CENTER_CROP: Scale to fill, crop the excess
        float widthRatio = viewWidth / bitmapWidth;
        float heightRatio = viewHeight / bitmapHeight;

        // Use MAX to ensure image covers entire view (may crop)
        float scale = Math.max(widthRatio, heightRatio);

        // For a 400×200 bitmap in a 100×100 view, the ratios are 0.25 and 0.5, so the scale is
        // 0.5. The image becomes 200×100 and is shifted by -50 on x to center it, cropping 50 px
        // on each side.
        matrix.setScale(scale, scale);
        matrix.postTranslate((viewWidth - bitmapWidth * scale) / 2f, (viewHeight - bitmapHeight * scale) / 2f);
        return matrix;
    }
}
