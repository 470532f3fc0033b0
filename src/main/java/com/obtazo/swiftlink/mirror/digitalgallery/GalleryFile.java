/*
 * Holds one gallery entry: path and length come from JSON through Gson, while url and checked are
 * set on the client for thumbnail loading and selection.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import com.google.gson.annotations.SerializedName;

public class GalleryFile
{
	@SerializedName("path")
	private String path;

	@SerializedName("length")
	private long length;
	
	private String url;
	
	private boolean checked;
	
	public String getPath()
	{
		return path;
	}

	public String getUrl()
	{
		return url;
	}

	public boolean isChecked()
	{
		return checked;
	}

	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}
}
