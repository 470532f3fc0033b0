/*
 * Declares an abstract class with an empty body, usable only as a supertype.
 */
package com.obtazo.swiftlink.mirror.remoteControl.messages;

public abstract class RemoteMessageW {
}
