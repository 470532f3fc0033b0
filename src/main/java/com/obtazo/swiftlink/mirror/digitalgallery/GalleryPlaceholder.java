/*
 * Declares an empty public class with no members.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

public class GalleryPlaceholder {

}
