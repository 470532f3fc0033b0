/*
 * Declares the lifecycle a preview page follows: it receives its media node, next node and
 * renderer, then is driven through play, pause, seek, stop, show, hide and clear.
 */
package com.obtazo.swiftlink.mirror.ui.tvplay;

import androidx.viewpager.widget.ViewPager;

import com.obtazo.swiftlink.mirror.dlna.IRenderControl;

public interface PreviewPage {
    public void setNode(MediaNode node);
    public void setNextNode(MediaNode node);
    public void setRenderer(IRenderControl playTo);
    public void setViewPager(ViewPager viewPager);
    public void play();
    public void showNextView();
    public void show();
    public void seek(int position);
    public void clear();
    public void hide();
    public void pause();
    public void start();
    public void stop();
}
