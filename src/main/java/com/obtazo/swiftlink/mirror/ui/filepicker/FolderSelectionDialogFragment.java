package com.obtazo.swiftlink.mirror.ui.filepicker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.ui.ImgView.GlideImageView;

import java.util.ArrayList;
import java.util.List;

import mediabrowser.MediaFolder;

/**
 * Bottom sheet listing MediaFolder items, with an optional cover and a check mark on the selected
 * row. Tapping a different row reports it to selectionListener and closes the sheet.
 */
public class FolderSelectionDialogFragment extends BottomSheetDialogFragment {

    private ImageView coverImage;
    private RecyclerView folderList;
    private ArrayList items = new ArrayList();
    private FolderAdapter adapter;

    public interface OnFolderSelectedListener {
        void onFolderSelected(int pos , MediaFolder item);
    }
    private OnFolderSelectedListener selectionListener;

    public static FolderSelectionDialogFragment newInstance(ArrayList data ,boolean showCover   ,int selectedIndex) {
        FolderSelectionDialogFragment fragment = new FolderSelectionDialogFragment();
        Bundle args = new Bundle();
        // The list is stored as a Serializable, so its elements must be serializable when the
        // bundle is saved.
        args.putSerializable("KEY_DATA", data);
        args.putBoolean("KEY_SHOW_COVER", showCover);
        args.putInt("KEY_SELECTED_INDEX", selectedIndex);

        fragment.setArguments(args);
        return fragment;
    }
    private class FolderViewHolder extends RecyclerView.ViewHolder {
        private GlideImageView cover;

        private TextView nameText;
        private ImageView checkIcon;
        public FolderViewHolder(View itemView) {
            super(itemView);

            cover = itemView.findViewById(R.id.item_cover);
            nameText = itemView.findViewById(R.id.item_name);
            checkIcon = itemView.findViewById(R.id.item_check);
        }
    }


    private class FolderAdapter extends RecyclerView.Adapter<FolderViewHolder> {
        private final ArrayList folders = new ArrayList<>();
        private int selectedPosition = 0;
        private boolean showCover;

        public FolderAdapter( ArrayList data ,boolean showCover , int selectedIndex) {

            // The adapter keeps its own copy. Null data gives an empty list.
            folders.clear();
            if(data != null) folders.addAll(data);
            this.showCover = showCover;
            // An index outside the list just means no row shows the check mark.
            this.selectedPosition = selectedIndex;
        }

        @Override
        public FolderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_item_folder, parent, false);
            return new FolderViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FolderViewHolder holder, int position) {
            // Every element must be a MediaFolder, or the cast fails here on bind.
            MediaFolder folder = (MediaFolder) folders.get(position);


            holder.nameText.setText(folder.name);
            if(showCover) {
                holder.cover.setVisibility(View.VISIBLE);
                holder.cover.loadFileScaled(folder.coverFile , 2131689620, 8);

            }else{
                holder.cover.setVisibility(View.GONE);
            }
            // The selected row is the only one with a visible check and bold text.
            boolean isSelected = position == selectedPosition;
            holder.checkIcon.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            holder.nameText.setTypeface(Typeface.DEFAULT, isSelected ? Typeface.BOLD : Typeface.NORMAL);

            holder.itemView.setOnClickListener(v -> handleItemClick(holder, folder, v));
        }

        @Override
        public int getItemCount() {
            return folders.size();
        }

        private void handleItemClick(FolderViewHolder holder, MediaFolder folder, View v) {
            int currentPosition = holder.getAdapterPosition();
            // Tapping the row that is already selected does nothing.
            if (currentPosition == selectedPosition) return;

            selectedPosition = currentPosition;
            // The callback fires only when a listener is set and the position is not NO_POSITION.
            if (listener != null && currentPosition != RecyclerView.NO_POSITION) {
                listener.onFolderSelected(currentPosition , folder);
            }
        }

        private OnFolderSelectedListener listener;
        public void setOnFolderClickListener( OnFolderSelectedListener listener) {
            this.listener = listener;
        }
    }



    private class BottomSheetDismissCallback extends BottomSheetBehavior.BottomSheetCallback {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Dragging the sheet fully down hides it. Dismissing then removes the fragment as
            // well. The state-loss variant avoids an exception if state has already been saved.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismissAllowingStateLoss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            // 可用于添加滑动过程中的UI特效
        }
    }



    private void setupAdapter( ) {
        Bundle args = getArguments();
        // Without arguments or data, the list is left with no adapter.
        if (args == null || !args.containsKey("KEY_DATA")) return;

        ArrayList data = (ArrayList<MediaFolder>) args.getSerializable("KEY_DATA");
        // If the keys are missing, covers are shown by default and the first row is selected.
        boolean showCover = args.getBoolean("KEY_SHOW_COVER" , true);
        int selectedIndex = args.getInt("KEY_SELECTED_INDEX" ,0);

        adapter = new FolderAdapter(data ,showCover, selectedIndex );
        adapter.setOnFolderClickListener(new OnFolderSelectedListener() {
            @Override
            public void onFolderSelected(int pos, MediaFolder item) {
                if (selectionListener != null) selectionListener.onFolderSelected(pos,item);
                // The outer listener runs before the sheet is closed.
                dismiss();

            }
        });

        // 设置 LayoutManager（线性垂直布局）
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        folderList.setLayoutManager(layoutManager);

        // 设置 Adapter
        folderList.setAdapter(adapter);

    }


    /**
     * Runs from the show listener, after the dialog's views exist. The null check covers a dialog
     * without the material sheet container.
     */
    private void setupBottomSheet(DialogInterface dialog) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialog)
                .findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            // Only the content layout's own background is drawn.
            bottomSheet.setBackgroundResource(android.R.color.transparent);
            // 获取 BottomSheetBehavior
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            // On a display 2400 px tall, 1200 is passed below.
            int screenHeight = getResources().getDisplayMetrics().heightPixels;

            behavior.setPeekHeight(screenHeight/2);  // 屏幕高度的一半

            behavior.setSkipCollapsed(true);

            behavior.setSaveFlags(BottomSheetBehavior.SAVE_NONE);
            behavior.setHideable(true);

            // 添加滑动回调
            behavior.addBottomSheetCallback(new BottomSheetDismissCallback());

            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }
    /**
     * Before showing, clears any fragment already under this tag so only one sheet with it
     * remains. Dialog fragments dismiss themselves. Other fragments go into one transaction, which
     * runs only if at least one was added to it.
     */
    public void showDialog( FragmentManager fragmentManager){
        List<Fragment> fragments = fragmentManager.getFragments();
        boolean hasPreviousFragment = false;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 遍历所有活动中的Fragment
        for (Fragment fragment : fragments) {
            if (fragment != null && "FOLDER_SELETION_DIALOG_FRGMENT".equals(fragment.getTag())) {
                if(fragment instanceof  DialogFragment) {
                    ((DialogFragment)fragment).dismissAllowingStateLoss();
                }else {
                    transaction.remove(fragment);
                    hasPreviousFragment = true;

                }
            }
        }
        // 提交事务（处理所有移除操作）
        if (hasPreviousFragment) {
            transaction.commitAllowingStateLoss();
        }

        // This tag must equal the string matched in the loop above.
        super.show(fragmentManager , "FOLDER_SELETION_DIALOG_FRGMENT");
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Sheet setup waits for the show listener, because the sheet view is looked up on the
        // shown dialog.
        dialog.setOnShowListener(dialogInterface -> {
            setupBottomSheet(dialogInterface);
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.fragment_folder_selection, container, false);

        coverImage = view.findViewById(R.id.cover_image);
        folderList = view.findViewById(R.id.folder_list);
        // When the arguments hold data, setupAdapter replaces this layout manager.
        folderList.setLayoutManager(new LinearLayoutManager(getContext() ));

         return view;
    }
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needs folderList, so it must run after onCreateView.
        setupAdapter();

        // 强制启用滚动条
        folderList.setVerticalScrollBarEnabled(true);
    }

    public void setSelectionListener(OnFolderSelectedListener listener) {
        this.selectionListener = listener;
    }
}
