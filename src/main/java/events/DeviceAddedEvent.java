package events;

import app.cast.RenderTarget;

/** A renderer was found and listed; posted on the EventBus by the YouTube screen. */
public class DeviceAddedEvent {
    public RenderTarget device;

    public DeviceAddedEvent(RenderTarget device) {
        this.device = device;
    }
}
