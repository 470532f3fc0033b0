/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package com.obtazo.swiftlink.mirror.entity;

public abstract class EntityMarkerNine {
}
