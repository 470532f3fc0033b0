/*
 * Shows a list of files as full pages in a horizontal ViewPager2, with a horizontal strip of
 * thumbnails underneath, and lets the user check files to hand back as a selection. The caller
 * must use createIntent first: the start index and any preselected files go into the intent as
 * extras, and the list itself goes into a static field. initData looks up the views and initViews
 * wires the confirm button. initListeners then builds both adapters over the same list and keeps
 * the pager and the strip on one shared currentIndex. Closing through confirm returns the checked
 * set with the update flag true; back or the toolbar's back returns it with the flag false.
 */
package com.obtazo.swiftlink.mirror.activity;

import app.popup.SpacingItemDecoration;
import app.util.FileUtils;
import app.util.UiUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.ui.filepicker.ViewPagerFragment;

import java.io.File;
import java.util.HashSet;
import java.util.List;

import mediabrowser.SelectableFile;

public class PreviewActivity extends BaseToolbarActivity {

    private Button confirmButton;
    private ViewPager2 viewPager;
    private RecyclerView thumbnailRecycler;
    /**
     * The position shown in the pager and highlighted in the strip. Both the thumbnail click path
     * and the page callback update it, and the page callback compares against it to skip work when
     * nothing changed.
     */
    private volatile int currentIndex;
    private File currentFile = null;
    private LinearLayoutManager layoutManager;
    private ThumbnailAdapter thumbnailAdapter;
    private PagerAdapter pagerAdapter;
    /**
     * The checked files, as File objects taken from each SelectableFile. It is seeded from the
     * intent extra in initListeners and returned under "selected_files".
     */
    private HashSet selectedFiles = new HashSet<>();
    /**
     * Positions whose checkbox changed. Checking and unchecking both add here and nothing removes,
     * so it only grows. It is returned under "return_clicked_item_position".
     */
    private HashSet selectedPositions = new HashSet<>();

    // Files to preview, handed over by createIntent because they are not put into the intent
    private static  List pendingFiles;

    /**
     * The index and the set travel as intent extras, with the HashSet passed as a Serializable,
     * while the list goes to the static field. If the activity is started without this call,
     * initListeners finds no list and finishes at once.
     */
    public static Intent createIntent(Activity activity, List files, int index, HashSet selectFiles) {
        Intent intent = new Intent(activity, PreviewActivity.class);
        intent.putExtra("SHOW_FILE_INDEX", index);
        intent.putExtra("SHOW_FILE_SELECT_FILES", selectFiles);
        pendingFiles = files;
        return intent;
    }

    /**
     * setResult only stores the result; the caller receives it when the activity finishes. Confirm
     * passes true, while back and the toolbar's back pass false.
     */
    private void buildResultIntent(boolean isUpdate) {
        Intent intent = new Intent();
        intent.putExtra("selected_files", selectedFiles);
        intent.putExtra("return_for_update", isUpdate);
        intent.putExtra("return_clicked_item_position", selectedPositions);
        setResult(RESULT_OK, intent);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        try {
            Intent intent = this.getIntent();
            // Without the extra the start index falls back to 1, not 0.
            this.currentIndex = intent.getIntExtra("SHOW_FILE_INDEX", 1);
            // A missing extra yields null, so an empty set replaces it and later contains, add and
            // remove calls have a set to work on.
            this.selectedFiles = (HashSet)intent.getSerializableExtra("SHOW_FILE_SELECT_FILES");
            if (this.selectedFiles == null) {
                this.selectedFiles = new HashSet();
            }

            // The button is enabled only when something is checked. With 3 files checked, the
            // count 3 replaces "[fileCount]" in the resource string; with none, the layout's own
            // label stays.
            this.confirmButton.setEnabled(!this.selectedFiles.isEmpty());
            if (!this.selectedFiles.isEmpty()) {
                this.confirmButton.setText(this.getString(2131887155).replace("[fileCount]", String.valueOf(this.selectedFiles.size())));
            }

            List files = pendingFiles;
            // With nothing to show, the screen closes before any adapter is built.
            if (files == null || files.isEmpty()) {
                this.finish();
                return;
            }

            // The strip and the pager are built over the same list object, so a position names the
            // same file in both.
            this.thumbnailAdapter = new ThumbnailAdapter(this, pendingFiles, this.currentIndex);
            this.thumbnailAdapter.setListener(new SelectionListener() {
                // The adapter calls this while binding, so each checkbox shows the activity's set
                // rather than whatever a recycled view held before.
                public boolean isSelected(File file) {
                    return PreviewActivity.this.selectedFiles.contains(file);
                }

                // The adapter has already moved its own highlight before calling here, so this
                // only jumps the pager, without animation, and records the index.
                public void onItemClick(File file, int position) {
                    PreviewActivity.this.viewPager.setCurrentItem(position, false);
                    PreviewActivity.this.currentIndex = position;
                }

                // The label follows the set size. For example, checking two files reads 2;
                // unchecking both switches to the other string and disables the button.
                public void onItemChecked(int position, File file, boolean isChecked) {
                    PreviewActivity.this.selectedPositions.add(position);
                    if (isChecked) {
                        PreviewActivity.this.selectedFiles.add(file);
                    } else {
                        PreviewActivity.this.selectedFiles.remove(file);
                    }

                    PreviewActivity.this.confirmButton.setEnabled(!PreviewActivity.this.selectedFiles.isEmpty());
                    if (!PreviewActivity.this.selectedFiles.isEmpty()) {
                        PreviewActivity.this.confirmButton.setText(PreviewActivity.this.getString(2131887155).replace("[fileCount]", String.valueOf(PreviewActivity.this.selectedFiles.size())));
                    } else {
                        PreviewActivity.this.confirmButton.setText(PreviewActivity.this.getString(2131887154));
                    }

                    PreviewActivity.this.confirmButton.setEnabled(!PreviewActivity.this.selectedFiles.isEmpty());
                }
            });
            this.thumbnailAdapter.setSelectedIndex(this.currentIndex);
            this.thumbnailRecycler.setAdapter(this.thumbnailAdapter);

            this.pagerAdapter = new PagerAdapter(this, pendingFiles);
            this.viewPager.setAdapter(this.pagerAdapter);
            this.viewPager.setUserInputEnabled(true);
            this.viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
            // Keeps the strip in step after a swipe. When swiping from 2 to 3, the strip scrolls
            // to 3, the highlight moves, and items 2 and 3 are rebound so the old one clears and
            // the new one lights. When the index was already recorded, the guard skips all of
            // this.
            this.viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    PreviewActivity.this.logger.info("scroll_debug_select : " + position);
                    if (position != PreviewActivity.this.currentIndex) {
                        PreviewActivity.this.thumbnailRecycler.scrollToPosition(position);
                        int previousIndex = PreviewActivity.this.currentIndex;
                        PreviewActivity.this.thumbnailAdapter.setSelectedIndex(position);
                        PreviewActivity.this.currentIndex = position;
                        PreviewActivity.this.thumbnailAdapter.notifyItemChanged(previousIndex);
                        PreviewActivity.this.thumbnailAdapter.notifyItemChanged(PreviewActivity.this.currentIndex);
                    }

                }
            });
            // The start page is shown without animation. The strip then scrolls to it, or to the
            // last item if the index is past the end; for example, 5 files with index 7 scroll to
            // 4.
            this.viewPager.setCurrentItem(this.currentIndex, false);
            if (this.thumbnailAdapter.getItemCount() <= this.currentIndex) {
                this.thumbnailRecycler.scrollToPosition(this.thumbnailAdapter.getItemCount() - 1);
            } else {
                this.thumbnailRecycler.scrollToPosition(this.currentIndex);
            }

        } catch (Exception e) {
            this.logger.info("previewActivity load image failed  " + e.getMessage());
            this.finish();
        }
    }

    /**
     * Creates one fragment per page from the file's absolute path, as FragmentStateAdapter asks
     * for them. Each list element is cast to SelectableFile, so other element types fail here.
     */
    public class PagerAdapter extends FragmentStateAdapter {
        private List files;

        public PagerAdapter(FragmentActivity activity, List files) {
            super(activity);
            this.files = files;
        }

        public Fragment createFragment(int position) {
            return ViewPagerFragment.newInstance(((SelectableFile) this.files.get(position)).getFile().getAbsolutePath());
        }

        public int getItemCount() {
            return this.files.size();
        }
    }

    /**
     * Looks up every view that initListeners and initViews use, so it has to run before them.
     */
    @Override
    protected void initData(Bundle bundle) {
        super.initData(bundle);
        this.setTitle(2131886965);
        this.setContentLayout(2131492927);
        this.thumbnailRecycler = (RecyclerView)this.findViewById(2131297407);
        this.confirmButton = (Button)this.findViewById(2131297399);
        this.viewPager =  findViewById(2131297408);
        this.layoutManager = new LinearLayoutManager(this);
        this.layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        this.thumbnailRecycler.setLayoutManager(this.layoutManager);

        // Four dp sizes are converted to pixels through the application context and passed to the
        // strip's spacing decoration.
        int spaceItem =(int)UiUtil.dpToPx(MirrorApplication.getInstance().getApplicationContext(), 10);
        int spacing =(int)UiUtil.dpToPx(MirrorApplication.getInstance().getApplicationContext(), 5);
        int screenPadding =(int)UiUtil.dpToPx(MirrorApplication.getInstance().getApplicationContext(), 15);
        int gridBottomPadding =(int)UiUtil.dpToPx(MirrorApplication.getInstance().getApplicationContext(), 15);
        SpacingItemDecoration itemDecoration = new SpacingItemDecoration(spaceItem, spacing, screenPadding, gridBottomPadding, false);
        this.thumbnailRecycler.addItemDecoration(itemDecoration);
        // The toolbar's back stores a result with the update flag false before closing, the same
        // as onBackPressed.
        this.setBackAction(new BaseToolbarActivity.NavigationCallback() {
            public void onTriggered() {
                PreviewActivity.this.buildResultIntent(false);
                PreviewActivity.this.finish();
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Taps do nothing while the set is empty; initListeners and onItemChecked also keep the
        // button disabled in that state.
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!PreviewActivity.this.selectedFiles.isEmpty()) {
                    PreviewActivity.this.buildResultIntent(true);
                    PreviewActivity.this.finish();
                }

            }
        });
    }

    /**
     * Binds square thumbnail cells. Only the cell at selectedIndex is marked selected, video files
     * get the type icon, and each checkbox reports to the listener.
     */
    class ThumbnailAdapter extends RecyclerView.Adapter {
        private Context context;
        private List files;
        private PreviewActivity.SelectionListener listener;
        private int selectedIndex;
        private int thumbSize;

        public ThumbnailAdapter(final Context context, final List files, final int selectedIndex) {
            this.context = context;
            this.files = files;
            this.selectedIndex = selectedIndex;

            try {
                DisplayMetrics metrics = UiUtil.getDisplayMetrics(context);
                // Each cell is a fifth of the shorter screen side; for example, 1080 by 2340
                // pixels gives 216. If reading the metrics throws, 200 pixels is used.
                this.thumbSize = Math.min(metrics.widthPixels, metrics.heightPixels) / 5;
            } catch (Exception e) {
                this.thumbSize = 200;
            }

        }

        public void bindItem(final ThumbnailHolder holder, final int position) {
            int visibility;
            if (position == this.selectedIndex) {
                holder.thumbnail.setSelected(true);
            } else {
                holder.thumbnail.setSelected(false);
            }

            boolean isVideo = FileUtils.isVideoFile(((SelectableFile)this.files.get(position)).getFile());
            // The type icon shows only for video files.
            visibility = View.GONE;
            if (isVideo) {
                visibility = View.VISIBLE;
            }

            holder.typeIcon.setVisibility(visibility);
            // Glide loads the image straight from the File into the thumbnail view.
            Glide.with(this.context).load(((SelectableFile)this.files.get(position)).getFile()).into(holder.thumbnail);
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The position is the one captured at bind time. Taps on the highlighted cell
                    // or past the list end are ignored; otherwise the highlight moves, both cells
                    // rebind, and the listener jumps the pager.
                    if (position != ThumbnailAdapter.this.selectedIndex && ThumbnailAdapter.this.files != null && position < ThumbnailAdapter.this.files.size()) {
                        int previousIndex = ThumbnailAdapter.this.selectedIndex;
                        ThumbnailAdapter.this.selectedIndex = position;
                        ThumbnailAdapter.this.notifyItemChanged(previousIndex);
                        ThumbnailAdapter.this.notifyItemChanged(ThumbnailAdapter.this.selectedIndex);
                        if (ThumbnailAdapter.this.listener != null) {
                            ThumbnailAdapter.this.listener.onItemClick(((SelectableFile)ThumbnailAdapter.this.files.get(position)).getFile(), position);
                        }

                    }
                }
            });
            holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // The listener is used here and below with no null check, so setListener must
                    // come before the adapter binds. initListeners calls it before setAdapter.
                    ThumbnailAdapter.this.listener.onItemChecked(position, ((SelectableFile)ThumbnailAdapter.this.files.get(position)).getFile(), isChecked);
                }
            });
            holder.selectBox.setChecked(this.listener.isSelected(((SelectableFile)this.files.get(position)).getFile()));
        }

        public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(this.context).inflate(2131493065, parent, false);
            // Every cell is forced to a thumbSize square, whatever size the inflated layout
            // declares.
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(this.thumbSize, this.thumbSize);
            view.setLayoutParams(layoutParams);
            return new ThumbnailHolder(view);
        }

        /**
         * Only the field changes; callers notify the affected positions themselves, as the page
         * callback does.
         */
        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        public void setListener(PreviewActivity.SelectionListener listener) {
            this.listener = listener;
        }

        public int getItemCount() {
            return this.files.size();
        }

        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            this.bindItem((ThumbnailHolder) viewHolder, position);
        }
    }

    /**
     * Finds its three child views once, when the holder is created, so binding only reads the
     * fields.
     */
    class ThumbnailHolder extends RecyclerView.ViewHolder {
        CheckBox selectBox;
        ImageView thumbnail;
        ImageView typeIcon;

        public ThumbnailHolder(View view) {
            super(view);
            this.thumbnail = (ImageView)view.findViewById(2131297756);
            this.selectBox = (CheckBox)view.findViewById(2131297755);
            this.typeIcon = (ImageView)view.findViewById(2131297887);
        }
    }

    /**
     * The activity implements this to answer whether a file is checked and to receive thumbnail
     * taps and checkbox changes.
     */
    interface SelectionListener {
        boolean isSelected(File file);

        void onItemClick(File file, int position);

        void onItemChecked(int position, File file, boolean isChecked);
    }

    @Override
    public void onBackPressed() {
        // The result is stored before the superclass call closes the screen, so the caller
        // receives it.
        buildResultIntent(false);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static field releases the list once the screen is gone; a later launch
        // needs a fresh createIntent call. A recreation for a configuration change keeps it.
        if (!isChangingConfigurations()) {
            pendingFiles = null;
        }
    }
}
