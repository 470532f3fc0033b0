/*
 * Shows a full-screen bottom-sheet dialog that pages through browser tips held in a
 * BrowserScreenTipsView. onCreate sets the layout, then finds the views, attaches the listeners
 * and builds the pages, in that order, because the later steps use the fields the first step
 * fills. The next button advances until the last page and then closes the dialog. The close
 * button, the view's link listener and the clickable span also close it, and each of those paths
 * clears the static isShowingFlag before dismissing.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obtazo.swiftlink.mirror.R;

public class BrowserScreenTipsDialog extends BottomSheetDialog {

    private Button nextButton;

    private BrowserScreenTipsView tipsView;

    private ImageButton closeButton;

    private OnFinishListener finishListener;

    /**
     * Number of tip pages, taken from the constructor and handed to the view in startTips once the
     * pages are built.
     */
    private int pageCount;

    /**
     * Static, so every instance shares it; each close path in this class, including cancel, resets
     * it to false.
     */
    public static boolean isShowingFlag = false;
    public BrowserScreenTipsDialog(Context context,int pageCount) {
        super(context, R.style.GoldenTransparentDialogTheme);
        this.pageCount = pageCount;
    }




    /**
     * 启动Tips
     */
    private void startTips(){
        // Pages are built before the count is applied; both calls use tipsView, so this runs only
        // after initViews.
        tipsView.buildPages();
        tipsView.setPageCount(pageCount);
    }

    private void initViews() {
        tipsView = findViewById(R.id.tipsview);
        closeButton = findViewById(R.id.close_dialog);
        nextButton = findViewById(R.id.next_page);
    }


    private void initListeners() {
        // Link listener: calls the finish listener, if one is set, before closing; the other close
        // paths close without that call.
        tipsView.setLinkClickedListener(new BrowserScreenTipsView.LinkClickedListener() {
            @Override
            public void onLinkClicked() {
                if (finishListener != null) {
                    finishListener.onFinish();
                }
                isShowingFlag = false;
                dismiss();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pages are zero-based, so with a count of 3 the last page is index 2: indexes 0
                // and 1 advance, and index 2 closes the dialog.
                if (tipsView.getCurrentItem() != tipsView.getPageCount()-1) {
                    tipsView.moveToNextPage();
                }
                else {
                    isShowingFlag = false;
                    dismiss();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShowingFlag = false;
                dismiss();
            }
        });

        tipsView.setClickableSpan(new ClickableLinkSpan(new ClickableLinkSpan.OnLinkClickListener() {
            @Override
            public void onLinkClick() {
            }
        }));

        tipsView.setPageChangedListener(new BrowserScreenTipsView.PageChangedListener() {
            @Override
            public void onPageChanged(int pageIndex) {
                Log.i("BrowserScreenTipsDialog","OnPageChanged: "+ pageIndex+tipsView.getPageCount());
                // Keeps the button label in step with the page: the last page shows the finish
                // text and any other page shows the next-page text.
                if(pageIndex!=tipsView.getPageCount()-1){
                    nextButton.setText(R.string.next_page);  //转换按钮
                }
                else {
                    nextButton.setText(R.string.finish);  //转换按钮
                }
            }
        });


        // Runs the span given through setLinkSpan, then closes; setLinkSpan must have been called
        // before a link in the tips text is tapped.
        tipsView.setClickableSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                linkSpan.onClick(widget);
                isShowingFlag = false;
                dismiss();
            }
        });
    }

    /**
     * Caller-supplied span whose onClick runs first when the link in the tips text is tapped.
     */
    ClickableSpan linkSpan;

    public void setLinkSpan(ClickableSpan span) {
        this.linkSpan = span;
    }

    public void setFinishListener(OnFinishListener listener) {
        this.finishListener = listener;
    }

    public interface OnFinishListener {
        void onFinish();
    }

    @Override
    public void cancel() {
        BottomSheetBehavior behavior = getBehavior();
        isShowingFlag = false;
        // The first cancel only moves the sheet to STATE_HIDDEN; super.cancel runs only when the
        // behavior already reports that state.
        if (behavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            super.cancel();
        } else {
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_browser_screen_tips);
        // Stretches the dialog window to fill the screen in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        initViews();
        initListeners();
        startTips();

    }
}
