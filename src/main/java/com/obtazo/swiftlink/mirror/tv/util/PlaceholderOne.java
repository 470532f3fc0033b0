/*
 * Declares an empty class with no fields or methods.
 */
package com.obtazo.swiftlink.mirror.tv.util;

public class PlaceholderOne {
}
