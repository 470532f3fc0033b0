package events;

import app.remote.MediaNode;

/** A cast item started playing; duration in milliseconds. Posted by the remote views on the EventBus. */
public class MediaStartEvent {
    public MediaNode node;
    public int duration;

    public MediaStartEvent(MediaNode node, int duration) {
        this.node = node;
        this.duration = duration;
    }
}
