package events;

/**
 * Posted when the user's rights have been synchronised.
 */
public class SyncRightEvent {
}
