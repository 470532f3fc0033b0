/*
 * Custom FrameLayout that inflates common_overhead_action_view into itself and keeps references to
 * its attention image and text, refresh image and background. Only the Context and AttributeSet
 * constructor exists, which is the one layout inflation from XML uses.
 */
package com.obtazo.tuneitupcommon.viewcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obtazo.swiftlink.mirror.R;

public class OverheadActionView extends FrameLayout {

    private ImageView attentionImage;
    private TextView attentionText;
    private ImageView refreshImage;

    private View backgroundLayout;

    public OverheadActionView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    /**
     * Called from the constructor, so an override in a subclass runs before that subclass's own
     * field initializers.
     */
    protected void initViews(Context context, AttributeSet attrs){

        // attachToRoot true makes the inflated views children of this FrameLayout, and the
        // findViewById calls below depend on that.
        LayoutInflater.from(context).inflate(R.layout.common_overhead_action_view, this, true);
        attentionImage = findViewById(R.id.imgAttention);
        attentionText = findViewById(R.id.txtAttention);
        refreshImage = findViewById(R.id.imgRefresh);
        backgroundLayout = findViewById(R.id.backgroundLayout);
    }

    public void setAttentionText(AttentionInfo info){
        throw null;
    }


    public static class AttentionInfo{

    }
}
