/*
 * Children are the attachment views. getAttachments reads their URIs in layout order and skips any
 * other child. The add and remove hooks report whether any child remains, so the listener can
 * react to the list becoming empty or non-empty.
 */
package com.obtazo.uicommon.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import attachment.AttachmentItemView;

/**
 * Row of the attachments picked for a ticket; tells its listener whenever one is added or removed.
 */
public class AttachmentListView extends LinearLayout {

    public interface ChildViewChangedListener {
        void onChildViewChanged(boolean hasChild);
    }

    /**
     * Optional; additions and removals made before it is set are not reported.
     */
    private ChildViewChangedListener listener;

    public AttachmentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChildViewChangedListener(ChildViewChangedListener listener) {
        this.listener = listener;
    }

    public ArrayList<Uri> getAttachments() {
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof AttachmentItemView) {
                uris.add(((AttachmentItemView) child).getUri());
            }
        }
        return uris;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (listener != null) {
            // An addition always leaves at least one child, so true needs no count.
            listener.onChildViewChanged(true);
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (listener != null) {
            // The count excludes the removed child, so removing the only child reports false.
            listener.onChildViewChanged(getChildCount() > 0);
        }
    }
}
