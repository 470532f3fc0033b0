/*
 * Declares an empty class with no members or behaviour.
 */
package com.obtazo.swiftlink.mirror.ui.tvplay;

public class VideoFragment {
}
