/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

public abstract class UiBase {
}
