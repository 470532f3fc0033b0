/*
 * Holds one report as six fields with getters and setters; Gson maps it by field, so the JSON keys
 * are the field names as written, including phone_id and timestmap.
 */
package com.obtazo.swiftlink.mirror.entity;

import com.google.gson.annotations.SerializedName;

public class ReportInfo {

	private String content;
	private String id;
	private String phone_id;
	private long timestmap;
	private int type;
	private String version;

	/**
	 * Each annotated accessor names the same key as its field, and version has no annotation but
	 * is still keyed by its field name.
	 */
	@SerializedName("content")
	public String getContent() {
		return content;
	}

	@SerializedName("id")
	public String getId() {
		return id;
	}

	@SerializedName("phone_id")
	public String getPhoneId() {
		return phone_id;
	}

	/**
	 * timestmap is a raw long, and nothing here fixes its unit.
	 */
	@SerializedName("timestmap")
	public long getTimestmap() {
		return timestmap;
	}

	@SerializedName("type")
	public int getType() {
		return type;
	}

	public String getVersion() {
		return version;
	}

	@SerializedName("content")
	public void setContent(String content) {
		this.content = content;
	}

	@SerializedName("id")
	public void setId(String id) {
		this.id = id;
	}

	@SerializedName("phone_id")
	public void setPhoneId(String phoneId) {
		this.phone_id = phoneId;
	}

	@SerializedName("timestmap")
	public void setTimestmap(long timestmap) {
		this.timestmap = timestmap;
	}

	@SerializedName("type")
	public void setType(int type) {
		this.type = type;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
