/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.obtazo.swiftlink.mirror.remoteControl;

public abstract class RemoteControlHelper {
}
