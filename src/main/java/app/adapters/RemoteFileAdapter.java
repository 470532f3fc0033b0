/*
 * Shows remote files, given as Uris, in a RecyclerView with a name, a formatted size and a type
 * icon per row. bindView gets a triple of name, size and media type from FileUtils.getFileInfo. It
 * formats the size with FileSizeUtils and picks a drawable for each MediaType. The row's more
 * button reports the holder's current adapter position to the OnFileActionListener passed to the
 * constructor.
 */
package app.adapters;

import app.util.FileSizeUtils;
import app.util.FileUtils;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.R;

import java.util.List;

public class RemoteFileAdapter extends RecyclerView.Adapter {
    Context context;
    /**
     * Untyped list whose entries must be Uri, since bindView casts each one.
     */
    private List files;
    private OnFileActionListener listener;

    public RemoteFileAdapter(List files, OnFileActionListener listener, Context context) {
        this.files = files;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Reads the position at click time rather than bind time, so the index stays right after rows
     * are inserted or removed above this one.
     */
    private void onItemButtonClick(FileViewHolder fileViewHolder, View view) {
        int position = fileViewHolder.getAdapterPosition();// 获取该子项当前的位置
        // NO_POSITION is dropped so the listener never receives that index.
        if(position != RecyclerView.NO_POSITION) {
            // The listener from the constructor is called without a null check, so a non-null
            // listener is required.
            listener.onFileActionClick(position);
        }
    }

    public void bindView(FileViewHolder fileViewHolder, int position) {
        // Get fileUri item
        Uri fileUri = (Uri)files.get(position);

        // The lookup runs again each time a row is bound; first holds the name, second a Long
        // passed to formatSize, and third the MediaType.
        kotlin.Triple fileInfo = FileUtils.getFileInfo(context, fileUri);
        String name = (String) fileInfo.getFirst();
        String size = FileSizeUtils.formatSize((Long) fileInfo.getSecond());
        FileUtils.MediaType type = (FileUtils.MediaType) fileInfo.getThird();

        // 列表添加文件名
        fileViewHolder.nameText.setText(name);
        // 列表添加文件大小
        fileViewHolder.sizeText.setText(size);

        fileViewHolder.moreButton.setOnClickListener(view -> onItemButtonClick(fileViewHolder, view));

        // 列表添加文件类型图标
        switch(type) {
            case Photo:
                fileViewHolder.typeIcon.setImageResource(R.drawable.ic_pic);
                break;
            case Video:
                fileViewHolder.typeIcon.setImageResource(R.drawable.ic_movie);
                break;
            case Audio:
                fileViewHolder.typeIcon.setImageResource(R.drawable.ic_music);
                break;
            case File:
                fileViewHolder.typeIcon.setImageResource(R.drawable.ic_file);
                break;
            case APK:
                fileViewHolder.typeIcon.setImageResource(R.drawable.ic_apk);
                break;
            default:
                break;
        }
    }

    // 创建列表项视图
    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Get the view for a row item
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_list_item, parent, false);
        return new FileViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates FileViewHolder instances.
        bindView((FileViewHolder)holder, position);
    }

    /*
    Inner class to hold the views for each item in the RecyclerView
     */
    static class FileViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView sizeText;
        ImageButton moreButton;
        ImageView typeIcon;

        FileViewHolder(View view) {
            super(view);
            // Initialize class fields for each view in the item
            nameText = view.findViewById(R.id.name);
            sizeText = view.findViewById(R.id.size);
            moreButton = view.findViewById(R.id.more_button);
            typeIcon = view.findViewById(R.id.type_icon);
        }
    }

    public interface OnFileActionListener {
        void onFileActionClick(int position);
    }
}
