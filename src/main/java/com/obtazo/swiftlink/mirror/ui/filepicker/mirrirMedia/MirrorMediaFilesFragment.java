/*
 * Lists the visible entries of one folder on a background thread and shows them as a one-column
 * list or a four-column grid with thumbnails, sorted by one of eight orders and narrowed by a
 * case-insensitive name filter. The host activity must implement FileActionListener: it owns which
 * files are selected, and the adapter asks it on every bind and reports every check-box change,
 * click and bulk select to it. Construction arguments go through newInstance, are read back in
 * onCreate, and onCreateView must build the views before onResume starts a listing. onPause drops
 * the adapter, so each resume lists the folder again and builds a fresh adapter when the folder
 * has entries.
 */
package com.obtazo.swiftlink.mirror.ui.filepicker.mirrirMedia;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.ui.GlideImageView;
import com.obtazo.swiftlink.mirror.ui.filepicker.AppFile;
import com.obtazo.swiftlink.mirror.util.AppUtils;
import com.obtazo.swiftlink.mirror.util.FileSizeUtil;
import app.util.FileUtils;
import com.obtazo.swiftlink.mirror.util.TimeUtil;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class MirrorMediaFilesFragment extends Fragment {

    /**
     * Folder whose direct children are listed; restored from the arguments bundle in onCreate.
     */
    private File folder;
    private String title;

    /**
     * Chooses both the layout manager in onCreateView and the holder type in onCreateViewHolder,
     * so the two always agree.
     */
    private boolean gridMode;
    private boolean showGridName;
    /**
     * Order applied to every new listing; it only changes through setSortType while an adapter
     * exists.
     */
    private SortType sortType;
    /**
     * Null before the first non-empty listing and again after every onPause; most public methods
     * check it and do nothing while it is null.
     */
    private FileListAdapter adapter;
    /**
     * Shared between the UI thread and the listing thread in onResume so that only one listing
     * runs at a time.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);
    private RecyclerView recyclerView;
    private TextView emptyView;
    private FileActionListener listener;
    /**
     * Read by onBindViewHolder to show or hide check boxes and by the long-click handler to decide
     * whether to enter selection mode.
     */
    private boolean selectionMode = false;

    /**
     * The sort order is stored as its ordinal and turned back into a SortType in onCreate, so the
     * order of the SortType constants must stay the same between the two.
     */
    public static MirrorMediaFilesFragment newInstance(File folder, String title, boolean gridMode, boolean showGridName, SortType sortType) {
        MirrorMediaFilesFragment fragment = new MirrorMediaFilesFragment();
        Bundle args = new Bundle();
        args.putSerializable("folder", folder);
        args.putString("title", title);
        args.putBoolean("is_grid", gridMode);
        args.putBoolean("is_show_grid_name", showGridName);
        args.putInt("sort_type", sortType.ordinal());
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * The filter runs asynchronously and the query is kept by the adapter, so a later re-sort
     * reapplies it; before any adapter exists the query is dropped.
     */
    public void applyFilter(String query) {
        if (adapter != null) adapter.getFilter().filter(query);
    }

    /**
     * When the adapter is null, or it has no displayed array yet, the resulting exception is
     * caught and printed, so the call then has no effect.
     */
    public void clearSelection() {
        try {
            adapter.deselectAll();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Any host that does not implement FileActionListener fails at attach time, since later code
     * calls the listener without checking its type.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof FileActionListener)) {
            throw new RuntimeException(context.toString() + " must implement OnFileInteractionListener");
        }
        listener = (FileActionListener) context;
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        folder = (File) args.getSerializable("folder");
        title = args.getString("title");
        gridMode = args.getBoolean("is_grid");
        showGridName = args.getBoolean("is_show_grid_name");
        // Maps the stored ordinal back to the enum; an ordinal outside the range of SortType would
        // throw here.
        sortType = SortType.values()[args.getInt("sort_type")];
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_media_files, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);

        // The grid always has four columns; only the list gets divider lines between rows.
        if (gridMode) {
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        }
        emptyView = view.findViewById(R.id.empty_text);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not keep the detached activity; listener calls after this
        // point would throw.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the adapter makes the next onResume show the loading text and, for a non-empty
        // folder, attach a new adapter, so the list is rebuilt from a fresh listing on each
        // resume.
        adapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Keeps a second listing from starting while one is running. The flag is cleared after
        // the UI thread has applied a result, or when no activity is left to take it.
        if (!loading.get()) {
            loading.set(true);
            // The loading text is only shown when nothing is on screen yet; with an existing
            // adapter the old list stays visible until the new one arrives.
            if (adapter == null) {
                emptyView.setText(R.string.text_loading);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setBackgroundColor(Color.WHITE);
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the UI thread because listing a large folder can block;
                    // File.listFiles returns null when the folder is not a directory or cannot be
                    // read, which the UI step treats the same as an empty folder.
                    final File[] listed = folder.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.exists() && !pathname.isHidden();
                        }
                    });

                    // The result is posted only if the fragment still has an activity when the
                    // listing finishes. Otherwise there is no UI thread that could take it.
                    final FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Empty or failed listing: an existing adapter is emptied so stale
                                // rows vanish, and the empty text replaces the list.
                                if (listed == null || listed.length <= 0) {
                                    if (adapter != null) {
                                        adapter.setFiles(null, sortType);
                                    }
                                    emptyView.setVisibility(View.VISIBLE);
                                    emptyView.setText(R.string.text_folder_is_empty);

                                } else {
                                    // An adapter is created only when there is something to show,
                                    // so an empty folder after onPause leaves adapter null.
                                    if (adapter == null) {
                                        adapter = new FileListAdapter(getActivity());
                                        recyclerView.setAdapter(adapter);
                                    }

                                    adapter.setFiles(listed, sortType);
                                    emptyView.setVisibility(View.GONE);
                                }
                                // Cleared before setSelectionMode so a resume triggered by that
                                // call's side effects could start a new listing.
                                loading.set(false);

                                // Each finished listing switches on selection mode and tells the
                                // listener; with a null adapter (empty folder after onPause)
                                // setSelectionMode does nothing.
                                setSelectionMode(true);
                            }
                        });
                    } else {
                        loading.set(false);
                    }
                }
            }).start();
        }
    }



    /**
     * Marks every currently displayed file, not the whole folder, so an active name filter limits
     * what gets selected.
     */
    public void selectAll() {
        try {
            if (this.adapter != null) adapter.selectAll();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Nothing changes while the adapter is null, including the flag itself; a failing listener
     * call is printed and the list is still redrawn so check boxes appear or disappear.
     */
    public void setSelectionMode(boolean enabled) {
        if (this.adapter != null) {
            selectionMode = enabled;
            try {
                listener.onSelectionModeChanged(enabled);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * A null sort, or a call before any adapter exists, is ignored and leaves sortType unchanged,
     * so the next listing still uses the old order.
     */
    public void setSortType(SortType sort) {
        if (adapter != null && sort != null) {
            this.sortType = sort;
            adapter.applySort(sort);
        }
    }

    /**
     * Counts the displayed entries after filtering, not every file in the folder.
     */
    public int getFileCount() {
        return adapter == null ? 0 : adapter.getItemCount();
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Keeps two arrays: allFiles holds the sorted listing, and displayedFiles holds the filtered
     * result that rows are bound from; every sort goes through the filter to rebuild
     * displayedFiles.
     */
    private class FileListAdapter extends RecyclerView.Adapter implements Filterable {
        private Context context;
        private File[] displayedFiles;
        private File[] allFiles;
        private Filter filter;
        /**
         * Used on the UI thread only, from onBindViewHolder, for both files and folders.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        /**
         * Last normalized query, trimmed and lower-cased, or null for no filter; applySort passes
         * it back to the filter so a re-sort keeps the current filter.
         */
        private String filterText;
        /**
         * Every comparator puts directories before files, even the descending ones, and only
         * orders within the directory group and within the file group.
         */
        private Comparator<File> nameAscComparator = new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                if (lhs.isDirectory() && !rhs.isDirectory()) {
                    return -1;
                } else if (!lhs.isDirectory() && rhs.isDirectory()) {
                    return 1;
                } else {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            }
        };
        private Comparator<File> nameDescComparator = new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                if (lhs.isDirectory() && !rhs.isDirectory()) {
                    return -1;
                } else if (!lhs.isDirectory() && rhs.isDirectory()) {
                    return 1;
                } else {
                    return rhs.getName().compareToIgnoreCase(lhs.getName());
                }
            }
        };
        /**
         * Orders by extension, case-insensitive; for example "b.jpg" comes before "a.mp4" because
         * "jpg" sorts before "mp4", and names decide only when neither entry has an extension.
         */
        private Comparator<File> typeAscComparator = new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                if (lhs.isDirectory() && !rhs.isDirectory()) {
                    return -1;
                } else if (!lhs.isDirectory() && rhs.isDirectory()) {
                    return 1;
                } else {
                    String lhsExt = FileUtils.getExtension(lhs.getAbsolutePath());
                    String rhsExt = FileUtils.getExtension(rhs.getAbsolutePath());
                    if (TextUtils.isEmpty(lhsExt) && TextUtils.isEmpty(rhsExt)) {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    } else {
                        return lhsExt.compareToIgnoreCase(rhsExt);
                    }
                }
            }
        };
        private Comparator<File> typeDescComparator = new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                if (lhs.isDirectory() && !rhs.isDirectory()) {
                    return -1;
                } else if (!lhs.isDirectory() && rhs.isDirectory()) {
                    return 1;
                } else {
                    String lhsExt = FileUtils.getExtension(lhs.getAbsolutePath());
                    String rhsExt = FileUtils.getExtension(rhs.getAbsolutePath());
                    if (TextUtils.isEmpty(lhsExt) && TextUtils.isEmpty(rhsExt)) {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    } else {
                        return rhsExt.compareToIgnoreCase(lhsExt);
                    }
                }
            }
        };
        /**
         * Oldest first; equal timestamps fall back to ascending name order so the result is
         * deterministic.
         */
        private Comparator<File> dateAscComparator = new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                if (lhs.isDirectory() && !rhs.isDirectory()) {
                    return -1;
                } else if (!lhs.isDirectory() && rhs.isDirectory()) {
                    return 1;
                } else {
                    // The comparison is reduced to the sign of a long difference and never cast to
                    // int, so large time gaps cannot wrap around.
                    long diff = lhs.lastModified() - rhs.lastModified();
                    if (diff < 0) {
                        return -1;
                    } else if (diff > 0) {
                        return 1;
                    } else {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    }
                }
            }
        };
        /**
         * Newest first, but ties still fall back to ascending, not descending, name order.
         */
        private Comparator<File> dateDescComparator = new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                if (lhs.isDirectory() && !rhs.isDirectory()) {
                    return -1;
                } else if (!lhs.isDirectory() && rhs.isDirectory()) {
                    return 1;
                } else {
                    long diff = rhs.lastModified() - lhs.lastModified();
                    if (diff < 0) {
                        return -1;
                    } else if (diff > 0) {
                        return 1;
                    } else {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    }
                }
            }
        };
        /**
         * Smallest first; for example 100 and 250 bytes give a difference of -150, so the 100-byte
         * file comes first, and equal sizes fall back to name order.
         */
        private Comparator<File> sizeAscComparator = new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                if (lhs.isDirectory() && !rhs.isDirectory()) {
                    return -1;
                } else if (!lhs.isDirectory() && rhs.isDirectory()) {
                    return 1;
                } else {
                    long diff = lhs.length() - rhs.length();
                    if (diff < 0) {
                        return -1;
                    } else if (diff > 0) {
                        return 1;
                    } else {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    }
                }
            }
        };
        /**
         * Largest first, with ties broken by ascending name just as in the date comparators.
         */
        private Comparator<File> sizeDescComparator = new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                if (lhs.isDirectory() && !rhs.isDirectory()) {
                    return -1;
                } else if (!lhs.isDirectory() && rhs.isDirectory()) {
                    return 1;
                } else {
                    long diff = rhs.length() - lhs.length();
                    if (diff < 0) {
                        return -1;
                    } else if (diff > 0) {
                        return 1;
                    } else {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    }
                }
            }
        };

        FileListAdapter(Context context) {
            this.context = context;
        }

        /**
         * Sorts allFiles in place and does not touch displayedFiles; callers must run the filter
         * afterwards for the new order to appear. An empty or null array and a null sort are
         * skipped.
         */
        private void sortFiles(SortType sort) {
            if (allFiles != null && allFiles.length > 0 && sort != null) {
                switch (sort) {
                    case NameAscending:
                        Arrays.sort(allFiles, nameAscComparator);
                        break;
                    case NameDescending:
                        Arrays.sort(allFiles, nameDescComparator);
                        break;
                    case TypeAscending:
                        Arrays.sort(allFiles, typeAscComparator);
                        break;
                    case TypeDescending:
                        Arrays.sort(allFiles, typeDescComparator);
                        break;
                    case DateAscending:
                        Arrays.sort(allFiles, dateAscComparator);
                        break;
                    case DateDescending:
                        Arrays.sort(allFiles, dateDescComparator);
                        break;
                    case SizeAscending:
                        Arrays.sort(allFiles, sizeAscComparator);
                        break;
                    case SizeDescending:
                        Arrays.sort(allFiles, sizeDescComparator);
                        break;
                }
            }
        }

        /**
         * Tells the listener about every displayed file and then redraws, because check states are
         * read back from the listener during bind rather than stored in the adapter.
         */
        public void deselectAll() {
            for (File file : displayedFiles) {
                listener.onFileSelected(file, false);
            }
            notifyDataSetChanged();
        }

        public void selectAll() {
            for (File file : displayedFiles) {
                listener.onFileSelected(file, true);
            }
            notifyDataSetChanged();
        }

        /**
         * The assignment is synchronized with the copy in performFiltering, which runs on the
         * filter's worker thread, so that thread sees either the old or the new array and never a
         * half-updated reference; null is accepted and ends up showing no rows.
         */
        public void setFiles(File[] files, SortType sort) {
            synchronized (this) {
                this.allFiles = files;
            }
            applySort(sort);

        }

        /**
         * Created lazily once and reused, so all filter requests go through a single Filter
         * instance.
         */
        @Override
        public Filter getFilter() {
            if (filter == null) filter = new FileNameFilter();

            return filter;
        }

        /**
         * Sorting then filtering is the only path that refreshes displayedFiles after a new
         * listing or a new sort order.
         */
        public void applySort(SortType sort) {
            sortFiles(sort);
            getFilter().filter(filterText);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            // Copies the array into a local so the click handlers below pass the array this row
            // was bound from, even if a later filter result replaces the field.
            final File[] displayedFiles = this.displayedFiles;
            final File f = displayedFiles[position];
            final FileViewHolder fileHolder = (FileViewHolder) holder;
            // Detaches the previous listener before setChecked below; on a recycled holder the old
            // listener would otherwise report a selection change for the file that used to occupy
            // the row.
            fileHolder.checkBox.setOnCheckedChangeListener(null);

            if (holder instanceof ListItemViewHolder) {
                ListItemViewHolder listHolder = (ListItemViewHolder) holder;
                listHolder.nameText.setText(f.getName());
                listHolder.playIcon.setVisibility(View.GONE);

                // Folders in the list show no check box area, no size and a fixed folder icon, so
                // they cannot be selected from the list.
                if (f.isDirectory()) {
                    listHolder.checkArea.setVisibility(View.INVISIBLE);
                    listHolder.thumbnail.setImage(R.drawable.ic_folder_white_48dp);
                    listHolder.dateText.setText(dateFormat.format(new Date(f.lastModified())));
                    listHolder.sizeText.setVisibility(View.INVISIBLE);

                } else {
                    listHolder.checkBox.setChecked(listener.isFileSelected(f));
                    listHolder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.INVISIBLE);
                    listHolder.checkArea.setVisibility(selectionMode ? View.VISIBLE : View.INVISIBLE);

                    String mimeType = FileUtils.getMimeType(f.getAbsolutePath());

                    // Thumbnails are chosen by MIME prefix: image and video files load the file
                    // itself, audio (including Ogg) loads a transformed image, and everything else
                    // gets a static icon for its type.
                    if (mimeType.startsWith("image")) {
                        listHolder.thumbnail.loadFile(f, R.drawable.place_holder_image);

                    } else if (mimeType.startsWith("video")) {
                        listHolder.thumbnail.loadFile(f, R.drawable.place_holder_video);
                        listHolder.playIcon.setVisibility(View.VISIBLE);

                    } else if (mimeType.startsWith("audio") || mimeType.startsWith("application/ogg")) {
                        listHolder.thumbnail.loadFileTransformed(f, R.drawable.place_holder_audio);

                    } else if (mimeType.startsWith("application/vnd.android.package-archive")) {
                        //app
                        listHolder.thumbnail.setImage(FileUtils.getIconForMimeType(mimeType));
                    } else {
                        listHolder.thumbnail.setImage(FileUtils.getIconForMimeType(mimeType));
                    }

                    listHolder.dateText.setText(dateFormat.format(new Date(f.lastModified())));
                    listHolder.sizeText.setText(FileSizeUtil.formatSize(f.length()));
                    listHolder.sizeText.setVisibility(View.VISIBLE);
                }

            } else if (holder instanceof GridItemViewHolder) {
                GridItemViewHolder gridHolder = (GridItemViewHolder) holder;

                // AppFile entries show their app name instead of the file name when grid names are
                // on.
                if (showGridName) {
                    gridHolder.nameText.setText(f instanceof AppFile ? ((AppFile) f).getAppName() : f.getName());
                    gridHolder.nameText.setVisibility(View.VISIBLE);
                } else {
                    gridHolder.nameText.setVisibility(View.GONE);
                }

                // Unlike the list branch, the grid shows a check box for folders as well, since it
                // makes no directory check.
                gridHolder.checkBox.setChecked(listener.isFileSelected(f));
                gridHolder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.INVISIBLE);
                fileHolder.checkArea.setVisibility(selectionMode ? View.VISIBLE : View.INVISIBLE);

                String mimeType = FileUtils.getMimeType(f.getAbsolutePath());
                // Cleared and padding reset on every bind because holders are recycled; the APK
                // branch changes the padding and only video rows set a duration.
                gridHolder.durationText.setText("");
                gridHolder.thumbnail.setPadding(gridHolder.thumbnailPadding[0], gridHolder.thumbnailPadding[1], gridHolder.thumbnailPadding[2], gridHolder.thumbnailPadding[3]);

                if (mimeType.startsWith("image")) {
                    gridHolder.thumbnail.loadFile(f, R.drawable.place_holder_image);
                    gridHolder.playIcon.setVisibility(View.GONE);

                } else if (mimeType.startsWith("video")) {
                    gridHolder.thumbnail.loadFile(f, R.drawable.place_holder_video);
                    gridHolder.playIcon.setVisibility(View.VISIBLE);

                    // Reads the video duration synchronously during bind; a missing or non-numeric
                    // duration makes Long.valueOf throw, which is logged and leaves the duration
                    // text empty.
                    MediaMetadataRetriever retriever = null;
                    try {
                        retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(f.getAbsolutePath());// 得到视频基本信息;
                        long duration = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        gridHolder.durationText.setText(TimeUtil.formatDuration(duration));
                    } catch (Exception e) {
                        Log.e("MirrorMediaFilesFragment : ", e.toString());
                    } finally {
                        // The retriever is released in every case, and a failure while releasing
                        // is ignored so it cannot break binding.
                        if (retriever != null) {
                            try {
                                retriever.release();
                            } catch (Exception ignored) {
                            }
                        }
                    }

                } else if (mimeType.startsWith("application/vnd.android.package-archive")) {
                    // APK icons get 10 dp of padding on the left, top and right and none at the
                    // bottom, instead of the padding from the layout.
                    int padding10 = AppUtils.dpToPx(getContext(), 10.0F);
                    gridHolder.thumbnail.setPadding(padding10, padding10, padding10, 0);
                    gridHolder.thumbnail.setImage(FileUtils.getIconForMimeType(mimeType));
                    gridHolder.playIcon.setVisibility(View.GONE);
                } else {
                    gridHolder.thumbnail.setImage(FileUtils.getIconForMimeType(mimeType));
                    gridHolder.playIcon.setVisibility(View.GONE);
                }
            }

            // A long press outside selection mode toggles this row through the check box, which
            // reports it to the listener, and then turns selection mode on; it returns true so no
            // click follows.
            fileHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!selectionMode) {
                        fileHolder.checkBox.performClick();
                        setSelectionMode(true);
                    }

                    return true;
                }
            });

            fileHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In the grid an APK file toggles its check box instead of being opened; every
                    // other file, and every row in the list, is passed to the listener with the
                    // displayed array and its position.
                    if (gridMode) {
                        String mimeType = FileUtils.getMimeType(f.getAbsolutePath());

                        if (mimeType.startsWith("application/vnd.android.package-archive")) {
                            fileHolder.checkBox.setChecked(!fileHolder.checkBox.isChecked());
                        } else {
                            listener.onFileClick(displayedFiles, f, position);
                        }

                    } else {
                        listener.onFileClick(displayedFiles, f, position);
                    }
                }
            });

            // The listener decides the real selection state; when it returns a different value the
            // box is set back, which fires this listener once more with that value.
            fileHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                    boolean result = listener.onFileSelected(f, checked);
                    if (result != checked) buttonView.setChecked(result);
                }
            });

            // Clicking the area around the check box goes through the same performClick path as
            // tapping the box itself.
            fileHolder.checkArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fileHolder.checkBox.performClick();
                }
            });
        }

        /**
         * The view type is ignored; gridMode alone picks the holder, so all rows of one adapter
         * share one layout. If inflation throws, the error is printed and null is returned.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            try {
                RecyclerView.ViewHolder holder;
                if (gridMode) {
                    holder = new GridItemViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_media_file_item_grid, parent, false));
                } else {
                    holder = new ListItemViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_media_file_item_list, parent, false));
                }
                return holder;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public int getItemCount() {
            return displayedFiles == null ? 0 : displayedFiles.length;
        }

        /**
         * Views present in both row layouts; fields whose id a layout lacks stay null.
         */
        private class FileViewHolder extends RecyclerView.ViewHolder {
            GlideImageView thumbnail;
            View playIcon;
            TextView nameText;
            CheckBox checkBox;
            View checkArea;

            FileViewHolder(View v) {
                super(v);
                thumbnail = v.findViewById(R.id.image);
                playIcon = v.findViewById(R.id.play_icon);
                checkBox = v.findViewById(R.id.check_box);
                checkArea = v.findViewById(R.id.check_area);
                nameText = v.findViewById(R.id.text_name);
            }
        }

        private class ListItemViewHolder extends FileViewHolder {
            TextView dateText;
            TextView sizeText;

            ListItemViewHolder(View v) {
                super(v);
                dateText = v.findViewById(R.id.text_modified);
                sizeText = v.findViewById(R.id.text_size);
            }
        }

        private class GridItemViewHolder extends FileViewHolder {
            TextView durationText;
            /**
             * Padding of the thumbnail as inflated, in left, top, right, bottom order, kept so
             * bind can undo the padding the APK branch sets.
             */
            int[] thumbnailPadding;

            GridItemViewHolder(View v) {
                super(v);
                durationText = v.findViewById(R.id.text_duration);
                thumbnailPadding = new int[]{thumbnail.getPaddingLeft(), thumbnail.getPaddingTop(), thumbnail.getPaddingRight(), thumbnail.getPaddingBottom()};
            }
        }

        /**
         * Matches a lower-cased, trimmed query as a substring of the lower-cased file name; for
         * example the query " Beach " becomes "beach" and keeps "Beach_01.jpg".
         */
        private class FileNameFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null or zero-length query means no filter; a query of only spaces trims to
                // empty and also shows every file.
                filterText = (constraint == null || constraint.length() <= 0) ? null : constraint.toString().trim().toLowerCase();

                FilterResults results = new FilterResults();
                if (allFiles != null) {
                    File[] allFilesClone;
                    // Copies under the same lock as setFiles, then filters the copy, so a new
                    // listing arriving mid-filter cannot change the array being scanned.
                    synchronized (FileListAdapter.this) {
                        allFilesClone = Arrays.copyOf(allFiles, allFiles.length);
                    }

                    if (TextUtils.isEmpty(filterText)) {
                        results.values = allFilesClone;
                        results.count = allFilesClone.length;
                    } else {
                        ArrayList<File> matches = new ArrayList<>();
                        for (File file : allFilesClone) {
                            if (file.getName().toLowerCase().contains(filterText)) {
                                matches.add(file);
                            }
                        }
                        // With no match, values stays null, so publishResults sets displayedFiles
                        // to null and getItemCount reports zero.
                        if (!matches.isEmpty()) {
                            results.values = matches.toArray(new File[0]);
                            results.count = matches.size();
                        }
                    }
                }

                return results;
            }

            /**
             * Android's Filter calls this on the UI thread, which is why the displayed array is
             * swapped and the list redrawn here.
             */
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                displayedFiles = (File[]) results.values;
                notifyDataSetChanged();
            }
        }

    }

    /**
     * The ordinal of each constant is what newInstance stores, so adding constants only at the end
     * keeps stored arguments valid.
     */
    public enum SortType {NameAscending, NameDescending, TypeAscending, TypeDescending, DateAscending, DateDescending, SizeAscending, SizeDescending}

    /**
     * Host-side contract: the host keeps the selection set, decides whether each change is
     * accepted, and is told when selection mode changes.
     */
    public interface FileActionListener {
        boolean isFileSelected(File file);

        /**
         * Returns the selection state actually applied, which may differ from the one requested;
         * the check box handler puts the box back to that value.
         */
        boolean onFileSelected(File file, boolean isSelected);

        /**
         * Receives the whole displayed array and the index of the clicked file within it.
         */
        void onFileClick(File[] files, File file, int index);

        void onSelectionModeChanged(boolean selectionModeEnabled);

    }


}
