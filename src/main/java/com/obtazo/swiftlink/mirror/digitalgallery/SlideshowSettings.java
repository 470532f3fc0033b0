/*
 * Reads one raw string as either a slideshow interval or a sort order, ignoring case.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

public class SlideshowSettings {

	private String rawValue;

	/**
	 * Millisecond text maps to seconds, so "3000" gives 3; null or any other value gives 2.
	 */
	public int getIntervalSeconds() {
		if (rawValue != null && rawValue.equalsIgnoreCase("2000")) {
			return 2;
		}
		if (rawValue != null && rawValue.equalsIgnoreCase("3000")) {
			return 3;
		}
		if (rawValue != null && rawValue.equalsIgnoreCase("60000")) {
			return 60;
		}
		return 2;
	}

	/**
	 * Null or any other value gives 0, the same as Ascending.
	 */
	public int getSortOrder() {
		if (rawValue != null && rawValue.equalsIgnoreCase("Ascending")) {
			return 0;
		}
		if (rawValue != null && rawValue.equalsIgnoreCase("Descending")) {
			return 1;
		}
		if (rawValue != null && rawValue.equalsIgnoreCase("Random")) {
			return 2;
		}
		return 0;
	}
}
