/*
 * Plain public-field record of a receiver session's start and end times, socket error code,
 * comment and originating thread.
 */
package com.obtazo.swiftlink.mirror.service.model;

import java.io.Serializable;

public class TVReceiverInfo implements Serializable {
    public long startTime;
    public long endTime;
    public int socketError;
    public String comment;
    public String fromThread;
}
