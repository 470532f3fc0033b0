package events;

import app.cast.RenderTarget;

/** A renderer left the list (null: the list was emptied); posted on the EventBus by the YouTube screen. */
public class DeviceListChangedEvent {
    public RenderTarget device;

    public DeviceListChangedEvent(RenderTarget device) {
        this.device = device;
    }
}
