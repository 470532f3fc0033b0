/*
 * Kinds of mirror target: Client or Browser.
 */
package com.obtazo.swiftlink.mirror.core;

public enum MirrorType {
    Client,
    Browser
}
