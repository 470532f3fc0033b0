/*
 * Gson-mapped description of an available app release: its version, mandatory flag, size, hash,
 * release notes and download URL. It also checks the offer against the installed version and can
 * start the download.
 */
package com.obtazo.swiftlink.mirror.entity;

import android.content.Context;
import android.os.Environment;

import app.util.AppUtil;
import app.util.FileUtils;

import com.google.gson.annotations.SerializedName;

import com.obtazo.swiftlink.mirror.MirrorApplication;

public class NewVersionInfo {
	@SerializedName("version")
	private String mVersion;
	@SerializedName("mandatory")
	private boolean mMandatory = false;
	@SerializedName("size")
	private int mSize;
	@SerializedName("hash")
	private String mHash;
	@SerializedName("release_notes")
	private String mReleaseNotes;
	@SerializedName("download_url")
	private String mDownloadUrl;

	public String getDownloadUrl() {
		return mDownloadUrl;
	}

	public String getHash() {
		return mHash;
	}

	public String getReleaseNotes() {
		return mReleaseNotes;
	}

	public int getSize() {
		return mSize;
	}

	public String getVersion() {
		return mVersion;
	}

	public boolean isMandatory() {
		return mMandatory;
	}

	public boolean needRemind(Context context) {
		// Reminds only when an update is needed. A mandatory release always reminds; any other
		// release reminds only if the application has not recorded this version as reminded.
		return (needUpdate(context)) ? ((mMandatory) ? true : !MirrorApplication.getInstance().isVersionReminded(mVersion)) : false;
	}

	/**
	 * An update is needed when AppUtil.compareVersion(installed version, offered version) returns
	 * a positive value.
	 */
	public boolean needUpdate(Context context) {
		return AppUtil.compareVersion(AppUtil.getAppVersionName(context), mVersion) > 0;
	}

	/**
	 * Does nothing unless needUpdate holds. Otherwise it downloads from mDownloadUrl with the APK
	 * MIME type into the downloads directory, using the application context.
	 */
	public void update(Context context) {
		if (needUpdate(context)) {
			Context applicationContext = context.getApplicationContext();
			FileUtils.startDownload(applicationContext, mDownloadUrl, "application/vnd.android.package-archive", Environment.DIRECTORY_DOWNLOADS);
		}
	}
}
