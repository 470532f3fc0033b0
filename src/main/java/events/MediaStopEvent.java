package events;

import app.remote.MediaNode;

/** A cast item was stopped. Posted by the remote views on the EventBus. */
public class MediaStopEvent {
    public MediaNode node;

    public MediaStopEvent(MediaNode node) {
        this.node = node;
    }
}
