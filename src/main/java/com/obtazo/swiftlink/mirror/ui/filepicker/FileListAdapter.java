/*
 * Lists media files from MediaStoreQuery page by page in a RecyclerView, as a thumbnail grid or a
 * detail list, and keeps each row's checkbox in step with a FileSelectionListener. attachTo
 * installs the adapter, loads the first page and adds endless-scroll and drag-select listeners.
 * Each loaded page goes through addData into the mutable items list, which is guarded by a fair
 * lock. submitSnapshot hands copies of items to an AsyncListDiffer, and binding reads only the
 * differ's committed list. The loading and reloadPending flags merge changes made during one diff
 * into a single follow-up submission.
 */
package com.obtazo.swiftlink.mirror.ui.filepicker;

import app.util.EncodeUtil;
import app.util.FileSizeUtils;
import app.util.FileUtils;
import app.util.TimeUtils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.ui.ImgView.GlideImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import mediabrowser.EndlessScrollListener;
import mediabrowser.MediaFolder;
import mediabrowser.MediaItemDiffCallback;
import mediabrowser.MediaStoreQuery;
import mediabrowser.SelectableFile;

import org.apache.log4j.Logger;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Logger logger;
    private DragSelectTouchListener selectionHelper;
    private DragSelectTouchListener.DragSelectListener selectionCallback;
    /**
     * Null until setQuery assigns it; setQuery and reload restart paging at page 1 for this
     * folder.
     */
    private MediaFolder query; // 当前的查询条件
    private EndlessScrollListener scrollListener;
    private WeakReference<Context> contextRef;
    /**
     * Set only by the constructor; it picks the holder layout in onCreateViewHolder and the click
     * behaviour in onBindViewHolder.
     */
    private boolean thumbnailMode = true; // true: 缩略图模式, false: 详情模式

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private boolean checkboxVisible = true;

    /**
     * Passed unchanged to MediaStoreQuery.queryMediaFiles on every page load.
     */
    private int mediaType = 0;

    /**
     * Set when items change while a diff is running, so that refreshIfPending submits once more
     * after the commit.
     */
    private AtomicBoolean reloadPending = new AtomicBoolean(false);

    /**
     * True from the moment a list is handed to the differ until a commit finds nothing pending.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);
    private Runnable updateCallback;

    public FileListAdapter(Context context, boolean thumbnail,int mediaType) {
        this.thumbnailMode = thumbnail;
        logger = Logger.getLogger("FileLoadAdapter");
        this.contextRef = new WeakReference<>(context);
        this.mediaType = mediaType;
        executor = Executors.newSingleThreadExecutor();
        // One Runnable is stored and passed as the commit callback of every submission, so each
        // commit runs refreshIfPending.
        this.updateCallback = () -> refreshIfPending();
    }

    // 上一次提交完成后，若期间有新的变更则再次提交
    private void refreshIfPending(){
        // Kept true while re-checking so that a concurrent submitSnapshot only marks pending
        // instead of starting a second submission. For example, three changes made during one diff
        // produce just one extra submission here.
        loading.set(true);
        if(reloadPending.getAndSet(false)){
            // A new list is built so later adds and removes on items do not change the list the
            // differ already holds.
            List<SelectableFile> copies = new ArrayList<>();
            for(SelectableFile item:items){
                copies.add(item.copy());
            }
            differ.submitList(copies,updateCallback);
        }else {
            loading.set(false);
        }
    }

    /**
     * isFileSelected is treated as the source of selection state: page loads, syncSelection and
     * replaceItems all read it.
     */
    public interface FileSelectionListener {
        void onItemClick(int position, File item);

        void onSelectionChanged(int position, File item, boolean selected);

        boolean isFileSelected(File file);
    }

    /**
     * Working list, changed under lock; it can differ in length and content from the differ's
     * current list until the next commit.
     */
    private List<SelectableFile> items = new ArrayList<>();
    /**
     * Runs the diff in the background and dispatches the resulting change notifications to this
     * adapter.
     */
    private final AsyncListDiffer<SelectableFile> differ = new AsyncListDiffer<SelectableFile>(this,new MediaItemDiffCallback());
    private FileSelectionListener listener;
    /**
     * Held by addData, syncSelection and setRangeSelected while they change items.
     */
    private ReentrantLock lock = new ReentrantLock(true);
    private ExecutorService executor;

    /**
     * Claims the loading flag atomically. If no submission is running, a copy is submitted now;
     * otherwise only the pending mark is set, and refreshIfPending submits the latest items after
     * the current commit.
     */
    private void submitSnapshot() {
        if (!loading.getAndSet(true)) {
            List<SelectableFile> copies = new ArrayList<>();
            for (SelectableFile item : items) {
                copies.add(item.copy());
            }
            differ.submitList(copies, updateCallback);
        } else {
            reloadPending.set(true);
        }
    }

    // 分页加载相关
    private volatile AtomicInteger pageNumber = new AtomicInteger(1); // 当前页码

    /**
     * attachTo must have run first, because scrollListener is only created there and is reset
     * here.
     */
    public void setQuery(MediaFolder mediaFolder){
        this.query = mediaFolder;
        this.pageNumber.set(1);
        loadNextPage();
        scrollListener.reset();
    }

    public List<SelectableFile> getCurrentItems(){
        return differ.getCurrentList();
    }

    /**
     * Returns null past the end of the displayed list; negative positions are not checked.
     */
    public SelectableFile getItem(int position) {
        if (position>=differ.getCurrentList().size()) {
            return null;
        }
        return differ.getCurrentList().get(position); // 从数组获取一个元素
    }

    @Override
    public int getItemCount() {
        return  differ.getCurrentList().size(); // 返回数组大小
    }
    public void setListener(FileSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up the file in the displayed list, not in items, and asks the listener about it.
     */
    private boolean isPositionSelected(int index){
        if(listener!=null && index >=0) {
            File file = getItem(index).getFile();
            if(file==null){
                return false;
            }
            return listener.isFileSelected(file);
        }
        return false;
    }

    /**
     * The first page is loaded before the scroll listener exists, so the listener is created after
     * items may already be present.
     */
    public void attachTo(RecyclerView recyclerView,LinearLayoutManager layoutManager){
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(this);
        loadNextPage();
        // 滚动监听器
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public int getTotalItemCount(){
                return getItemCount();
            }
            @Override
            public int getItemsPerPage(){
                // Page size reported to EndlessScrollListener for deciding when to call
                // loadNextPage.
                return 200;
            }
            @Override
            public void loadNextPage(){
                FileListAdapter.this.loadNextPage();
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        // 拖选
        selectionCallback = new DragSelectTouchListener.DragSelectListener() {
            // Reports whether the position is currently selected according to the listener.
            @Override
            public boolean isSelectable(int position) {
                return isPositionSelected(position);
            }

            @Override
            public void onRangeChanged(int start, int end, boolean selected) {
                setRangeSelected(start, end, selected);
            }
        };

        selectionHelper = new DragSelectTouchListener(selectionCallback);

        recyclerView.addOnItemTouchListener(selectionHelper);
    }

    // 加载下一页数据
    private synchronized void loadNextPage(){
        List<SelectableFile> selectableFiles = MediaStoreQuery.queryMediaFiles(query,pageNumber.getAndIncrement(), mediaType);
        if(listener!=null){
            // 更新选中状态
           for(SelectableFile item:selectableFiles) {
               if(listener.isFileSelected(item.getFile())){
                   logger.info("info:"+item.getFile().getAbsolutePath());
               }
               item.setSelected(listener.isFileSelected(item.getFile()));
           }
        }
        if(pageNumber.get()==2){
            addData(selectableFiles, false); // 加载第一页+重置
        }else {
            addData(selectableFiles, true); // 数据追加
        }
    }

    /**
     * 同步选中状态
     * @param syncIndexSet 需要同步的index
     */
    public void  syncSelection(Set<Integer> syncIndexSet){
        if(syncIndexSet==null || syncIndexSet.isEmpty()){
            return;
        }
        lock.lock();
        try {
            for (int index : syncIndexSet) {
                // The element is replaced by a changed copy, not edited in place, so the differ
                // sees a different object at that index.
                SelectableFile newItem = items.get(index).copy();
                boolean selected = isPositionSelected(index);
                if (newItem.isSelected() != selected) {
                    newItem.setSelected(selected);
                    items.remove(index);
                    items.add(index, newItem);
                }
            }
            submitSnapshot();
        }catch (Exception e){
            logger.info("addData error , e:"+e.toString());
        }finally {
            lock.unlock();
        }
    }

    // 用新数据替换当前列表并提交
    private void replaceItems(List<SelectableFile> newItems) {
        if (listener != null) {
            for (SelectableFile item : newItems) {
                item.setSelected(listener.isFileSelected(item.getFile()));
            }
        }
        this.items = newItems;
        submitSnapshot();
    }

    // 添加新数据（追加或重置）
    public void addData(List<SelectableFile> newItems, boolean append) {
        lock.lock();
        try {
            if (append) {
                // 追加数据
                if (listener != null) {
                    for (SelectableFile item : newItems) {
                        item.setSelected(listener.isFileSelected(item.getFile()));
                    }
                }
                items.addAll(newItems);
                submitSnapshot(); // 不等待，正在提交时仅标记pending
            } else {
                // 重置数据
                items.clear();
                // The cleared items list is committed first. Only after that commit does
                // replaceItems install newItems. loading is held until then, so other changes
                // only mark pending.
                loading.set(true);
                // loading is cleared before replaceItems so that its submitSnapshot submits the
                // new page at once instead of only marking it pending.
                differ.submitList(items,()-> {
                    loading.set(false);
                    replaceItems(newItems);
                });
            }
        }catch (Exception e){
            logger.info("addData error , e:"+e.toString());
        } finally {
            lock.unlock();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        try {
            RecyclerView.ViewHolder holder;
            if (thumbnailMode) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_thumbnail, parent, false);
                holder = new ThumbnailHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_detail, parent, false);
                holder = new DetailHolder(view);
            }
            return holder;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Views shared by both layouts; onBindViewHolder casts every holder to this type.
     */
    private abstract class BaseHolder extends RecyclerView.ViewHolder {
         GlideImageView thumbnail;
         View playIcon;
         CheckBox checkBox;

        BaseHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            playIcon = itemView.findViewById(R.id.play_mark);
            checkBox = itemView.findViewById(R.id.selector);
        }
    }

    // 缩略图模式的 ViewHolder
    private class ThumbnailHolder extends BaseHolder {
         TextView durationText;
         /**
          * The layout's original thumbnail padding, kept so binding can restore it after an APK
          * row has added its own padding to this recycled holder.
          */
         final int padLeft, padTop, padRight, padBottom;
        ThumbnailHolder(View itemView) {
            super(itemView);
            durationText = itemView.findViewById(R.id.duration);
            padLeft = thumbnail.getPaddingLeft();
            padTop = thumbnail.getPaddingTop();
            padRight = thumbnail.getPaddingRight();
            padBottom = thumbnail.getPaddingBottom();
        }
    }

    // 详情模式的 ViewHolder
    private class DetailHolder extends BaseHolder {
         TextView dateText, sizeText,nameText;
        DetailHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.date);
            sizeText = itemView.findViewById(R.id.size);
            nameText = itemView.findViewById(R.id.title);
        }
    }

    /**
     * Queries MediaStore for the row whose DATA column equals the file's absolute path and returns
     * its DURATION in milliseconds. It returns 0 when the cursor is null or empty. It is called
     * from binding, so the query runs while a thumbnail row is bound.
     */
    private long getVideoDuration(File videoFile) {
        String[] projection = {MediaStore.Video.Media.DURATION};
        String selection = MediaStore.Video.Media.DATA + "=?";
        String[] selectionArgs = {videoFile.getAbsolutePath()};

        ContentResolver resolver = MirrorApplication.getInstance().getContentResolver();
        Cursor cursor = resolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null
        );

        if (cursor != null && cursor.moveToFirst()) {
            int durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
            long duration = cursor.getLong(durationColumn);
            cursor.close();
            return duration;
        }

        if (cursor != null) {
            cursor.close();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SelectableFile item = getItem(position);
        File file = item.getFile();
        BaseHolder baseHolder = (BaseHolder) holder;
        baseHolder.checkBox.setOnCheckedChangeListener(null);

        if (holder instanceof DetailHolder) {
            DetailHolder detailHolder = (DetailHolder) holder;
            detailHolder.nameText.setText(file.getName());
            detailHolder.playIcon.setVisibility(View.GONE);

            // Folders get no checkbox, a folder icon and the date only; the size view is hidden.
            if (file.isDirectory()){
                detailHolder.checkBox.setVisibility(View.INVISIBLE); // 复选框不可见
                detailHolder.thumbnail.setImage(R.drawable.ic_folder);
                detailHolder.dateText.setText(dateFormat.format(new Date(file.lastModified())));
                detailHolder.sizeText.setVisibility(View.INVISIBLE);
            }else{
                detailHolder.checkBox.setVisibility(checkboxVisible?View.VISIBLE: View.INVISIBLE);
                // The icon is chosen by MIME prefix. Image, video and audio files load the file
                // itself with a type icon; other types get the icon from getIconForMimeType.
                String type = FileUtils.getMimeType(file.getAbsolutePath());
                if (type.startsWith("image")) {
                    // 加载图片
                    detailHolder.thumbnail.loadFile(file,R.drawable.ic_image);
                }
                else if (type.startsWith("video")) {
                    // 加载视频缩略图
                    detailHolder.thumbnail.loadFile(file,R.drawable.ic_video);
                    detailHolder.playIcon.setVisibility(View.VISIBLE);
                } else if (type.startsWith("audio")||type.startsWith("application/ogg")) {
                    // 音频封面
                    detailHolder.thumbnail.loadFile(file,R.drawable.ic_music);
                } else if (type.startsWith("application/vnd.android.package-archive")) {
                    // APK 文件不设置图标
                }else{
                    detailHolder.thumbnail.setImage(FileUtils.getIconForMimeType(type));
                }
                detailHolder.dateText.setText(dateFormat.format(new Date(file.lastModified())));
                detailHolder.sizeText.setText(FileSizeUtils.formatSizeDecimal(file.length()));
                detailHolder.sizeText.setVisibility(View.VISIBLE);
            }
        } else if (holder instanceof ThumbnailHolder) {
            ThumbnailHolder thumbnailHolder = (ThumbnailHolder) holder;
            thumbnailHolder.checkBox.setVisibility(checkboxVisible?View.VISIBLE: View.INVISIBLE);
            // Duration text and padding are reset because a recycled holder may still carry values
            // from a video or APK row.
            thumbnailHolder.durationText.setText("");
            thumbnailHolder.thumbnail.setPadding(thumbnailHolder.padLeft, thumbnailHolder.padTop,
                    thumbnailHolder.padRight, thumbnailHolder.padBottom);

            String type = FileUtils.getMimeType(file.getAbsolutePath());
            if (type.startsWith("image")) {
                // 加载图片
                thumbnailHolder.thumbnail.loadFile(file,R.drawable.ic_image);
                thumbnailHolder.playIcon.setVisibility(View.GONE);
            }
            else if (type.startsWith("video")) {
                // 加载视频缩略图
                thumbnailHolder.thumbnail.loadFile(file,R.drawable.ic_video);
                thumbnailHolder.playIcon.setVisibility(View.VISIBLE);

                try {
                    // 使用 MediaStore 查询视频时长
                    long duration = getVideoDuration(file);
                    thumbnailHolder.durationText.setText(TimeUtils.formatElapsed(duration));
                }catch (Exception e){
                    Log.e("FileFragment : ",e.toString());
                }
            } else if (type.startsWith("application/vnd.android.package-archive")) {
                // APK 图标加内边距
                final int padding = EncodeUtil.dpToPx(MirrorApplication.getInstance(),10f);
                thumbnailHolder.thumbnail.setPadding(padding,padding,padding,0);
                thumbnailHolder.playIcon.setVisibility(View.GONE);
            } else {
                thumbnailHolder.thumbnail.setImage(FileUtils.getIconForMimeType(type));
                thumbnailHolder.playIcon.setVisibility(View.GONE);
            }
        }

        // Set before the listener is attached, so restoring the state does not call
        // onSelectionChanged.
        baseHolder.checkBox.setChecked(item.isSelected());

        // 设置点击监听
        baseHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thumbnailMode) {
                    // 缩略图模式下点击 APK 切换选中
                    String type = FileUtils.getMimeType(file.getAbsolutePath());
                    if (type.startsWith("application/vnd.android.package-archive")) {
                        // 选中
                        baseHolder.checkBox.setChecked(!baseHolder.checkBox.isChecked());
                    }else {
                        if (listener != null) {
                            listener.onItemClick(position, file);
                        }
                    }
                }else {
                    // 详情模式的普通处理
                    if (listener != null) {
                        listener.onItemClick(position, file);
                    }
                }
            }
        });



        // 复选框切换时同步选中状态
        baseHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(listener!=null) {
                    listener.onSelectionChanged(position, FileListAdapter.this.getItem(position).getFile(),isChecked);
                }
                FileListAdapter.this.getItem(position).setSelected(isChecked);
                if(items.size()>position){
                    items.get(position).setSelected(isChecked);
                }
                buttonView.setChecked(isChecked);
            }
        });
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder,int position, @NonNull List<Object> payloads) {
       if(payloads.isEmpty()){
           super.onBindViewHolder(viewHolder,position,payloads);
       }else{
           BaseHolder holder = (BaseHolder) viewHolder;
           holder.checkBox.setChecked(getItem(position).isSelected());
       }
    }

    /**
     * Reloads page 1 of the current query; unlike setQuery, it does not reset the scroll listener.
     */
    public void reload() {
        this.pageNumber.set(1);
        loadNextPage();
    }

    /**
     * Accepts the range in either order: (7, 3) covers indexes 3 to 7, which is five items. A
     * range with any part outside items is ignored as a whole. Each item is replaced by a copy,
     * the listener is told once per index, and a single snapshot is submitted at the end.
     */
    public void setRangeSelected(int start, int end, boolean selected) {
        lock.lock();
        try {
            final int min = Math.min(start, end);
            final int max = Math.max(start, end);
            if(min<0 || max>=items.size()){
                return;
            }
            for (int index = min; index <= max; index++) {
                SelectableFile newItem = items.get(index).copy();
                newItem.setSelected(selected);
                items.remove(index);
                items.add(index,newItem);
                FileSelectionListener fileSelectionListener = this.listener;
                if (fileSelectionListener != null) {
                    fileSelectionListener.onSelectionChanged(index,newItem.getFile(),selected);
                }
            }
            submitSnapshot();
        } catch (Exception e) {
            logger.info("addData error , e:" + e.toString());
        } finally {
            lock.unlock();
        }
    }
}
