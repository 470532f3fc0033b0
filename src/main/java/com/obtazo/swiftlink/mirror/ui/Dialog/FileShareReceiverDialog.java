/*
 * Bottom sheet that previews a set of shared URIs. The host sets the URIs, action listener and
 * dismiss listener before the view is created, because onViewCreated reads them. bindViews counts
 * images and videos for the summary text and shows a three-column thumbnail grid when every URI is
 * an image or video, otherwise a list of file names. onStart expands the sheet, clears its default
 * background and lets it be dragged only while the list is at the top. onDismiss forwards the
 * dismissal to the DismissListener.
 */
package com.obtazo.swiftlink.mirror.ui.Dialog;

import app.popup.ClickCallback;
import app.util.AppUtil;
import app.util.FileUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.imageview.ShapeableImageView;
import com.obtazo.swiftlink.mirror.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FileShareReceiverDialog extends BottomSheetDialogFragment {
    /**
     * Starts empty and is replaced by setUris. The counting code and the adapter both read this
     * list when the view is built.
     */
    private ArrayList<Uri> uris = new ArrayList<>();
    private ImageView shareIcon;
    private UriAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TextView countText;
    private ClickCallback actionListener;
     private ImageView closeButton;
    private ConstraintLayout footerLayout;
    /**
     * Called from onDismiss after the fragment's own dismissal handling; null means no one is
     * told.
     */
    private  DismissListener dismissListener;
    /**
     * Set in onStart only when a bottom-sheet container is found; the scroll listener reads it.
     */
    private BottomSheetBehavior bottomSheetBehavior;

    public interface DismissListener{
        void  onDismissed();
    }

    private void bindViews(View root) {
        closeButton = root.findViewById(R.id.close_btn);
        shareIcon = root.findViewById(R.id.share_icon);
        countText = root.findViewById(R.id.count_text);
        footerLayout = root.findViewById(R.id.footer_panel);
        recyclerView = root.findViewById(R.id.recycler);

        // mediaCounts[0] holds images and [1] holds videos. URIs of any other type count in
        // neither.
        int[] mediaCounts = countMedia(requireContext(), uris);
        int imageCount = mediaCounts[0];
        int videoCount = mediaCounts[1];


        // Exact small combinations get fixed strings. For example, 1 image with 3 videos takes the
        // fileshare_multiple_value_content branch with [_COUNT_] set to 3. 3 images with 2 videos
        // reach the last branch with 2 videos and 3 photos substituted. Zero of both also falls to
        // the last branch.
        if (imageCount == 1 && videoCount == 0) {
            countText.setText(getString(R.string.fileshare_one_to_send));
        } else if (imageCount == 0 && videoCount == 1) {
            countText.setText(getString(R.string.fileshare_one_to_send_special));
        } else if (imageCount == 1 && videoCount == 1) {
            countText.setText(getString(R.string.fileshare_two_to_send));
        } else if (imageCount == 1) {
            String template = getString(R.string.fileshare_multiple_value_content);
            countText.setText(template.replace("[_COUNT_]", String.valueOf(videoCount)));
        } else if (videoCount == 1) {
            String template = getString(R.string.fileshare_multiple_value_content2);
            countText.setText(template.replace("[_COUNT_]", String.valueOf(imageCount)));
        } else {
            String template = getString(R.string.fileshare_multiple_to_send);
            countText.setText(template.replace("[_VIDEO_COUNT_]", String.valueOf(videoCount)).replace("[_PHOTO_COUNT_]", String.valueOf(imageCount)));
        }

        // When any URI is not an image or video, the list layout is used and the summary above is
        // overwritten with a file count. For example, 2 images and 1 other file first get the text
        // for counts (2, 0), then become the multi-file text with [_COUNT_] = 3.
        if (isAllMedia(requireContext(), uris)) {
            // Three thumbnail columns; the true flag makes UriAdapter build ImageViewHolders.
            layoutManager = new GridLayoutManager(requireContext(), 3);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            this.adapter = new UriAdapter(true, requireActivity(), uris);
        } else {
            layoutManager = new LinearLayoutManager(requireContext());
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            this.adapter = new UriAdapter(false, requireActivity(), uris);

            // An empty list also reaches this branch, since isAllMedia returns false for it, and
            // shows the multi-file text with count 0.
            if (uris.size() == 1) {
                countText.setText(getString(R.string.fileshare_multiple_value_content_file_single));
            }else{
                String template = getString(R.string.fileshare_multiple_value_content_file);
                countText.setText(template.replace("[_COUNT_]", String.valueOf(uris.size())));
            }
        }

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Counts as at the top only when the first attached child is adapter position 0 and its top
     * edge has not moved above the top padding. With no recycler or no children it returns true,
     * so the sheet stays draggable.
     */
    private boolean isListAtTop() {
        if (recyclerView == null) return true;

        // 如果内容为空，始终视为在顶部
        if (recyclerView.getChildCount() == 0) return true;

        // 获取第一个子项
        View firstChild = recyclerView.getChildAt(0);

        // 检查是否在第一个位置且顶部无滚动
        return recyclerView.getChildAdapterPosition(firstChild) == 0 &&
                firstChild.getTop() >= recyclerView.getPaddingTop();
    }

    private void addScrollListener() {
        // Needs both the recycler, bound in onViewCreated, and the behavior, found in onStart;
        // otherwise it adds nothing.
        if (recyclerView == null || bottomSheetBehavior == null) return;

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Dragging the sheet is allowed only while the list is at its top, so a swipe
                // inside scrolled content scrolls the list instead of moving the sheet. The state
                // only changes on scroll events, so before the first scroll the sheet keeps its
                // default draggability.
                bottomSheetBehavior.setDraggable(isListAtTop());
            }
        });
    }

    /**
     * Takes a View only so it can serve as an OnClickListener method reference.
     */
    private void dismissDialog(View v) {
        dismissAllowingStateLoss();
    }

    private void setupClickListeners() {
        closeButton.setOnClickListener(this::dismissDialog);
        // The footer gets whichever action listener is set when onViewCreated runs; a listener set
        // afterwards is not attached.
        footerLayout.setOnClickListener(actionListener);
    }

    /**
     * 设置交互动作的监听器
     * @param listener 监听器接口，用于处理交互事件
     */
    public void setActionListener(ClickCallback listener){
        this.actionListener = listener;
    }

    /**
     * 设置关闭对话框时的监听器
     * @param listener 监听器接口，用于处理关闭事件
     */
    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * 设置要传输的URI列表
     * @param uris URI列表
     */
    public void setUris(ArrayList<Uri> uris) {
        // The list object itself is kept and later handed to the adapter, so it must be set before
        // the view is created.
        this.uris = uris;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates; views are bound and wired in onViewCreated.
        return inflater.inflate(R.layout.dialog_receiver_file_select, container, false);
    }


    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            // Runs after the superclass has handled the dismissal.
            dismissListener.onDismissed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // 获取底部面板容器
            View container = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            // Clearing the container's own background leaves only the inflated layout's background
            // visible.
            if (container != null) {
                // 移除容器的默认背景
                container.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // The behavior is looked up only when the dialog is a BottomSheetDialog. Otherwise bottomSheetBehavior
        // stays null and no scroll listener is added.
        if (dialog instanceof BottomSheetDialog) {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
            View bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);

            // 确保容器存在
            if (bottomSheet != null) {
                // STATE_EXPANDED together with skipCollapsed makes the sheet open fully and, when
                // dragged down, close rather than stop at the collapsed height.
                bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

                // 设置展开状态
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                bottomSheetBehavior.setSkipCollapsed(true);
                addScrollListener();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // bindViews must run before setupClickListeners, which uses the close button and footer it
        // binds.
        bindViews(view);
        setupClickListeners();
    }

    /**
     * 是否是全图片或视频
     */
    public boolean isAllMedia(Context context, List<Uri> uris) {
        // Returns false for a null or empty list and for any null URI, so those cases use the list
        // layout.
        if (uris == null || uris.isEmpty()) {
            return false;
        }

        // Stops at the first URI whose AppUtil MIME type is null or not image/ or video/.
        for (Uri uri : uris) {
            if (uri == null) {
                return false;
            }

            // 获取MIME类型
            String mimeType = AppUtil.getMimeType(context, uri);

            // 检查是否为图片或视频
            if (mimeType == null ||
                    !(mimeType.startsWith("image/") || mimeType.startsWith("video/"))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns {imageCount, videoCount} and ignores other types; a null or empty list gives {0, 0}.
     */
    public int[] countMedia(Context context, ArrayList<Uri> uris) {
        if (uris == null || uris.isEmpty()) {
            return new int[]{0, 0};
        }

        ContentResolver resolver = context.getContentResolver();
        int imageCount = 0;
        int videoCount = 0;

        android.webkit.MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

        for (Uri uri : uris) {
            String mimeType = null;

            // content: URIs are asked of the ContentResolver first. Any other scheme, or a
            // resolver with no answer, falls back to the file extension.
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                // 通过 contentResolver 获取
                mimeType = resolver.getType(uri);
            }

            if (mimeType == null) {
                // 使用 MimeTypeMap 解析扩展名
                String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                // The extension is lowercased before lookup, so a URI ending in .JPG is looked up
                // as jpg.
                if (extension != null) {
                    mimeType = mimeTypeMap.getMimeTypeFromExtension(extension.toLowerCase());
                }
            }

            // A type that is still null, such as for a URI with no known extension, counts as
            // neither.
            if (mimeType != null) {
                if (mimeType.startsWith("image/")) {
                    imageCount++;
                } else if (mimeType.startsWith("video/")) {
                    videoCount++;
                }
            }
        }

        return new int[]{imageCount, videoCount};
    }

    /**
     * Each adapter is fixed to one mode when it is built, and bindViews creates a new one every
     * time the view is created.
     */
    class UriAdapter extends RecyclerView.Adapter{
        private List uris;
        private boolean gridMode;
        /**
         * The activity is held weakly, so the adapter does not keep it alive. When it is gone, the
         * null returned by onCreateViewHolder leaves no holder to build.
         */
        private WeakReference activityRef;

        public UriAdapter(boolean gridMode, Activity activity, List uris) {
            this.gridMode = gridMode;
            this.activityRef = new WeakReference(activity);
            this.uris = uris;
        }

        @Override
        public int getItemCount() {
            // The size is read live from the list reference it was given, the same object the
            // dialog holds.
            return uris.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The holder is cast according to gridMode, which matches the holder type onCreateViewHolder creates
            // for the same mode.
            if (gridMode) {
                ImageViewHolder viewHolder = (ImageViewHolder) holder;
                // thumbnail(0.1F) shows a version at 10% size while the full image loads.
                com.bumptech.glide.Glide.with(holder.itemView.getContext())
                        .load((Uri) uris.get(position))
                        .thumbnail(0.1F)
                        .into(viewHolder.thumbnail);
                // videoIcon is shown only for video URIs, so images and videos can be told apart
                // in the grid.
                if (AppUtil.isVideoUri((Context) activityRef.get(), (Uri) uris.get(position))) {
                    viewHolder.videoIcon.setVisibility(View.VISIBLE);
                } else
                    viewHolder.videoIcon.setVisibility(View.GONE);
            } else {
                TextViewHolder viewHolder = (TextViewHolder) holder;
                // List mode shows only the name that FileUtils.getFileName returns for each URI.
                viewHolder.textView.setText(FileUtils.getFileName((Context) activityRef.get(), (Uri) uris.get(position)));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (activityRef.get() == null)
                return null;

            // Grid and list modes inflate different item layouts, matching the holder casts in
            // onBindViewHolder.
            if (gridMode) {
                View root = LayoutInflater.from((Context) activityRef.get()).inflate(R.layout.smart_sharing_image_item_layout, parent, false);
                return new ImageViewHolder(root);
            } else {
                View root = LayoutInflater.from((Context) activityRef.get()).inflate(R.layout.smart_sharing_file_item_layout, parent, false);
                return new TextViewHolder(root);
            }
        }
    }

    /**
     * Holder for grid items: a thumbnail plus an overlay icon that onBindViewHolder shows only for
     * videos.
     */
    class ImageViewHolder extends RecyclerView.ViewHolder {
        ShapeableImageView thumbnail;
        ImageView videoIcon;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            videoIcon = itemView.findViewById(R.id.checkIcon);
        }
    }

    /**
     * Holder for list items, holding just the title TextView.
     */
    class TextViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public TextViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tvTitle);
        }
    }

}
