/*
 * Declares an empty class with no fields or methods.
 */
package com.obtazo.swiftlink.mirror.entity.gallery;

public class ItemInfo {

}
