/*
 * Abstract full-screen bottom-sheet dialog that pages through tips shown by an IntroduceView; the
 * subclass chooses the layout through getLayoutId. onCreate sets that layout, finds the views and
 * passes them the page count, attaches the listeners, then hands over any introduce items and
 * refreshes the view. The next, close and link handlers and cancel each clear the static
 * isShowingFlag before the dialog closes. Only the view's clicked listener also calls the finish
 * listener.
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

import java.util.ArrayList;

public abstract class MirrorScreenTipsDialog extends BottomSheetDialog {

    private Button nextButton;
    private IntroduceView introduceView;
    private ImageButton closeButton;
    private OnFinishListener finishListener;
    /**
     * Page count from the constructor, passed to the view in initViews before the listeners are
     * attached.
     */
    private int pageCount = 0;
    /**
     * Raw list of introduce items; applyIntroduceItems passes it to the view only when it holds at
     * least one item.
     */
    private ArrayList introduceItems = new ArrayList();

    public static boolean isShowingFlag = false;

    public MirrorScreenTipsDialog(Context context,int pageCount) {
        super(context, R.style.GoldenTransparentDialogTheme);
        this.pageCount = pageCount;
    }

    private void initListeners() {
        introduceView.setClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                // Zero-based index: on the last page (count minus one) the button closes the
                // dialog instead of advancing; with 4 pages, index 3 closes.
                if (introduceView.getCurrentItem() !=introduceView.getPageCount()-1) {
                    introduceView.nextPage();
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

        introduceView.setPageChangedListener(new IntroduceView.PageChangedListener() {
            @Override
            public void onPageChanged(int pageIndex) {
                Log.i("MirrorScreenTipsDialog","OnPageChanged: "+ pageIndex+introduceView.getPageCount());
                // The button shows the finish text on the last page and the next-page text on
                // every other page.
                if(pageIndex!=introduceView.getPageCount()-1){
                    nextButton.setText(R.string.next_page);  //转换按钮
                }
                else {
                    nextButton.setText(R.string.finish);  //转换按钮
                }
            }
        });


        introduceView.setClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the caller's span from setLinkSpan with the clicked view, then closes; the
                // span must be set before this fires.
                linkSpan.onClick(v);
                isShowingFlag = false;
                dismiss();
            }
        });
    }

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

    private void applyIntroduceItems() {
        // Items are passed only when the list is non-empty, but refresh runs either way, so the
        // view always redraws once at creation.
        if (introduceItems!= null&&introduceItems.size()!=0) {
            introduceView.setIntroduceItems(introduceItems);
        }
        introduceView.refresh();
    }

    private void initViews() {
        introduceView =  findViewById(R.id.introduceview);
        closeButton = findViewById(R.id.close_dialog);
        nextButton = findViewById(R.id.next_page);
        introduceView.setPageCount(pageCount);
    }

    @Override
    public void cancel() {
        BottomSheetBehavior behavior = getBehavior();
        isShowingFlag = false;
        // Moves the sheet to STATE_HIDDEN first; super.cancel runs only once the behavior already
        // reports that state.
        if (behavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            super.cancel();
        } else {
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from the subclass and must contain the introduceview, close_dialog and
        // next_page ids, because initViews and initListeners use what those lookups return.
        setContentView(getLayoutId());
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        initViews();
        initListeners();
        applyIntroduceItems();
    }

    protected abstract  int getLayoutId();
}
