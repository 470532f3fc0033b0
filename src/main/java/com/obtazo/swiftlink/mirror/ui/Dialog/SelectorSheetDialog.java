/*
 * A bottom sheet that lists strings as toggleable items in a wrapping flexbox grid and reports
 * which positions were picked. newInstance packs the title, items and preselected positions into
 * the arguments, and onViewCreated reads them back to build the adapter. The adapter keeps a
 * HashSet of selected positions and calls back into the fragment, which enables the confirm button
 * only while that set is non-empty. On confirm, the sheet dismisses and the listener receives the
 * adapter's live set. onStart expands the sheet and ties its draggability to whether the list is
 * scrolled to the top.
 */
package com.obtazo.swiftlink.mirror.ui.Dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.UiUtil;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxItemDecoration;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The selector sheet dialog.
 */
public class SelectorSheetDialog extends BottomSheetDialogFragment {
    /**
     * Assigned in onStart; null until the sheet has started.
     */
    private BottomSheetBehavior behavior;
    private Button confirmButton;
    private ImageView closeView;
    private RecyclerView recyclerView;
    private TextView titleView;
    private SelectorAdapter adapter;

    /**
     * The interface On selector changed.
     */
    public interface OnSelectionChangedListener
    {
        /**
         * On selected.
         *
         * @param position the position
         */
        void onSelected(int position);
    }

    /**
     * The interface On confirm listener.
     */
    public interface OnConfirmListener
    {
        /**
         * On confirm.
         *
         * @param positions the positions
         */
        void onConfirm(HashSet positions);
    }

    /**
     * The type Selector view holder.
     */
    class SelectorViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * The Title text.
         */
        TextView titleText;

        /**
         * Instantiates a new Selector view holder.
         *
         * @param itemView the item view
         */
        public SelectorViewHolder(View itemView)
        {
            super(itemView);

            titleText = itemView.findViewById(R.id.txt_item);
        }
    }

    /**
     * The type Selector adapter.
     */
    class SelectorAdapter extends RecyclerView.Adapter<SelectorViewHolder>
    {
        /**
         * Holds the Strings from "SELECTOR_DATA", or null when the arguments lacked that list;
         * getItemCount treats null as empty.
         */
        private ArrayList items = new ArrayList<>();
        /**
         * Positions are boxed Integers, matching the entries copied from the "SELECTED_ITEMS"
         * list.
         */
        private HashSet selectedPositions = new HashSet<>();
        private OnSelectionChangedListener listener;

        /**
         * Instantiates a new Selector adapter.
         *
         * @param data     the data
         * @param selected the selected
         * @param change   the change
         */
        public SelectorAdapter(ArrayList data, ArrayList selected, OnSelectionChangedListener change)
        {
            items = data;
            // Copies the preselected positions into the adapter's own set, so duplicates collapse
            // into one entry.
            selectedPositions.addAll(selected);
            listener = change;
        }

        /**
         * Toggles based on the view's selected flag rather than the set. The two agree because
         * bindItem syncs the flag from the set on every bind. position is autoboxed to Integer, so
         * remove and add act on the same entries that came from the argument list.
         */
        private void onItemClicked(SelectorViewHolder holder, int position, View itemView)
        {
            if (holder.itemView.isSelected())
            {
                holder.itemView.setSelected(false);
                selectedPositions.remove(position);
            }
            else
            {
                holder.itemView.setSelected(true);
                selectedPositions.add(position);
            }

            if (listener != null)
            {
                // In this fragment the listener is updateConfirmState, which only looks at the set
                // size.
                listener.onSelected(position);
            }
        }

        /**
         * Gets selected items.
         *
         * @return the selected items
         */
        public HashSet getSelectedItems()
        {
            // Returns the live set, not a copy, so later toggles change what a listener already
            // holding it sees.
            return selectedPositions;
        }

        /**
         * Bind item.
         *
         * @param holder   the holder
         * @param position the position
         */

        public void bindItem(SelectorViewHolder holder, int position)
        {
            holder.titleText.setText((CharSequence) items.get(position));

            if (selectedPositions.contains(position))
            {
                holder.itemView.setSelected(true);
            }
            else
            {
                holder.itemView.setSelected(false);
            }

            // The click handler captures the position this holder was bound to, and it is replaced
            // each time the holder is rebound.
            holder.itemView.setOnClickListener((v) -> onItemClicked(holder, position, v));
        }

        @Override
        public SelectorViewHolder onCreateViewHolder(ViewGroup parent, int pos)
        {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_list_item, parent, false);

            // Two rounded drawables that differ only in their first colour argument are combined
            // by UiUtil.createSelector; the text colour is handled the same way further down.
            GradientDrawable bg = UiUtil.getInstance().createRoundedDrawable(-2896675,
                    (int) UiUtil.dpToPx(MirrorApplication.getInstance(), 1),
                    UiUtil.dpToPx(MirrorApplication.getInstance(), 4),
                    -197633);

            GradientDrawable bgSelected = UiUtil.getInstance().createRoundedDrawable(-8518916,
                    (int) UiUtil.dpToPx(MirrorApplication.getInstance(), 1),
                    UiUtil.dpToPx(MirrorApplication.getInstance(), 4),
                    -197633);

            itemView.setBackground(UiUtil.getInstance().createSelector(bgSelected, bg));


            // Inflating with the parent and attachToRoot false still applies the parent's
            // generated layout params. This cast therefore succeeds only when the RecyclerView
            // uses FlexboxLayoutManager, which setupList installs.
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();

            if (layoutParams instanceof FlexboxLayoutManager.LayoutParams)
            {
                FlexboxLayoutManager.LayoutParams flexboxParams = (FlexboxLayoutManager.LayoutParams) layoutParams;
                flexboxParams.u(0.47f);
                itemView.setLayoutParams(flexboxParams);
            }

            SelectorViewHolder viewHolder = new SelectorViewHolder(itemView);

            UiUtil.getInstance().setTextColorSelector(viewHolder.titleText, -8518916, Color.BLACK);

            return viewHolder;
        }

        @Override
        public int getItemCount()
        {
            if (items == null)
            {
                return 0;
            }

            return items.size();
        }

        @Override
        public void onBindViewHolder(SelectorViewHolder holder, int position)
        {
            bindItem(holder, position);
        }
    }

    /**
     * The type SizeDrawable drawable.
     */
    class SizeDrawable extends Drawable
    {
        /**
         * Paints nothing; only its intrinsic size matters. setupList hands it to
         * FlexboxItemDecoration, which uses that size as a 10 dp gap between items in both
         * directions.
         */
        private final int width;
        private final int height;

        /**
         * Instantiates a new SizeDrawable drawable.
         *
         * @param w the w
         * @param h the h
         */
        public SizeDrawable(int w, int h)
        {
            width = w;
            height = h;
        }

        @Override
        public int getIntrinsicHeight()
        {
            return height;
        }

        @Override
        public int getIntrinsicWidth()
        {
            return width;
        }

        @Override
        public void draw(Canvas canvas)
        {
        }

        @Override
        public int getOpacity()
        {
            // Reported as translucent because draw leaves every pixel untouched.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha)
        {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter)
        {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.layout_device_list, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        bindViews(view);

        setupList();
        setupClickListeners();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

    }

    private void setupList()
    {
        // With no arguments, the title is empty and both lists are empty. With arguments but a
        // missing list key, the getters return null.
        String title = getArguments() != null ? getArguments().getString("SELECTOR_TITLE") : "";
        ArrayList data = getArguments() != null ? getArguments().getStringArrayList("SELECTOR_DATA") : new ArrayList<>();
        ArrayList selectedItems = getArguments() != null ? getArguments().getIntegerArrayList("SELECTED_ITEMS") : new ArrayList<>();

        // The button is disabled up front only when nothing is preselected; after that,
        // updateConfirmState keeps it in step on each toggle.
        if (selectedItems.isEmpty())
        {
            confirmButton.setEnabled(false);
        }

        titleView.setText(title);
        // The callback's position is passed on but ignored, because only the set's emptiness
        // decides the button state.
        adapter = new SelectorAdapter(data, selectedItems,
                (selected) -> updateConfirmState(selected));
        recyclerView.setAdapter(adapter);

        final FlexboxLayoutManager mFlexboxLayoutManager = new FlexboxLayoutManager(getContext());
        // Passes the FlexDirection.ROW, FlexWrap.WRAP and AlignItems.STRETCH constants to the
        // layout manager.
        mFlexboxLayoutManager.d3(FlexDirection.ROW);
        mFlexboxLayoutManager.e3(FlexWrap.WRAP);
        mFlexboxLayoutManager.c3(AlignItems.STRETCH);

        FlexboxItemDecoration itemDecoration = new FlexboxItemDecoration(getContext());
        itemDecoration.setOrientation(FlexboxItemDecoration.BOTH);

        int width = (int) UiUtil.dpToPx(MirrorApplication.getInstance(), 10);
        int height = (int) UiUtil.dpToPx(MirrorApplication.getInstance(), 10);

        itemDecoration.setDrawable(new SizeDrawable(width, height));

        recyclerView.setLayoutManager(mFlexboxLayoutManager);
        recyclerView.addItemDecoration(itemDecoration);
    }

    private void setupClickListeners()
    {
        confirmButton.setOnClickListener((view) -> onConfirmClicked(view));
        closeView.setOnClickListener((view) -> onCancelClicked(view));
    }

    private void bindViews(View view)
    {
        recyclerView = view.findViewById(R.id.recyclerView);
        titleView = view.findViewById(R.id.title_txt);
        closeView = view.findViewById(R.id.close_holder);
        confirmButton = view.findViewById(R.id.btn_confirm);

        Drawable enableBg = ContextCompat.getDrawable(MirrorApplication.getInstance(), R.drawable.btn_blue_bg);

        GradientDrawable disableBg = UiUtil.getInstance().createRoundedDrawable(-1842205,
                (int) UiUtil.dpToPx(MirrorApplication.getInstance(), 1),
                UiUtil.dpToPx(MirrorApplication.getInstance(), 24),
                -1842205);

        UiUtil.getInstance().setButtonBackground(confirmButton, enableBg, disableBg);
    }

    /**
     * True when the list is absent or has no children, or when its first child is adapter position
     * 0 and that child's top is not above the top padding. For example, with position 0 at top 0
     * and a padding of 8, 0 < 8 gives false, because the first item is partly scrolled off.
     */
    private boolean isListAtTop()
    {
        // If we can't get scroll info, assume we're at top.
        if (recyclerView == null)
        {
            return true;
        }

        // If there's no child to check, assume we're at top.
        if (recyclerView.getChildCount() == 0)
        {
            return true;
        }

        View topChild = recyclerView.getChildAt(0);

        // Check if the first child is the first item.
        if (recyclerView.getChildAdapterPosition(topChild) != 0)
        {
            return false;
        }

        // Check if first item starts at the top of the view.
        if (topChild.getTop() < recyclerView.getPaddingTop())
        {
            return false;
        }

        return true;
    }


    /**
     * Enables confirm exactly when at least one position is selected. Deselecting the last item
     * disables it again.
     */
    private void updateConfirmState(int position)
    {
        if (adapter.getSelectedItems().isEmpty())
        {
            confirmButton.setEnabled(false);
        }
        else
        {
            confirmButton.setEnabled(true);
        }
    }


    /**
     * Dismisses first and then hands over the live set. When the listener came from
     * setOnConfirmListener, confirmSelection calls dismissAllowingStateLoss a second time.
     */
    private void onConfirmClicked(View view)
    {
        dismissAllowingStateLoss();

        if (confirmListener != null)
        {
            confirmListener.onConfirm(adapter.getSelectedItems());
        }
    }

    private void onCancelClicked(View view)
    {
        dismissAllowingStateLoss();
    }

    /**
     * The Confirm listener.
     */
    private OnConfirmListener confirmListener;

    /**
     * New instance selector sheet dialog.
     *
     * @param title    the title
     * @param data     the data
     * @param selected the selected
     * @return the selector sheet dialog
     */
    public static SelectorSheetDialog newInstance(String title, ArrayList data, ArrayList selected)
    {
        // Returns null for an empty title or for null or empty data, so callers must check before
        // calling showDialog. selected must be non-null, because setupList calls isEmpty on it.
        if (TextUtils.isEmpty(title) || data == null || data.isEmpty()) {
            return null;
        }
        SelectorSheetDialog selectorSheetDialog = new SelectorSheetDialog();

        Bundle bundle = new Bundle();
        bundle.putString("SELECTOR_TITLE", title);
        bundle.putStringArrayList("SELECTOR_DATA", data);
        bundle.putIntegerArrayList("SELECTED_ITEMS", selected);

        selectorSheetDialog.setArguments(bundle);

        return selectorSheetDialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog is null when the fragment is not shown as a dialog, and then both blocks below
        // are skipped.
        Dialog dialog = getDialog();

        if (dialog != null) {
            // design_bottom_sheet is the Material sheet container. Clearing its colour leaves only
            // the inflated layout's background visible.
            View bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackgroundColor(Color.TRANSPARENT);
            }

            // Taps outside do not cancel the sheet, so it closes through the close view or the
            // confirm button.
            dialog.setCanceledOnTouchOutside(false);
        }

        if (dialog instanceof BottomSheetDialog) {

            final View bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);

            if (bottomSheet == null) return;

            behavior = BottomSheetBehavior.from(bottomSheet);

            // The sheet opens fully expanded, and with skipCollapsed a downward drag hides it
            // instead of stopping at the collapsed height.
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setSkipCollapsed(true);

            // recyclerView already exists here, because onViewCreated runs before onStart.
            attachScrollListener();
        }
    }

    private void attachScrollListener() {
        if (recyclerView == null || behavior == null) return;

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                boolean isAtTop = isListAtTop();
                // Dragging is allowed only while the list is at its top, so a downward swipe
                // inside a scrolled list scrolls it back up instead of pulling the sheet down.
                behavior.setDraggable(isAtTop);
            }
        });
    }

    public void setOnConfirmListener(OnConfirmListener listener)
    {
        // Wraps the caller's listener so that confirming first dismisses the sheet and then
        // forwards the selected set.
        confirmListener = (selected)->confirmSelection(listener, selected);
    }

    private void confirmSelection(OnConfirmListener listener, HashSet selected)
    {
        dismissAllowingStateLoss();

        listener.onConfirm(selected);
    }

    /**
     * Show dialog.
     *
     * @param manager the manager
     */
    public void showDialog(FragmentManager manager)
    {
        // Removes any fragment already under "TAG_SELECTOR" before showing. dismissByTag dismisses
        // it if resumed and otherwise removes it with a synchronous commit.
        DialogDismisser.dismissByTag(manager, "TAG_SELECTOR");

        super.show(manager, "TAG_SELECTOR");
    }
}
