/*
 * Shows transferred-file rows in a RecyclerView, reading each row from FileTransferManager's
 * shared list rather than from the adapter's own list. Files passed to add wait in a pending map
 * keyed by their last path segment. FileLoaded moves the matching entry into the manager's list
 * and refreshes the view, while FileLoadFail just drops it. The lookup in FileLoaded finds an
 * entry only if add was called earlier for the same name.
 */
package com.obtazo.swiftlink.mirror.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.digitalgallery.FileTransferFileInfo;
import com.obtazo.swiftlink.mirror.digitalgallery.FileTransferManager;
import app.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class FileInfoAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private ArrayList<FileTransferFileInfo> mFileItems = new ArrayList<>();
    private OnItemClickListener mItemListener = null;

    /**
     * Holds files waiting for their load to finish, keyed by the name without directories. Two
     * files with the same final name share one key, and the later add replaces the earlier one.
     */
    private HashMap<String, FileTransferFileInfo> unLoad = new HashMap<>();

    public void setOnItemListener(OnItemClickListener listener) {
        mItemListener = listener;
    }

    public interface OnItemClickListener {
       public void onItemClick(FileTransferFileInfo file) throws IOException;
    }

    /**
     * Caches the row's icon and three text views. Its own onClick does nothing, because clicks are
     * set on itemView during binding.
     */
    public class FileInfoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private ImageView mFileIcon;
        private TextView mTxtFileName;
        private TextView mTxtFileSize;
        private TextView mTxtFileData;

        public FileInfoViewHolder(View itemView) {
            super(itemView);
            mFileIcon = (ImageView) itemView.findViewById(R.id.icon);
            mTxtFileName = (TextView) itemView.findViewById(R.id.txtFileName);
            mTxtFileSize = (TextView) itemView.findViewById(R.id.FileSize);
            mTxtFileData = (TextView) itemView.findViewById(R.id.FileData);
        }

        @Override
        public void onClick(View v) {
        }
    }

    public FileInfoAdapter(Context context) {
        mContext = context;
    }

    public FileInfoAdapter(Context context, ArrayList<FileTransferFileInfo> fileItems) {
        mContext = context;
        mFileItems = fileItems;
    }

    public void add(ArrayList<FileTransferFileInfo> fileTransferFileInfo){
        for (FileTransferFileInfo file : fileTransferFileInfo){
            String path = getNameByPath(file.getName());
            unLoad.put(path, file);
        }
    }

    /**
     * Looks up the pending file by the name's last segment, so a full path and a bare name both
     * match: "a/b/c.jpg" and "c.jpg" both key to "c.jpg".
     */
    public void FileLoaded(String fileName){
        String path = getNameByPath(fileName);
        FileTransferManager.getInstance().addFilesItem(unLoad.get(path));
        unLoad.remove(path);
        notifyDataSetChanged();
    }

    /**
     * Removes the pending entry without refreshing, since the shown list has not changed.
     */
    public void FileLoadFail(String fileName){
        String path = getNameByPath(fileName);
        unLoad.remove(path);
    }

    /**
     * Keeps the text after the last slash. With no slash, lastIndexOf gives -1, so the whole
     * string is returned; null is returned as null.
     */
    private String getNameByPath(String fileName){
        if (fileName == null)
            return null;
        return fileName.substring(fileName.lastIndexOf( '/' ) + 1);
    }

    @Override
    public FileInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FileInfoViewHolder viewHolder = new FileInfoViewHolder(LayoutInflater.from(mContext).inflate(R.layout.adapter_file_item, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final FileInfoViewHolder fileInfoViewHolder = (FileInfoViewHolder)holder;
        // The position indexes FileTransferManager's list, the same list that getItemCount
        // measures.
        final FileTransferFileInfo currentFile = (FileTransferFileInfo) FileTransferManager.getInstance().getFilesItems().get(position);
        if (currentFile == null) {
            return;
        }
        fileInfoViewHolder.mTxtFileName.setText(currentFile.getName());

        // Integer division happens before the cast, so any file under 1 MiB yields 0 and is shown
        // in KB: 524288 bytes shows as 512.00KB. From 1 MiB up to just under 1 GiB the size shows
        // in MB, so 3145728 bytes shows as 3.00MB. From 1 GiB upward it shows in GB.
        if(((double)(currentFile.getLength()/(1024*1024))) < 0.1){
            double result = (double) currentFile.getLength()/1024;
            fileInfoViewHolder.mTxtFileSize.setText(String.format("%.2f", result)+"KB");
        }else if((double)(currentFile.getLength()/(1024*1024*1024)) < 1){
            double result = ((double)currentFile.getLength() / (1024 * 1024));
            fileInfoViewHolder.mTxtFileSize.setText(String.format("%.2f", result)+"MB");
        }else{
            double result = ((double) currentFile.getLength() / (1024 * 1024*1024));
            fileInfoViewHolder.mTxtFileSize.setText(String.format("%.2f", result)+"GB");
        }
        // The raw last-modified value is shown as is, with no date formatting.
        fileInfoViewHolder.mTxtFileData.setText(String.valueOf(currentFile.getLast_modified()));

        // The MIME type is recomputed from the path on every bind and stored on the file object
        // before its icon is chosen.
        currentFile.setMime_type(FileUtils.getMimeType(currentFile.getPath()));
        fileInfoViewHolder.mFileIcon.setImageResource(FileUtils.getIconForMimeType(currentFile.getMime_type()));

        // An IOException from the listener is logged and swallowed, so a failing open does not
        // escape the click handler.
        fileInfoViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemListener != null) {
                    try {
                        mItemListener.onItemClick(currentFile);
                    } catch (IOException e) {
                        Log.e("FileInfoAdapter : ", e.toString());
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Rows are bound from FileTransferManager's list, so the count comes from it too.
        if (FileTransferManager.getInstance().getFilesItems() == null) {
            return 0;
        }
        return FileTransferManager.getInstance().getFilesItems().size();
    }


}
