/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.obtazo.swiftlink.mirror.remoteControl;

public abstract class RemoteControlBase {
}
