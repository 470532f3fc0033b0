package events;

/** The YouTube screen's play button was pressed; posted on the EventBus. */
public class PlayRequestEvent {
}
