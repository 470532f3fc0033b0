package events;

import app.remote.MediaNode;

/** A cast item has played to its end. Posted by the remote views on the EventBus. */
public class MediaFinishEvent {
    public MediaNode node;

    public MediaFinishEvent(MediaNode node) {
        this.node = node;
    }
}
