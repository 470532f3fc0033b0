package events;

import app.remote.MediaNode;

/** A cast item failed, posted by the remote views on the EventBus. */
public class ErrorEvent {
    public MediaNode node;
    public boolean fromDevice;
    public ErrorType errorType;

    public ErrorEvent(MediaNode node, boolean fromDevice, ErrorType errorType) {
        this.node = node;
        this.fromDevice = fromDevice;
        this.errorType = errorType;
    }
}
