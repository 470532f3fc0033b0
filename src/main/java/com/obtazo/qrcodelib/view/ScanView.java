/*
 * Compound scanner view that inflates a layout holding a QR reader, a LaserView overlay and three
 * text views, and positions the first content text below the scan frame. Frame size and top margin
 * can be given as ScanView XML attributes and are passed to the LaserView before its first draw.
 * The reader's camera is started and stopped through resumeScanning and pauseScanning, and its
 * read listener is set through this view.
 */
package com.obtazo.qrcodelib.view;

import com.obtazo.swiftlink.mirror.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

public class ScanView extends FrameLayout {
    private QRCodeReaderView reader;
    private LaserView laserView;

    private TextView toolbarTitle;
    private TextView title;
    private TextView firstContent;

    public ScanView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ScanView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);

        initViews(context, attributeSet);
    }

    private void initViews(Context context, AttributeSet attributeSet) {
        View view = LayoutInflater.from(context).inflate(R.layout.scan_view, this);
        this.reader = (QRCodeReaderView) view.findViewById(R.id.readerView);
        this.laserView = (LaserView) view.findViewById(R.id.laserView);

        // -1 marks an attribute as absent. Since getDimension returns the default when unset, only
        // a value of 0 or more overrides LaserView's own setting.
        float frameTopMargin = -1;
        float frameSideLength = -1;
        if (attributeSet != null) {
            TypedArray typedArray = context.obtainStyledAttributes(
                    attributeSet,
                    R.styleable.ScanView
            );
            frameTopMargin = typedArray.getDimension(
                    R.styleable.ScanView_frameTopMargin,
                    frameTopMargin
            );
            frameSideLength = typedArray.getDimension(
                    R.styleable.ScanView_frameSideLength,
                    frameSideLength
            );
            typedArray.recycle();
        }

        if (frameTopMargin >= 0) {
            this.laserView.setFrameTopMargin((int) frameTopMargin);
        }
        if (frameSideLength >= 0) {
            this.laserView.setFrameSideLength((int) frameSideLength);
        }

        this.toolbarTitle = (TextView) view.findViewById(R.id.toolbarTitle);
        FrameLayout.LayoutParams titleParams =
                (FrameLayout.LayoutParams) this.toolbarTitle.getLayoutParams();
        this.toolbarTitle.setLayoutParams(titleParams);

        this.title = (TextView) view.findViewById(R.id.title);
        FrameLayout.LayoutParams contentParams =
                (FrameLayout.LayoutParams) this.title.getLayoutParams();
        this.title.setLayoutParams(contentParams);

        this.firstContent = (TextView) view.findViewById(R.id.firstContent);
        FrameLayout.LayoutParams firstContentParams =
                (FrameLayout.LayoutParams) this.firstContent.getLayoutParams();
        // Places the text 80 px below the frame's bottom edge. Unit 0 is
        // TypedValue.COMPLEX_UNIT_PX, so the 80 is not density-scaled. With a top margin of 120 px
        // and a side of 400 px, the text's top margin becomes 600 px. The side is read as it
        // stands now, so a later narrowing in LaserView's first draw does not move this text.
        firstContentParams.setMargins(
                0,
                (int) (
                        + this.laserView.getFrameTopMargin()
                                + this.laserView.getFrameSideLength()
                                + TypedValue.applyDimension(
                                0,
                                80.0F,
                                this.getResources().getDisplayMetrics()
                        )
                ),
                0,
                0
        );
        this.firstContent.setLayoutParams(firstContentParams);
    }

    /**
     * ScanActivity calls this from onResume and pauseScanning from onPause, so the camera is held
     * only while the activity is in the foreground.
     */
    public void resumeScanning() {
        this.reader.startCamera();
    }

    public void pauseScanning() {
        this.reader.stopCamera();
    }

    public QRCodeReaderView getCodeReaderView() {
        return this.reader;
    }

    public TextView getFirstContent() {
        return this.firstContent;
    }

    public LaserView getLaserView() {
        return this.laserView;
    }

    public TextView getTitle() {
        return this.title;
    }

    public TextView getToolbarTitle() {
        return this.toolbarTitle;
    }

    public void setOnQRCodeReadListener(QRCodeReaderView.OnQRCodeReadListener listener) {
        this.reader.setOnQRCodeReadListener(listener);
    }
}
