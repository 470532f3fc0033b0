/*
 * Feeds a RecyclerView of file rows showing name, size, last-modified value and a MIME-type icon,
 * forwarding row clicks to a FileClickListener. The row count comes from the list given to the
 * constructor, while each bound row reads its FileEntry from FileTransferManager's file list at
 * the same position. A separate map keyed by file name, filled by cacheFiles and pruned by forget
 * and deleteFile, resolves a path to its cached entry; deleteFile hands that entry to
 * FileTransferManager.addFile before dropping it.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.digitalgallery.FileEntry;
import com.obtazo.swiftlink.mirror.digitalgallery.FileTransferManager;
import app.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class FileInfoAdapter extends RecyclerView.Adapter {

    /**
     * This onClick does nothing; clicks go through the listener set on itemView in
     * onBindViewHolder.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView icon;
        private TextView nameView;
        private TextView sizeView;
        private TextView countView;

        public FileViewHolder(@NonNull View itemView) {
            super(itemView);
            this.icon = itemView.findViewById(R.id.icon);
            this.nameView = itemView.findViewById(R.id.name);
            this.sizeView = itemView.findViewById(R.id.size);
            this.countView = itemView.findViewById(R.id.count);
        }

        @Override
        public void onClick(View view) {

        }
    }

    private Context context;
    private ArrayList<FileEntry> files = new ArrayList<>();
    private FileClickListener fileClickListener = null;
    private HashMap<String, FileEntry> filesByName = new HashMap<String, FileEntry>();

    public FileInfoAdapter(Context context, ArrayList<FileEntry> fil) {
        this.context = context;
        this.files = fil;
    }

    /**
     * Keeps the text after the last '/', so "docs/a.pdf" gives "a.pdf"; with no '/' lastIndexOf
     * returns -1 and the whole string is kept.
     */
    private String fileName(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public void forget(String path) {
        String name = fileName(path);
        filesByName.remove(name);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void deleteFile(String path) {
        String name = fileName(path);
        // The entry is looked up before it is removed from the map, since the reverse order would
        // leave nothing to pass on.
        FileTransferManager.getInstance().addFile(filesByName.get(name));
        filesByName.remove(name);
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void cacheFiles(ArrayList<FileEntry> files) {
        for (FileEntry entry : files) {
            String name = fileName(entry.getName());
            // Entries whose names end in the same segment overwrite each other, and the last one
            // wins.
            filesByName.put(name, entry);

        }
    }

    @Override
    public int getItemCount() {
        if (files == null) {
            return 0;
        } else {
            return files.size();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        FileViewHolder viewHolder = (FileViewHolder) holder;
        FileEntry file = FileTransferManager.getInstance().getFiles().get(i);
        if (file == null)
            return;

        viewHolder.nameView.setText(file.getName());

        // Example: a length of 1536 takes this branch and shows 1536 / 1024.00 = 1.50, so
        // "1.50KB"; the later branches divide twice for MB and three times for GB.
        if (file.getLength() / 1024 / 1024 < 0.1) {
            double size = file.getLength() / 1024.00;
            viewHolder.sizeView.setText(String.format("%.2f", size) + "KB");
        } else if (file.getLength() / 1024 / 1024 / 1024 < 1) {
            double size = file.getLength() / 1024.00 / 1024.00;
            viewHolder.sizeView.setText(String.format("%.2f", size) + "MB");
        } else {
            double size = file.getLength() / 1024.00 / 1024.00 / 1024.00;
            viewHolder.sizeView.setText(String.format("%.2f", size) + "GB");
        }
        // The raw last-modified value is shown as a decimal string, with no date formatting.
        viewHolder.countView.setText(String.valueOf(file.getLastModified()));

        // The MIME type is worked out again from the path on every bind and stored on the entry
        // before the icon is chosen.
        file.setMimeType(FileUtils.getMimeType(file.getPath()));
        viewHolder.icon.setImageResource(FileUtils.getIconForMimeType(file.getMimeType()));

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fileClickListener != null) {
                    try {
                        fileClickListener.onFileClick(file);
                    } catch (IOException e) {
                        // An IOException from the listener is logged, and the click has no other
                        // effect.
                        Log.e("FileInfoAdapter : " , e.toString());
                    }
                }
            }
        });
    }

    @NonNull
    @Override
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The row is inflated against the parent without being attached, so it gets the
        // RecyclerView's layout params.
        return new FileViewHolder(LayoutInflater.from(context).inflate(R.layout.item_file_list, viewGroup, false));
    }

    public interface FileClickListener {
        void onFileClick(FileEntry file) throws IOException;
    }

    public void setOnFileClickListener(FileClickListener fileClickListener) {
        this.fileClickListener = fileClickListener;
    }
}
