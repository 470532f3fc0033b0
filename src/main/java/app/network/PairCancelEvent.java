package app.network;

/**
 * Posted when the sender cancels its pairing request (POST /paircancelled).
 */
public class PairCancelEvent {
}
