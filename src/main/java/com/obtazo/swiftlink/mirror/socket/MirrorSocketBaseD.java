/*
 * Declares an empty abstract class with no fields, methods or constructor logic.
 */
package com.obtazo.swiftlink.mirror.socket;

public abstract class MirrorSocketBaseD {
}
