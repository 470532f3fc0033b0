/*
 * Gson-mapped page of remote files with its total, index and count. setThumbnailURL then fills in
 * each file's thumbnail URL from the device host and port.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RemoteFilesInfo {
    public int getCount() {
        return count;
    }

    public ArrayList<RemoteFileInfo> getFiles() {
        return files;
    }

    public int getIndex() {
        return index;
    }

    public int getTotal() {
        return total;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setFiles(ArrayList<RemoteFileInfo> files) {
        this.files = files;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setThumbnailURL(String host, int port){
        // A null or empty file list leaves nothing to update.
        if(null == files || files.size() <= 0){
            return;
        }

        String urlPrefix = "http://" + host + ":" + port + "/file/thumbnail?path=";
        for (int i=0; i < files.size(); i++){
            RemoteFileInfo info = files.get(i);

            // Uri.encode escapes the path as one query value, so "a b/c.jpg" becomes
            // "a%20b%2Fc.jpg".
            info.setThumbnailUrl(urlPrefix + Uri.encode(info.getPath()));
        }
    }

    public void setTotal(int total) {
        this.total = total;
    }

    @SerializedName("total")
    private int total;
    @SerializedName("index")
    private int index;
    @SerializedName("count")
    private int count;
    @SerializedName("files")
    ArrayList<RemoteFileInfo> files;
}
