/*
 * Holds one page of a Gson-parsed file list, and loadThumbnails gives each GalleryFile a thumbnail
 * URL on the given host and port.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FileListResponse
{
	@SerializedName("files")
	ArrayList<GalleryFile> files;
	
	@SerializedName("index")
	private int index;
	
	@SerializedName("count")
	private int count;
	
	@SerializedName("total")
	private int total;

	public void loadThumbnails(String host, int port)
	{
		// With a null or empty list nothing is set, and each file's url stays as it was.
		if(files != null && files.size() > 0)
		{
            String url = "http://" + host + ":" + port + "/file/thumbnail?path=";

            for (int i = 0; i < files.size(); i++)
            {
                GalleryFile file = files.get(i);
                // Uri.encode escapes '/' and spaces as well, so path "/a b.jpg" is appended as
                // %2Fa%20b.jpg.
                file.setUrl(url + Uri.encode(file.getPath()));
            }
		}
	}
}
