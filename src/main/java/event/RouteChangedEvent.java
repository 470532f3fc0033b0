package event;

import app.cast.CastRenderer;

/** A known Cast route changed; posted on the EventBus with the renderer that now holds it. */
public class RouteChangedEvent {
    public CastRenderer renderer;

    public RouteChangedEvent(CastRenderer renderer) {
        this.renderer = renderer;
    }
}
