/*
 * A ListView that grows tall enough to show every row instead of scrolling.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

//滚动列表
public class InnerListView extends ListView {
    //初始化
    public InnerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    //测量视图大小，高度展开全部内容
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifting MAX_VALUE right by two keeps the bound within the size bits of a MeasureSpec,
        // whose top two bits hold the mode.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
