package events;

import app.remote.MediaNode;

/** A cast item was paused. Posted by the remote views on the EventBus. */
public class PauseEvent {
    public MediaNode node;

    public PauseEvent(MediaNode node) {
        this.node = node;
    }
}
