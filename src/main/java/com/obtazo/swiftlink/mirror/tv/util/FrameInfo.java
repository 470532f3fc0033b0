/*
 * Holds two public integer counters, Receive and Decode, set together.
 */
package com.obtazo.swiftlink.mirror.tv.util;

public class FrameInfo {
    public int Receive;
    public int Decode;

    public FrameInfo(int receive, int decode) {
        this.Decode = decode;
        this.Receive = receive;
    }
}
