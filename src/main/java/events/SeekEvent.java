package events;

import app.remote.MediaNode;

/** The playing position of a cast item, in milliseconds. Posted by the remote views on the EventBus. */
public class SeekEvent {
    public MediaNode node;
    public int position;

    public SeekEvent(MediaNode node, int position) {
        this.node = node;
        this.position = position;
    }
}
