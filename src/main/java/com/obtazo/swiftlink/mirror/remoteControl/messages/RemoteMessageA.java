/*
 * Declares an abstract class with no members, so it can only be extended, never instantiated
 * directly.
 */
package com.obtazo.swiftlink.mirror.remoteControl.messages;

public abstract class RemoteMessageA {
}
